/*
 * Part of the stand-in backend (see Backend): the forum (boards, topics, replies, praises, reports), diaries and
 * their replies, the message hub, collections, news details, brand reviews, the car-friends circle, feedback and
 * the pages shared topics and diaries link to.
 * Boards, the operator's topics, diary types, system messages, official reviews, circles and news bodies come from
 * seed_bbs.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class BbsRoutes {

    /** Score a user earns for a new topic, shown by the app as "+N包币". */
    private static final int TOPIC_SCORE = 2;

    private BbsRoutes() {
    }

    static void install(final Backend b) {
        installTopics(b);
        installRecords(b);
        installMessages(b);
        installCollects(b);
        installPraises(b);
        installPages(b);
    }

    // ---------------------------------------------------------------- forum

    private static void installTopics(final Backend b) {
        // the operator's topics, some of them marked essence
        for (JSONObject topic : b.seedList("bbsTopics")) {
            b.store.insert("bbsTopics", "topicId", topic);
        }
        b.on("/bbsType/newList", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject type : b.seedList("bbsTypes")) {
                type.put("bbsTopicNum", b.store.where("bbsTopics", "bbsTypeId", type.optLong("bbsTypeId")).size());
                list.put(type);
            }
            JSONObject data = new JSONObject();
            data.put("bbsTypeResVos", list);
            return data;
        });
        b.on("/bbsTopic/newList", c -> {
            String userId = c.param("userId");
            String viewer = c.param("doUserId");
            List<JSONObject> rows = userId != null ? b.store.where("bbsTopics", "userId", userId)
                    : tab(b, board(b, c.longParam("bbsTypeId")), c.param("topicType"), viewer);
            return topicPage(b, c, rows, viewer, (int) c.longParam("topicLimit"));
        });
        b.on("/bbsTopic/list", c -> {
            String userId = c.param("userId");
            return topicPage(b, c, b.store.where("bbsTopics", "userId", userId), userId,
                    (int) c.longParam("topicLimit"));
        });
        b.on("/bbsTopic/search", c -> {
            String text = c.param("content") == null ? "" : c.param("content");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject t : board(b, c.longParam("bbsTypeId"))) {
                if (t.optString("content").contains(text)) {
                    rows.add(t);
                }
            }
            return topicPage(b, c, rows, c.param("userId"), (int) c.longParam("limit"));
        });
        b.on("/bbsTopic/save", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONArray images = images(c);
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0 && images.length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            JSONObject topic = new JSONObject();
            topic.put("userId", user.optLong("userId"));
            topic.put("bbsTypeId", c.longParam("bbsTypeId"));
            topic.put("content", content);
            topic.put("images", images);
            JSONObject address = address(c);
            topic.put("address", address.optString("city") + address.optString("district"));
            topic.put("createTime", now());
            topic.put("praiseCount", 0);
            topic.put("reportCount", 0);
            topic.put("essence", false);
            b.store.insert("bbsTopics", "topicId", topic);
            user.put("score", user.optInt("score") + TOPIC_SCORE);
            JSONObject data = new JSONObject();
            data.put("topicId", topic.optLong("topicId"));
            data.put("score", TOPIC_SCORE);
            return data;
        });
        b.on("/bbsTopic/updatePraiseCount", c -> {
            JSONObject topic = topic(b, c.param("topicId"));
            String doer = c.param("doUserId");
            UserRoutes.user(b, doer);
            if (String.valueOf(topic.optLong("userId")).equals(doer)) {
                throw new Backend.Refused("自己不能对自己点赞!");
            }
            if (done(b, "topicPraises", "topicId", topic.optLong("topicId"), doer)) {
                throw new Backend.Refused("你已经点过赞了!");
            }
            JSONObject praise = new JSONObject();
            praise.put("topicId", topic.optLong("topicId"));
            praise.put("userId", Long.parseLong(doer));
            praise.put("ownerId", topic.optLong("userId"));
            praise.put("createTime", now());
            praise.put("read", false);
            b.store.insert("topicPraises", "praiseId", praise);
            topic.put("praiseCount", topic.optInt("praiseCount") + 1);
            return null;
        });
        b.on("/bbsTopic/updateReportCount", c -> {
            JSONObject topic = topic(b, c.param("topicId"));
            String doer = c.param("doUserId");
            UserRoutes.user(b, doer);
            if (String.valueOf(topic.optLong("userId")).equals(doer)) {
                throw new Backend.Refused("自己不能对自己举报!");
            }
            if (done(b, "topicReports", "topicId", topic.optLong("topicId"), doer)) {
                throw new Backend.Refused("你已经举报过了");
            }
            JSONObject report = new JSONObject();
            report.put("topicId", topic.optLong("topicId"));
            report.put("userId", Long.parseLong(doer));
            report.put("createTime", now());
            b.store.insert("topicReports", "reportId", report);
            topic.put("reportCount", topic.optInt("reportCount") + 1);
            return null;
        });
        b.on("/bbsTopic/remove", c -> {
            JSONObject topic = topic(b, c.param("topicId"));
            if (!String.valueOf(topic.optLong("userId")).equals(c.param("doUserId"))) {
                throw new Backend.Refused("只能删除自己的话题");
            }
            long id = topic.optLong("topicId");
            for (JSONObject reply : b.store.where("bbsReplies", "topicId", id)) {
                b.store.remove("replyPraises", "replyId", reply.optLong("replyId"));
            }
            b.store.remove("bbsReplies", "topicId", id);
            b.store.remove("topicPraises", "topicId", id);
            b.store.remove("topicReports", "topicId", id);
            b.store.remove("topicShieldings", "topicId", id);
            b.store.remove("bbsTopics", "topicId", id);
            return null;
        });
        b.on("/bbsTopic/shielding", c -> {
            JSONObject topic = topic(b, c.param("topicId"));
            String doer = c.param("doUserId");
            UserRoutes.user(b, doer);
            if (!done(b, "topicShieldings", "topicId", topic.optLong("topicId"), doer)) {
                JSONObject row = new JSONObject();
                row.put("topicId", topic.optLong("topicId"));
                row.put("userId", Long.parseLong(doer));
                b.store.insert("topicShieldings", "shieldingId", row);
            }
            return null;
        });
        b.on("/bbsReply/newList", c -> {
            JSONObject topic = topic(b, c.param("topicId"));
            String viewer = c.param("doUserId");
            List<JSONObject> vos = new ArrayList<JSONObject>();
            for (JSONObject reply : b.store.where("bbsReplies", "topicId", topic.optLong("topicId"))) {
                if (reply.optLong("parentReplyId") == 0) {
                    vos.add(replyVo(b, reply, viewer, true));
                }
            }
            JSONObject data = new JSONObject();
            data.put("bbsTopicVo", topicVo(b, topic, viewer, 0));
            return Store.page(vos, "replyId", cursor(c), limit(c, "replyLimit", 10), data, "bbsReplyVoList");
        });
        b.on("/bbsReply/save", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONObject topic = topic(b, c.param("topicId"));
            JSONArray images = images(c);
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0 && images.length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            long parentId = c.longParam("parentReplyId");
            JSONObject parent = null;
            if (parentId != 0) {
                parent = b.store.find("bbsReplies", "replyId", parentId);
                if (parent == null) {
                    throw new Backend.Refused("该回复已被删除");
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("topicId", topic.optLong("topicId"));
            reply.put("userId", user.optLong("userId"));
            reply.put("parentReplyId", parentId);
            reply.put("rootReplyId", parent == null ? 0 : parent.optLong("rootReplyId") != 0
                    ? parent.optLong("rootReplyId") : parent.optLong("replyId"));
            reply.put("toUserId", parent == null ? topic.optLong("userId") : parent.optLong("userId"));
            reply.put("content", content);
            reply.put("images", images);
            reply.put("createTime", now());
            reply.put("praiseCount", 0);
            reply.put("read", false);
            b.store.insert("bbsReplies", "replyId", reply);
            JSONObject data = new JSONObject();
            data.put("replyId", reply.optLong("replyId"));
            return data;
        });
        b.on("/bbsReply/updatePraiseCount", c -> {
            JSONObject reply = b.store.find("bbsReplies", "replyId", c.param("replyId"));
            if (reply == null) {
                throw new Backend.Refused("该回复已被删除");
            }
            String doer = c.param("doUserId");
            UserRoutes.user(b, doer);
            if (String.valueOf(reply.optLong("userId")).equals(doer)) {
                throw new Backend.Refused("自己不能对自己点赞!");
            }
            if (done(b, "replyPraises", "replyId", reply.optLong("replyId"), doer)) {
                throw new Backend.Refused("你已经点过赞了!");
            }
            JSONObject praise = new JSONObject();
            praise.put("replyId", reply.optLong("replyId"));
            praise.put("userId", Long.parseLong(doer));
            praise.put("createTime", now());
            b.store.insert("replyPraises", "praiseId", praise);
            reply.put("praiseCount", reply.optInt("praiseCount") + 1);
            return null;
        });
        b.on("/getCircleIndex", c -> {
            JSONArray circles = new JSONArray();
            for (JSONObject circle : b.seedList("circles")) {
                circles.put(circle);
            }
            List<JSONObject> topics = b.store.all("bbsTopics");
            Collections.sort(topics, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject x, JSONObject y) {
                    return y.optInt("praiseCount") - x.optInt("praiseCount");
                }
            });
            JSONArray hot = new JSONArray();
            for (int i = 0; i < topics.size() && i < 5; i++) {
                JSONObject tiezi = new JSONObject();
                tiezi.put("id", topics.get(i).optLong("topicId"));
                tiezi.put("title", topics.get(i).optString("content"));
                tiezi.put("praiseCount", topics.get(i).optInt("praiseCount"));
                hot.put(tiezi);
            }
            JSONObject data = new JSONObject();
            data.put("circleInfoList", circles);
            data.put("hotTieZiList", hot);
            return data;
        });
    }

    /** The topics of one board, or of every board for 0. */
    private static List<JSONObject> board(Backend b, long bbsTypeId) {
        return bbsTypeId > 0 ? b.store.where("bbsTopics", "bbsTypeId", bbsTypeId) : b.store.all("bbsTopics");
    }

    /**
     * The topics of a board that one tab of its page lists, by the tab's name (CbbConstants.BBSTYPENAME); none or
     * 最新 lists them all. Each list is sent newest first.
     */
    private static List<JSONObject> tab(Backend b, List<JSONObject> topics, String tab, String viewer)
            throws Backend.Refused {
        if (tab == null || tab.equals("最新")) {
            return topics;
        }
        JSONObject mine = HomeRoutes.car(b, viewer);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject t : topics) {
            boolean shown;
            if (tab.equals("精华")) {
                shown = t.optBoolean("essence");
            } else if (tab.equals("待回复")) {
                shown = b.store.where("bbsReplies", "topicId", t.optLong("topicId")).isEmpty();
            } else if (tab.equals("同车型")) {
                JSONObject car = HomeRoutes.car(b, String.valueOf(t.optLong("userId")));
                shown = mine != null && car != null && mine.optLong("specsId") != 0
                        && car.optLong("specsId") == mine.optLong("specsId");
            } else {
                throw new Backend.Refused("没有这个分类");
            }
            if (shown) {
                rows.add(t);
            }
        }
        return rows;
    }

    private static JSONObject topic(Backend b, String topicId) throws Backend.Refused {
        JSONObject topic = topicId == null ? null : b.store.find("bbsTopics", "topicId", topicId);
        if (topic == null) {
            throw new Backend.Refused("该话题已被删除");
        }
        return topic;
    }

    /** One page of topics as the app reads them, without those the viewer has shielded. */
    private static JSONObject topicPage(Backend b, Backend.Call c, List<JSONObject> rows, String viewer, int limit)
            throws Exception {
        List<JSONObject> vos = new ArrayList<JSONObject>();
        for (JSONObject t : rows) {
            if (viewer == null || !done(b, "topicShieldings", "topicId", t.optLong("topicId"), viewer)) {
                vos.add(topicVo(b, t, viewer, (int) c.longParam("replyLimit")));
            }
        }
        return Store.page(vos, "topicId", cursor(c), limit > 0 ? limit : 10, new JSONObject(), "bbsTopicVoList");
    }

    private static JSONObject topicVo(Backend b, JSONObject t, String viewer, int replyLimit) throws Exception {
        JSONObject vo = new JSONObject(t.toString());
        long id = t.optLong("topicId");
        putAuthor(b, vo, t.optLong("userId"));
        vo.put("praise", viewer != null && done(b, "topicPraises", "topicId", id, viewer));
        vo.put("report", viewer != null && done(b, "topicReports", "topicId", id, viewer));
        vo.put("shareUrl", b.url() + "/wap/bbsTopic/" + id + ".html");
        List<JSONObject> replies = b.store.where("bbsReplies", "topicId", id);
        vo.put("replyCount", replies.size());
        JSONArray latest = new JSONArray();
        for (int i = replies.size() - 1; i >= 0 && latest.length() < replyLimit; i--) {
            latest.put(replyVo(b, replies.get(i), viewer, false));
        }
        vo.put("bbsReplyList", latest);
        return vo;
    }

    /** A reply as the app reads it; a top-level one may carry every reply beneath it, oldest first. */
    private static JSONObject replyVo(Backend b, JSONObject r, String viewer, boolean withChildren)
            throws Exception {
        JSONObject vo = new JSONObject(r.toString());
        vo.remove("read");
        long id = r.optLong("replyId");
        putAuthor(b, vo, r.optLong("userId"));
        long parentId = r.optLong("parentReplyId");
        vo.put("level", parentId == 0 ? 1 : 2);
        JSONObject parent = parentId == 0 ? null : b.store.find("bbsReplies", "replyId", parentId);
        vo.put("toUserNickname", parent == null ? "" : author(b, parent.optLong("userId")).optString("userName"));
        vo.put("praise", viewer != null && done(b, "replyPraises", "replyId", id, viewer));
        JSONArray children = new JSONArray();
        if (withChildren) {
            for (JSONObject child : b.store.where("bbsReplies", "rootReplyId", id)) {
                children.put(replyVo(b, child, viewer, false));
            }
        }
        vo.put("bbsReplyList", children);
        return vo;
    }

    private static void putAuthor(Backend b, JSONObject vo, long userId) throws Exception {
        JSONObject user = author(b, userId);
        vo.put("userNickname", user.optString("userName"));
        vo.put("userHeadImage", user.optString("headImage"));
        JSONObject car = HomeRoutes.car(b, String.valueOf(userId));
        vo.put("carBrandImage", car == null ? "" : car.optString("carBrandImage"));
    }

    // ---------------------------------------------------------------- diaries

    private static void installRecords(final Backend b) {
        b.on("/record/list", c -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            long typeId = c.longParam("recordTypeId");
            for (JSONObject r : b.store.where("records", "userId", c.param("userId"))) {
                if (typeId == 0 || r.optLong("recordTypeId") == typeId) {
                    rows.add(r);
                }
            }
            return recordPage(b, c, rows, c.param("doUserId"));
        });
        b.on("/record/search", c -> {
            String text = c.param("content") == null ? "" : c.param("content");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject r : b.store.all("records")) {
                if (r.optString("content").contains(text)) {
                    rows.add(r);
                }
            }
            return recordPage(b, c, rows, c.param("userId"));
        });
        b.on("/record/hotList", c -> recordPage(b, c, b.store.all("records"), c.param("userId")));
        b.on("/record/attentionList", c -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            String userId = c.param("userId");
            if (userId != null) {
                for (JSONObject follow : b.store.where("follows", "fromUserId", userId)) {
                    rows.addAll(b.store.where("records", "userId", follow.optLong("toUserId")));
                }
            }
            return recordPage(b, c, rows, userId);
        });
        b.on("/record/save", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONArray images = images(c);
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0 && images.length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            JSONObject record = new JSONObject();
            record.put("userId", user.optLong("userId"));
            record.put("recordTypeId", c.longParam("recordTypeId"));
            record.put("content", content);
            record.put("images", images);
            record.put("mileage", c.longParam("mileage"));
            record.put("address", address(c));
            record.put("eventTime", now());
            record.put("praiseCount", 0);
            b.store.insert("records", "recordId", record);
            JSONObject data = new JSONObject();
            data.put("recordVo", recordVo(b, record, c.param("userId")));
            return data;
        });
        b.on("/record/update", c -> {
            JSONObject record = ownRecord(b, c);
            JSONArray images = images(c);
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0 && images.length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            record.put("content", content);
            record.put("images", images);
            if (c.param("recordTypeId") != null) {
                record.put("recordTypeId", c.longParam("recordTypeId"));
            }
            JSONObject data = new JSONObject();
            data.put("recordVo", recordVo(b, record, c.param("userId")));
            return data;
        });
        b.on("/record/detail", c -> {
            JSONObject data = new JSONObject();
            data.put("recordVo", recordVo(b, record(b, c.param("recordId")), c.param("doUserId")));
            return data;
        });
        b.on("/record/remove", c -> {
            JSONObject record = ownRecord(b, c);
            long id = record.optLong("recordId");
            b.store.remove("recordReplies", "recordId", id);
            b.store.remove("recordPraises", "recordId", id);
            b.store.remove("records", "recordId", id);
            return null;
        });
        b.on("/record/updatePraiseCount", c -> {
            JSONObject record = record(b, c.param("recordId"));
            String doer = c.param("userId");
            UserRoutes.user(b, doer);
            if (done(b, "recordPraises", "recordId", record.optLong("recordId"), doer)) {
                throw new Backend.Refused("你已经点过赞了!");
            }
            JSONObject praise = new JSONObject();
            praise.put("recordId", record.optLong("recordId"));
            praise.put("userId", Long.parseLong(doer));
            praise.put("createTime", now());
            b.store.insert("recordPraises", "praiseId", praise);
            record.put("praiseCount", record.optInt("praiseCount") + 1);
            return null;
        });
        b.on("/recordReply/list", c -> {
            JSONObject record = record(b, c.param("recordId"));
            List<JSONObject> vos = new ArrayList<JSONObject>();
            for (JSONObject r : b.store.where("recordReplies", "recordId", record.optLong("recordId"))) {
                JSONObject vo = new JSONObject(r.toString());
                vo.remove("read");
                putAuthor(b, vo, r.optLong("userId"));
                vos.add(vo);
            }
            return Store.page(vos, "replyId", cursor(c), limit(c, "limit", 10), new JSONObject(),
                    "recordReplyList");
        });
        b.on("/recordReply/save", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONObject record = record(b, c.param("recordId"));
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0) {
                throw new Backend.Refused("内容不能为空!!");
            }
            JSONObject reply = new JSONObject();
            reply.put("recordId", record.optLong("recordId"));
            reply.put("userId", user.optLong("userId"));
            reply.put("toUserId", record.optLong("userId"));
            reply.put("content", content);
            reply.put("images", images(c));
            reply.put("createTime", now());
            reply.put("read", false);
            b.store.insert("recordReplies", "replyId", reply);
            JSONObject data = new JSONObject();
            data.put("replyId", reply.optLong("replyId"));
            return data;
        });
    }

    private static JSONObject record(Backend b, String recordId) throws Backend.Refused {
        JSONObject record = recordId == null ? null : b.store.find("records", "recordId", recordId);
        if (record == null) {
            throw new Backend.Refused("该日记已被删除");
        }
        return record;
    }

    private static JSONObject ownRecord(Backend b, Backend.Call c) throws Backend.Refused {
        JSONObject record = record(b, c.param("recordId"));
        if (!String.valueOf(record.optLong("userId")).equals(c.param("userId"))) {
            throw new Backend.Refused("只能修改自己的日记");
        }
        return record;
    }

    /**
     * One page of diaries with the diary types. Direction 0 (the oldest first, sent by the user's own diary list)
     * pages upward from maxId; any other direction is the usual newest-first cursor.
     */
    private static JSONObject recordPage(Backend b, Backend.Call c, List<JSONObject> rows, String viewer)
            throws Exception {
        List<JSONObject> vos = new ArrayList<JSONObject>();
        for (JSONObject r : rows) {
            vos.add(recordVo(b, r, viewer));
        }
        JSONObject data = new JSONObject();
        JSONArray types = new JSONArray();
        for (JSONObject type : b.seedList("recordTypes")) {
            types.put(type);
        }
        data.put("recordTypeList", types);
        JSONObject cursor = cursor(c);
        int limit = limit(c, "limit", 10);
        if (cursor.optInt("direction", 1) != 0) {
            return Store.page(vos, "recordId", cursor, limit, data, "recordVoList");
        }
        Collections.sort(vos, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(x.optLong("recordId"), y.optLong("recordId"));
            }
        });
        long maxId = cursor.optLong("maxId");
        JSONArray out = new JSONArray();
        for (JSONObject vo : vos) {
            if (out.length() < limit && vo.optLong("recordId") > maxId) {
                out.put(vo);
            }
        }
        JSONObject page = new JSONObject();
        page.put("direction", 0);
        page.put("maxId", out.length() > 0 ? out.getJSONObject(out.length() - 1).optLong("recordId") : maxId);
        page.put("minId", out.length() > 0 ? out.getJSONObject(0).optLong("recordId") : cursor.optLong("minId"));
        data.put("recordVoList", out);
        data.put("page", page);
        return data;
    }

    private static JSONObject recordVo(Backend b, JSONObject r, String viewer) throws Exception {
        JSONObject vo = new JSONObject(r.toString());
        long id = r.optLong("recordId");
        JSONObject user = author(b, r.optLong("userId"));
        vo.put("userName", user.optString("userName"));
        vo.put("headImages", user.optString("headImage"));
        String typeName = "";
        for (JSONObject type : b.seedList("recordTypes")) {
            if (type.optLong("recordTypeId") == r.optLong("recordTypeId")) {
                typeName = type.optString("typeName");
            }
        }
        vo.put("recordTypeName", typeName);
        vo.put("praise", viewer != null && done(b, "recordPraises", "recordId", id, viewer));
        vo.put("commentCount", b.store.where("recordReplies", "recordId", id).size());
        vo.put("shareUrl", b.url() + "/wap/record/" + id + ".html");
        return vo;
    }

    // ---------------------------------------------------------------- shared pages

    /** The pages a shared topic or diary links to: author, time, text and pictures. */
    private static void installPages(final Backend b) {
        b.onPrefix("/wap/bbsTopic/", c -> {
            JSONObject t = topic(b, c.rest.replace(".html", ""));
            sharedPage(b, c, t, t.optString("createTime"), "pelvevia-bbs");
            return null;
        });
        b.onPrefix("/wap/record/", c -> {
            JSONObject r = record(b, c.rest.replace(".html", ""));
            sharedPage(b, c, r, r.optString("eventTime"), "pelvevia-car");
            return null;
        });
    }

    private static void sharedPage(Backend b, Backend.Call c, JSONObject row, String time, String bucket) {
        String name = author(b, row.optLong("userId")).optString("userName");
        StringBuilder html = new StringBuilder("<h3>" + CareRoutes.esc(name) + "</h3><p>" + CareRoutes.esc(time)
                + "</p><p>" + CareRoutes.esc(row.optString("content")) + "</p>");
        JSONArray images = row.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            html.append("<img src=\"").append(b.url()).append("/upload/").append(bucket)
                    .append(CareRoutes.esc(image == null ? "" : image.optString("url"))).append("\">");
        }
        CareRoutes.page(c, name, html.toString());
    }

    // ---------------------------------------------------------------- message hub

    private static void installMessages(final Backend b) {
        b.on("/userMessage/message", c -> {
            String me = String.valueOf(UserRoutes.user(b, c.param("userId")).optLong("userId"));
            JSONObject data = new JSONObject();
            List<JSONObject> bbs = unread(toMe(b, "bbsReplies", me));
            List<JSONObject> records = unread(toMe(b, "recordReplies", me));
            List<JSONObject> praises = unread(b.store.where("topicPraises", "ownerId", me));
            List<JSONObject> system = new ArrayList<JSONObject>();
            long readUpTo = systemRead(b, me);
            for (JSONObject m : b.seedList("systemMessages")) {
                if (m.optLong("systemMessagesId") > readUpTo) {
                    system.add(m);
                }
            }
            data.put("bbsTopicRed", !bbs.isEmpty());
            data.put("recordRed", !records.isEmpty());
            data.put("praiseRed", !praises.isEmpty());
            data.put("systemMessagesRed", !system.isEmpty());
            if (!bbs.isEmpty()) {
                data.put("bbsTopicMessage", userMessage(b, bbs.get(bbs.size() - 1), "bbsReply"));
            }
            if (!records.isEmpty()) {
                data.put("recordMessage", userMessage(b, records.get(records.size() - 1), "recordReply"));
            }
            if (!praises.isEmpty()) {
                data.put("praiseListVo", praiseVo(b, praises.get(praises.size() - 1)));
            }
            if (!system.isEmpty()) {
                JSONObject latest = system.get(0);
                for (JSONObject m : system) {
                    if (m.optLong("systemMessagesId") > latest.optLong("systemMessagesId")) {
                        latest = m;
                    }
                }
                data.put("systemMessagesVo", latest);
            }
            return data;
        });
        b.on("/userMessage/bbsReplyList", c -> messageList(b, c, "bbsReplies", "bbsReply"));
        b.on("/userMessage/recordReplyList", c -> messageList(b, c, "recordReplies", "recordReply"));
        b.on("/bbsTopic/praiseTopicList", c -> {
            String me = String.valueOf(UserRoutes.user(b, c.param("userId")).optLong("userId"));
            List<JSONObject> rows = b.store.where("topicPraises", "ownerId", me);
            List<JSONObject> vos = new ArrayList<JSONObject>();
            for (JSONObject praise : rows) {
                vos.add(praiseVo(b, praise));
                praise.put("read", true);
            }
            return Store.page(vos, "praiseId", cursor(c), limit(c, "limit", 10), new JSONObject(), "praiseListVos");
        });
        b.on("/systemMessages/list", c -> {
            String me = String.valueOf(UserRoutes.user(b, c.param("userId")).optLong("userId"));
            List<JSONObject> rows = b.seedList("systemMessages");
            long max = 0;
            for (JSONObject m : rows) {
                max = Math.max(max, m.optLong("systemMessagesId"));
            }
            JSONObject mark = b.store.find("systemMessagesRead", "userId", me);
            if (mark == null) {
                mark = new JSONObject();
                mark.put("userId", Long.parseLong(me));
                b.store.insert("systemMessagesRead", null, mark);
            }
            mark.put("readUpTo", Math.max(max, mark.optLong("readUpTo")));
            return Store.page(rows, "systemMessagesId", cursor(c), limit(c, "limit", 10), new JSONObject(),
                    "systemMessagesVos");
        });
    }

    /** Replies in table addressed to the user by someone else. */
    /** Whether anything in the user's message hub is unread (the red dots of /userMessage/message). */
    static boolean anyUnread(Backend b, String me) throws Exception {
        for (JSONObject m : b.seedList("systemMessages")) {
            if (m.optLong("systemMessagesId") > systemRead(b, me)) {
                return true;
            }
        }
        return !unread(toMe(b, "bbsReplies", me)).isEmpty() || !unread(toMe(b, "recordReplies", me)).isEmpty()
                || !unread(b.store.where("topicPraises", "ownerId", me)).isEmpty();
    }

    private static List<JSONObject> toMe(Backend b, String table, String me) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : b.store.where(table, "toUserId", me)) {
            if (!String.valueOf(r.optLong("userId")).equals(me)) {
                out.add(r);
            }
        }
        return out;
    }

    private static List<JSONObject> unread(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : rows) {
            if (!r.optBoolean("read")) {
                out.add(r);
            }
        }
        return out;
    }

    private static long systemRead(Backend b, String me) {
        JSONObject mark = b.store.find("systemMessagesRead", "userId", me);
        return mark == null ? 0 : mark.optLong("readUpTo");
    }

    /** The replies to the user, newest first; reading them marks them read. */
    private static JSONObject messageList(Backend b, Backend.Call c, String table, String key) throws Exception {
        String me = String.valueOf(UserRoutes.user(b, c.param("userId")).optLong("userId"));
        List<JSONObject> vos = new ArrayList<JSONObject>();
        for (JSONObject r : toMe(b, table, me)) {
            vos.add(userMessage(b, r, key));
            r.put("read", true);
        }
        return Store.page(vos, "userMessageId", cursor(c), limit(c, "limit", 10), new JSONObject(), "userMessages");
    }

    private static JSONObject userMessage(Backend b, JSONObject reply, String key) throws Exception {
        JSONObject inner = new JSONObject(reply.toString());
        inner.remove("read");
        JSONObject m = new JSONObject();
        m.put("userMessageId", reply.optLong("replyId"));
        m.put("operUserId", reply.optLong("userId"));
        m.put("operName", author(b, reply.optLong("userId")).optString("userName"));
        m.put("createTime", reply.optString("createTime"));
        m.put(key, inner);
        return m;
    }

    private static JSONObject praiseVo(Backend b, JSONObject praise) throws Exception {
        JSONObject vo = new JSONObject();
        String name = author(b, praise.optLong("userId")).optString("userName");
        JSONObject topic = b.store.find("bbsTopics", "topicId", praise.optLong("topicId"));
        vo.put("praiseId", praise.optLong("praiseId"));
        vo.put("topicId", praise.optLong("topicId"));
        vo.put("operName", name);
        vo.put("userName", name);
        vo.put("content", topic == null ? "" : topic.optString("content"));
        vo.put("createTime", praise.optString("createTime"));
        return vo;
    }

    // ---------------------------------------------------------------- collections and news

    private static void installCollects(final Backend b) {
        b.on("/broadcastMsg/detail", c -> {
            JSONObject news = news(b, c.longParam("msgId"));
            JSONObject collect = null;
            if (c.param("userId") != null) {
                for (JSONObject row : b.store.where("collects", "userId", c.param("userId"))) {
                    if (row.optLong("msgId") == news.optLong("broadcastMsgId")) {
                        collect = row;
                    }
                }
            }
            return newsContent(b, news, collect);
        });
        b.on("/userCollect/detail", c -> {
            JSONObject collect = b.store.find("collects", "collectId", c.param("collectId"));
            if (collect == null) {
                throw new Backend.Refused("该收藏已取消");
            }
            if (collect.optLong("msgId") != 0) {
                return newsContent(b, news(b, collect.optLong("msgId")), collect);
            }
            JSONObject data = new JSONObject();
            data.put("title", collect.optString("title"));
            data.put("createTime", collect.optString("createTime"));
            data.put("content", collect.optString("content"));
            data.put("image", "");
            data.put("shareUrl", "");
            data.put("collected", true);
            data.put("collectId", collect.optLong("collectId"));
            return data;
        });
        b.on("/userCollect/addBroadcastMsg", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONObject news = news(b, c.longParam("msgId"));
            JSONObject collect = null;
            for (JSONObject row : b.store.where("collects", "userId", user.optLong("userId"))) {
                if (row.optLong("msgId") == news.optLong("broadcastMsgId")) {
                    collect = row;
                }
            }
            if (collect == null) {
                collect = new JSONObject();
                collect.put("userId", user.optLong("userId"));
                collect.put("msgId", news.optLong("broadcastMsgId"));
                collect.put("title", news.optString("coverTitle"));
                collect.put("image", news.optString("coverUrl"));
                collect.put("qiNiuImage", "");
                collect.put("createTime", now());
                b.store.insert("collects", "collectId", collect);
            }
            JSONObject data = new JSONObject();
            data.put("collectId", collect.optLong("collectId"));
            return data;
        });
        b.on("/userCollect/list", c -> {
            List<JSONObject> rows = b.store.where("collects", "userId", c.param("userId"));
            return Store.page(rows, "collectId", cursor(c), 10, new JSONObject(), "userCollectList");
        });
        b.on("/userCollect/remove", c -> {
            removeCollect(b, c);
            return null;
        });
        b.on("/deleteUserCollect", c -> {
            removeCollect(b, c);
            return null;
        });
        b.on("/getUserCollect", c -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject row : b.store.where("collects", "userId", c.param("userId"))) {
                if (row.has("collectType")) {
                    JSONObject vo = new JSONObject(row.toString());
                    vo.put("id", row.optLong("collectId"));
                    rows.add(vo);
                }
            }
            return Store.page(rows, "collectId", cursor(c), 10, new JSONObject(), "collectList");
        });
        b.on("/addCollect", c -> {
            String userId = c.param("collectorId") != null && c.longParam("collectorId") != 0
                    ? c.param("collectorId") : c.param("uId");
            JSONObject user = UserRoutes.user(b, userId);
            for (JSONObject row : b.store.where("collects", "userId", user.optLong("userId"))) {
                if (row.has("collectType") && row.optLong("collectType") == c.longParam("collectType")
                        && row.optLong("collectContextId") == c.longParam("collectContextId")) {
                    return null;
                }
            }
            String date = c.param("collectDate") == null ? now() : c.param("collectDate");
            JSONObject collect = new JSONObject();
            if (c.longParam("id") != 0 && b.store.find("collects", "collectId", c.longParam("id")) == null) {
                collect.put("collectId", c.longParam("id"));
            }
            collect.put("userId", user.optLong("userId"));
            collect.put("collectorId", user.optLong("userId"));
            collect.put("collectType", c.longParam("collectType"));
            collect.put("collectContextId", c.longParam("collectContextId"));
            collect.put("collectDate", date);
            collect.put("createTime", date);
            collect.put("title", c.param("title") == null ? "" : c.param("title"));
            collect.put("content", c.param("content") == null ? "" : c.param("content"));
            collect.put("image", "");
            collect.put("qiNiuImage", "");
            b.store.insert("collects", "collectId", collect);
            return null;
        });
        b.on("/getBroadcast", c -> {
            long maxId = c.longParam("maxId");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject news : b.seedList("news")) {
                if (news.optLong("broadcastMsgId") > maxId) {
                    rows.add(news);
                }
            }
            JSONObject data = Store.page(rows, "broadcastMsgId", null, 10, new JSONObject(), "broadcastMsgList");
            // the app opens the cover and content addresses as they are, so they name this server
            JSONArray list = data.getJSONArray("broadcastMsgList");
            for (int i = 0; i < list.length(); i++) {
                here(b, list.getJSONObject(i), "coverUrl");
                JSONArray contents = list.getJSONObject(i).optJSONArray("broadcastContentList");
                for (int j = 0; contents != null && j < contents.length(); j++) {
                    here(b, contents.getJSONObject(j), "contextUrl");
                }
            }
            JSONObject page = data.getJSONObject("page");
            page.put("direction", 1);
            if (rows.isEmpty()) {
                page.put("maxId", maxId);
                page.put("minId", c.longParam("minId"));
            }
            return data;
        });
        b.on("/addFeedBack", c -> {
            JSONObject feedback = new JSONObject();
            feedback.put("userId", c.longParam("userId") != 0 ? c.longParam("userId") : c.longParam("uId"));
            feedback.put("textContent", c.param("textContent") == null ? "" : c.param("textContent"));
            feedback.put("createTime", now());
            b.store.insert("feedbacks", "feedBackId", feedback);
            return null;
        });
    }

    /** Makes the address under key, when it is a path on this server, a full address. */
    private static void here(Backend b, JSONObject row, String key) throws Exception {
        if (row.optString(key).startsWith("/")) {
            row.put(key, b.url() + row.optString(key));
        }
    }

    private static void removeCollect(Backend b, Backend.Call c) throws Backend.Refused {
        JSONObject collect = b.store.find("collects", "collectId", c.param("collectId"));
        if (collect == null || !String.valueOf(collect.optLong("userId")).equals(c.param("userId"))) {
            throw new Backend.Refused("该收藏不存在");
        }
        b.store.remove("collects", "collectId", collect.optLong("collectId"));
    }

    private static JSONObject news(Backend b, long msgId) throws Backend.Refused {
        for (JSONObject news : b.seedList("news")) {
            if (news.optLong("broadcastMsgId") == msgId) {
                return news;
            }
        }
        throw new Backend.Refused("该资讯不存在");
    }

    /** A news item as its detail page reads it (BroadcastContent); the body comes from the seed's newsBodies. */
    private static JSONObject newsContent(Backend b, JSONObject news, JSONObject collect) throws Exception {
        String body = null;
        for (JSONObject row : b.seedList("newsBodies")) {
            if (row.optLong("broadcastMsgId") == news.optLong("broadcastMsgId")) {
                body = row.optString("content");
            }
        }
        if (body == null) {
            StringBuilder sb = new StringBuilder();
            JSONArray parts = news.optJSONArray("broadcastContentList");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                sb.append("<p>").append(parts.getJSONObject(i).optString("title")).append("</p>");
            }
            body = sb.toString();
        }
        JSONObject data = new JSONObject();
        data.put("title", news.optString("coverTitle"));
        data.put("createTime", news.optString("createTime"));
        data.put("content", body);
        data.put("image", news.optString("coverUrl"));
        data.put("picUrl", news.optString("picUrl"));
        data.put("shareUrl", news.optString("webUrl"));
        data.put("contextUrl", news.optString("webUrl"));
        data.put("collected", collect != null);
        data.put("collectId", collect == null ? 0 : collect.optLong("collectId"));
        return data;
    }

    // ---------------------------------------------------------------- brand reviews

    private static void installPraises(final Backend b) {
        b.on("/getGfPublicPraise", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : b.seedList("gfPublicPraises")) {
                if (row.optLong("sid") == c.longParam("sid")) {
                    list.put(row);
                }
            }
            JSONObject data = new JSONObject();
            data.put("gfPublicPraiseList", list);
            return data;
        });
        b.on("/getWPublicPraise", c -> {
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject row : b.store.where("publicPraises", "sId", c.longParam("id"))) {
                if (row.optLong("praiseType") == c.longParam("wPublicPraiseType")) {
                    rows.add(row);
                }
            }
            return Store.page(rows, "praiseId", cursor(c), 10, new JSONObject(), "publicPraiseDetilList");
        });
        b.on("/addPublicPrraise", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            String content = c.param("content") == null ? "" : c.param("content");
            if (content.trim().length() == 0) {
                throw new Backend.Refused("请输入口碑内容");
            }
            JSONObject praise = new JSONObject();
            praise.put("sId", c.longParam("sId"));
            praise.put("praiseType", c.longParam("praiseType"));
            praise.put("userId", user.optLong("userId"));
            praise.put("author", c.param("author") == null ? user.optString("userName") : c.param("author"));
            praise.put("title", c.param("title") == null ? "" : c.param("title"));
            praise.put("content", content);
            praise.put("updated", now());
            b.store.insert("publicPraises", "praiseId", praise);
            return null;
        });
    }

    // ---------------------------------------------------------------- shared helpers

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** The app's page cursor: the body's "page" object, else direction/maxId/minId in the query. */
    private static JSONObject cursor(Backend.Call c) throws Exception {
        JSONObject page = c.body.optJSONObject("page");
        if (page == null) {
            page = new JSONObject();
            page.put("direction", c.longParam("direction"));
            page.put("maxId", c.longParam("maxId"));
            page.put("minId", c.longParam("minId"));
        }
        return page;
    }

    private static int limit(Backend.Call c, String key, int fallback) {
        long v = c.longParam(key);
        return v > 0 ? (int) v : fallback;
    }

    /** The stored user or the seed's expert, or an empty row when that user is gone. */
    private static JSONObject author(Backend b, long userId) {
        try {
            return HelpRoutes.person(b, String.valueOf(userId));
        } catch (Backend.Refused r) {
            return new JSONObject();
        }
    }

    /** Whether userId already has a row in table (praise, report, shielding) for the item with this id. */
    private static boolean done(Backend b, String table, String idKey, long id, String userId) {
        for (JSONObject row : b.store.where(table, idKey, id)) {
            if (String.valueOf(row.optLong("userId")).equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray images(Backend.Call c) {
        JSONArray images = c.body.optJSONArray("images");
        return images == null ? new JSONArray() : images;
    }

    /** The sent address: a JSON object {city, district}, or a plain city name. */
    private static JSONObject address(Backend.Call c) throws Exception {
        JSONObject address = c.body.optJSONObject("address");
        if (address == null) {
            address = new JSONObject();
            String text = c.param("address");
            if (text != null && text.trim().startsWith("{")) {
                address = new JSONObject(text);
            } else {
                address.put("city", text == null ? "" : text);
                address.put("district", "");
            }
        }
        return address;
    }
}
