/*
 * Part of the stand-in backend (see Backend): the help centre (question classes, questions, answers, my help
 * history) and the older expert chat (sessions, expert list, single messages, user info, blacklist, rating).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HelpRoutes {

    /** Message type of a text message; any other type is a picture. */
    private static final int MSG_TEXT = 1;

    private HelpRoutes() {
    }

    static void install(final Backend b) {
        // the experts' avatars, kept in the picture store the app reads them from
        for (JSONObject avatar : b.seedList("helpAvatars")) {
            b.store.insert("uploads", null, avatar);
        }

        // help centre: question classes, questions and answers (from the seed)
        b.on("/qclass/list", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : qClasses(b)) {
                row.put("classId", String.valueOf(row.optInt("qClassId")));
                list.put(row);
            }
            JSONObject data = new JSONObject();
            data.put("qcList", list);
            return data;
        });
        b.on("/getQClass", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : qClasses(b)) {
                list.put(row);
            }
            return list;
        });
        b.on("/question/list", c -> {
            JSONObject cursor = c.body.optJSONObject("page");
            return Store.page(questions(b, c.param("qClassId")), "qId", cursor, 0, new JSONObject(),
                    "questionList");
        });
        b.on("/getQ", c -> {
            JSONObject cursor = new JSONObject();
            cursor.put("direction", c.longParam("direction"));
            cursor.put("maxId", c.longParam("maxId"));
            cursor.put("minId", c.longParam("minId"));
            return Store.page(questions(b, c.param("qClassId")), "qId", cursor, 10, new JSONObject(), "qList");
        });
        b.on("/question/detail", c -> question(b, c.param("qId")));
        b.on("/getAnswer", c -> {
            JSONObject data = question(b, c.param("qId"));
            data.put("bCollect", collected(b, c.param("uId"), c.param("qId")));
            return data;
        });

        // the user's own help requests: the messages he sent to experts, newest page first
        b.on("/msgInfo/list", c -> {
            String userId = c.param("userId");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject msg : b.store.where("userMsgs", "fromUserId", userId)) {
                JSONObject row = new JSONObject();
                row.put("msgInfoId", msg.optLong("msgId"));
                row.put("msgText", msg.optString("msgText"));
                row.put("createTime", msg.optString("sendTime"));
                rows.add(row);
            }
            JSONObject page = c.body.optJSONObject("page");
            JSONObject cursor = new JSONObject();
            long minId = page == null ? 0 : page.optLong("minId");
            // a cursor with a lower bound asks for the older messages, no bound for the newest
            cursor.put("direction", minId > 0 ? 2 : 1);
            cursor.put("minId", minId);
            int limit = (int) c.longParam("limit");
            return Store.page(rows, "msgInfoId", cursor, limit > 0 ? limit : 10, new JSONObject(), "msgInfos");
        });

        // the older expert chat
        b.on("/getDarenList", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : b.seedList("experts")) {
                list.put(row);
            }
            return list.toString();
        });
        b.on("/addUserMsg", c -> {
            long from = c.longParam("fromUserId");
            long to = c.longParam("toDarenUserId");
            person(b, String.valueOf(to));
            if (b.store.find("backLists", "pair", to + "-" + from) != null) {
                throw new Backend.Refused("对方已将你加入黑名单");
            }
            JSONObject msg = new JSONObject();
            msg.put("fromUserId", from);
            msg.put("toUserId", to);
            msg.put("msgText", c.param("msgText"));
            msg.put("msgType", (int) c.longParam("msgType"));
            msg.put("sendTime", now());
            msg.put("read", false);
            b.store.insert("userMsgs", "msgId", msg);
            // answering a person means his messages so far have been read
            for (JSONObject earlier : b.store.where("userMsgs", "toUserId", from)) {
                if (earlier.optLong("fromUserId") == to) {
                    earlier.put("read", true);
                }
            }
            JSONObject data = new JSONObject();
            data.put("messageId", msg.optLong("msgId"));
            return data;
        });
        b.on("/getSessionMsgInfo", c -> {
            String self = c.param("darenUserId");
            if (self == null) {
                self = c.param("uId");
            }
            return Store.page(sessions(b, Long.parseLong(self)), "msgId", c.body.optJSONObject("page"), 10,
                    new JSONObject(), "darenMsgInfoList");
        });
        b.on("/getSingleMsg", c -> {
            long self = c.longParam("uId");
            long from = c.longParam("fromUserId");
            long msgId = c.longParam("msgId");
            JSONObject found = null;
            for (JSONObject msg : b.store.where("userMsgs", "toUserId", self)) {
                if (msgId > 0) {
                    if (msg.optLong("msgId") == msgId) {
                        found = msg;
                    }
                } else if (msg.optLong("fromUserId") == from
                        && (found == null || msg.optLong("msgId") > found.optLong("msgId"))) {
                    found = msg;
                }
            }
            if (found == null) {
                throw new Backend.Refused("消息不存在");
            }
            JSONObject data = new JSONObject(found.toString());
            data.remove("read");
            data.put("fromUserHeadPic", person(b, String.valueOf(found.optLong("fromUserId"))).optString("headImage"));
            data.put("toUserHeadPic", person(b, String.valueOf(self)).optString("headImage"));
            return data;
        });
        b.on("/getUserInfo", c -> {
            JSONObject user = new JSONObject(person(b, c.param("queryUserId")).toString());
            user.remove("passWord");
            user.remove("openId");
            user.remove("imUserPassword");
            user.remove("phone");
            JSONObject data = new JSONObject();
            data.put("bAddBackList",
                    b.store.find("backLists", "pair", c.param("userId") + "-" + c.param("queryUserId")) != null);
            data.put("user", user);
            return data;
        });
        b.on("/addUserToBackList", c -> {
            String pair = c.longParam("userId") + "-" + c.longParam("toUserId");
            if (b.store.find("backLists", "pair", pair) == null) {
                JSONObject row = new JSONObject();
                row.put("pair", pair);
                row.put("userId", c.longParam("userId"));
                row.put("toUserId", c.longParam("toUserId"));
                b.store.insert("backLists", null, row);
            }
            return null;
        });
        b.on("/cancelAddBackList", c -> {
            b.store.remove("backLists", "pair", c.longParam("userId") + "-" + c.longParam("toUserId"));
            return null;
        });
        b.on("/evaluateDarenReply", c -> {
            JSONObject row = new JSONObject();
            row.put("evaluateUserId", c.longParam("evaluateUserId"));
            row.put("darenUserId", c.longParam("darenUserId"));
            row.put("evaluate", (int) c.longParam("evaluate"));
            row.put("evaluateType", c.param("evaluateType"));
            row.put("customText", c.param("customText"));
            row.put("createTime", now());
            b.store.insert("darenEvaluates", "evaluateId", row);
            return null;
        });
    }

    private static List<JSONObject> qClasses(Backend b) throws Exception {
        List<JSONObject> classes = b.seedList("helpQClasses");
        for (JSONObject row : classes) {
            row.put("count", questions(b, String.valueOf(row.optInt("qClassId"))).size());
        }
        return classes;
    }

    private static List<JSONObject> questions(Backend b, String qClassId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject row : b.seedList("helpQuestions")) {
            if (String.valueOf(row.optInt("qClassId")).equals(qClassId)) {
                row.remove("aText");
                list.add(row);
            }
        }
        return list;
    }

    private static JSONObject question(Backend b, String qId) throws Backend.Refused {
        for (JSONObject row : b.seedList("helpQuestions")) {
            if (String.valueOf(row.optLong("qId")).equals(qId)) {
                return row;
            }
        }
        throw new Backend.Refused("该问题不存在");
    }

    /** Whether the user keeps this question in his collection (stored by /addCollect, collectType 0). */
    private static boolean collected(Backend b, String userId, String qId) {
        for (JSONObject row : b.store.where("collects", "collectorId", userId)) {
            if (row.optInt("collectType") == 0 && String.valueOf(row.optLong("collectContextId")).equals(qId)) {
                return true;
            }
        }
        return false;
    }

    /** A stored user, or else an expert of the seed. */
    static JSONObject person(Backend b, String userId) throws Backend.Refused {
        JSONObject user = userId == null ? null : b.store.find("users", "userId", userId);
        if (user != null) {
            return user;
        }
        for (JSONObject expert : b.seedList("experts")) {
            if (String.valueOf(expert.optLong("userId")).equals(userId)) {
                return expert;
            }
        }
        throw new Backend.Refused("用户不存在");
    }

    /** One row per person self exchanged messages with, keyed by the id of the last message. */
    private static List<JSONObject> sessions(Backend b, long self) throws Exception {
        Map<Long, JSONObject> byPeer = new LinkedHashMap<Long, JSONObject>();
        for (JSONObject msg : b.store.all("userMsgs")) {
            boolean mine = msg.optLong("fromUserId") == self;
            if (!mine && msg.optLong("toUserId") != self) {
                continue;
            }
            long peer = mine ? msg.optLong("toUserId") : msg.optLong("fromUserId");
            JSONObject s = byPeer.get(peer);
            if (s == null) {
                s = new JSONObject();
                JSONObject other = person(b, String.valueOf(peer));
                s.put("darenId", peer);
                s.put("sendMsgUserName", other.optString("userName"));
                s.put("sendMsgUserHeadPic", other.optString("headImage"));
                s.put("bOnline", false);
                s.put("unReadMsgCount", 0);
                s.put("selfMaxMsgId", 0);
                s.put("oppositeMaxMsgId", 0);
                byPeer.put(peer, s);
            }
            long id = msg.optLong("msgId");
            s.put("msgId", id);
            s.put("lastMsgText", msg.optInt("msgType") == MSG_TEXT ? msg.optString("msgText") : "图片");
            s.put("lastSendMsgTime", msg.optString("sendTime"));
            if (mine) {
                s.put("selfMaxMsgId", id);
            } else {
                s.put("oppositeMaxMsgId", id);
                if (!msg.optBoolean("read")) {
                    s.put("unReadMsgCount", s.optInt("unReadMsgCount") + 1);
                }
            }
        }
        return new ArrayList<JSONObject>(byPeer.values());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
