/*
 * Part of the stand-in backend (see Backend): paths of the care area: fault and symptom tips, feedback on faults,
 * reminders and the daily mileage coin, maintenance plans, logs and records, the mileage log, fuel consumption,
 * traffic violations and the WAP pages.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class CareRoutes {

    private CareRoutes() {
    }

    static void install(final Backend b) {
        faults(b);
        reminders(b);
        maintenance(b);
        mileageLog(b);
        oil(b);
        violations(b);
        wap(b);
    }

    // ---- fault and symptom tips, feedback on faults ----

    private static void faults(final Backend b) {
        b.on("/fault/getFault", c -> tip(b, c.param("userId"), "careFaults", "userFaults", "01"));
        b.on("/fault/update", c -> {
            updateTip(b, "userFaults", "userZhishiku01Id", c);
            return null;
        });
        b.on("/symptom/getSymptom", c -> tip(b, c.param("userId"), "careSymptoms", "userSymptoms", "02"));
        b.on("/symptom/update", c -> {
            updateTip(b, "userSymptoms", "userZhishiku02Id", c);
            return null;
        });
        b.on("/symptom/getSymptomList", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject symptom : b.seedList("careSymptoms")) {
                JSONObject row = userTip(b, userId, "userSymptoms", "02", symptom);
                JSONObject shown = new JSONObject(row.toString());
                shown.put("title", symptom.optString("title"));
                shown.put("image", symptom.optString("image"));
                shown.put("pushTime", row.optString("pushTime").substring(0, 10));
                shown.put("replyNum", b.store.where("symptomReplies", "zhishiku02Id",
                        symptom.optLong("zhishiku02Id")).size());
                rows.add(shown);
            }
            int limit = (int) c.longParam("limit");
            return Store.page(rows, "userZhishiku02Id", cursor(c), limit <= 0 ? 5 : limit, new JSONObject(),
                    "userZhishiku02List");
        });
        b.on("/symptom/addReply", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            long symptomId = c.longParam("zhishiku02Id");
            if (seedRow(b, "careSymptoms", "zhishiku02Id", symptomId) == null) {
                throw new Backend.Refused("该条目不存在");
            }
            String content = c.param("content");
            if (content == null || content.trim().length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            JSONObject reply = new JSONObject();
            reply.put("zhishiku02Id", symptomId);
            reply.put("userId", user.optLong("userId"));
            reply.put("content", content.trim());
            reply.put("createTime", now());
            return b.store.insert("symptomReplies", "symptomReplyId", reply);
        });
        b.on("/abnormal/add", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            String description = c.param("description");
            JSONArray images = c.body.optJSONArray("images");
            if ((description == null || description.trim().length() == 0)
                    && (images == null || images.length() == 0)) {
                throw new Backend.Refused("请描述您遇到的异常");
            }
            long userId = user.optLong("userId");
            String today = day(System.currentTimeMillis());
            boolean first = true;
            for (JSONObject row : b.store.where("abnormals", "userId", userId)) {
                first &= !row.optString("createTime").startsWith(today);
            }
            JSONObject row = new JSONObject();
            row.put("userId", userId);
            row.put("description", description == null ? "" : description);
            row.put("images", images == null ? new JSONArray() : images);
            row.put("createTime", now());
            b.store.insert("abnormals", "abnormalId", row);
            int score = first ? b.seed.optInt("careAbnormalScore") : 0;
            if (score > 0) {
                UserRoutes.addScore(b, user, score, "反馈车辆故障");
            }
            JSONObject data = new JSONObject();
            data.put("score", score);
            return data;
        });
    }

    /** The fault ("01") or symptom ("02") tip for the window the user's car is in, with its answer state. */
    private static JSONObject tip(Backend b, String userId, String seedKey, String table, String kind)
            throws Exception {
        UserRoutes.user(b, userId);
        JSONObject car = HomeRoutes.car(b, userId);
        if (car == null) {
            throw new Backend.Refused("请先选择车型");
        }
        int mileage = car.optInt("mileage");
        JSONObject found = null;
        for (JSONObject row : b.seedList(seedKey)) {
            if (mileage >= row.optInt("minMileage") && mileage < row.optInt("maxMileage")) {
                found = row;
            }
        }
        if (found == null) {
            throw new Backend.Refused("当前里程暂无提示");
        }
        JSONObject row = userTip(b, userId, table, kind, found);
        JSONObject shown = new JSONObject(row.toString());
        shown.put("title", found.optString("title"));
        shown.put("content", found.optString("content"));
        shown.put("content1", found.optString("content1"));
        JSONObject data = new JSONObject();
        data.put("userZhishiku" + kind, shown);
        data.put("brandName", car.optString("brandName"));
        data.put("factoryName", car.optString("factoryName"));
        data.put("serieName", car.optString("serieName"));
        data.put("specsName", car.optString("specsName"));
        return data;
    }

    /** The user's own row for a seeded tip, made when the tip is first shown to them. */
    private static JSONObject userTip(Backend b, String userId, String table, String kind, JSONObject tip)
            throws Exception {
        long tipId = tip.optLong("zhishiku" + kind + "Id");
        for (JSONObject row : b.store.where(table, "userId", userId)) {
            if (row.optLong("zhishiku" + kind + "Id") == tipId) {
                return row;
            }
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject row = new JSONObject();
        row.put("userId", Long.parseLong(userId));
        row.put("zhishiku" + kind + "Id", tipId);
        row.put("pushTime", iso.format(new Date()));
        return b.store.insert(table, "userZhishiku" + kind + "Id", row);
    }

    private static void updateTip(Backend b, String table, String idKey, Backend.Call c) throws Exception {
        int state = (int) c.longParam("state");
        if (state != 1 && state != 2) {
            throw new Backend.Refused("请选择是否出现");
        }
        JSONObject row = b.store.find(table, idKey, c.longParam(idKey));
        if (row == null) {
            throw new Backend.Refused("该提示不存在");
        }
        row.put("state", state);
    }

    // ---- reminders and the daily mileage coin ----

    private static void reminders(final Backend b) {
        b.on("/mileage/remind", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            JSONObject data = coin(b, userId);
            JSONObject car = HomeRoutes.car(b, userId);
            int mileage = car == null ? 0 : car.optInt("mileage");
            data.put("updateNum", todayUpdates(b, userId));
            data.put("mileageNext", window(b, mileage)[1] - mileage);
            data.put("timeNext", daysToBaoyang(b, userId));
            return data;
        });
        b.on("/mileage/receive", c -> coin(b, UserRoutes.user(b, c.param("userId")).optString("userId")));
    }

    /** Days left until the next maintenance by date (negative when overdue), 9999 when none was logged yet. */
    static int daysToBaoyang(Backend b, String userId) throws Exception {
        JSONObject last = lastBaoyang(b, userId);
        if (last == null) {
            return 9999;
        }
        Date done = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(last.optString("baoYangTime"));
        long days = (System.currentTimeMillis() - done.getTime()) / (24L * 3600 * 1000);
        return b.seed.optInt("careBaoyangDays", 180) - (int) days;
    }

    /** totalNum (updates a day needed), score (the coin) and receive (the coin can be taken now). */
    private static JSONObject coin(Backend b, String userId) throws Exception {
        JSONObject rule = b.seed.getJSONObject("careMileageCoin");
        JSONObject data = new JSONObject();
        data.put("totalNum", rule.optInt("totalNum"));
        data.put("score", rule.optInt("score"));
        data.put("receive", todayUpdates(b, userId) >= rule.optInt("totalNum") && !coinTakenToday(b, userId));
        return data;
    }

    private static boolean coinTakenToday(Backend b, String userId) {
        String today = day(System.currentTimeMillis());
        for (JSONObject row : b.store.where("mileageCoins", "userId", userId)) {
            if (today.equals(row.optString("day"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the user the daily mileage coin when today's updates reached the count and it was not taken today
     * (for /user/updateScore with type "MileageAdd"). Returns the coins added to the user's score, or 0.
     */
    public static int takeMileageCoin(Backend b, String userId) throws Exception {
        JSONObject user = UserRoutes.user(b, userId);
        JSONObject coin = coin(b, user.optString("userId"));
        if (!coin.optBoolean("receive")) {
            return 0;
        }
        JSONObject row = new JSONObject();
        row.put("userId", user.optLong("userId"));
        row.put("day", day(System.currentTimeMillis()));
        b.store.insert("mileageCoins", "mileageCoinId", row);
        UserRoutes.addScore(b, user, coin.optInt("score"),
                b.seed.getJSONObject("scoreRules").getJSONObject("MileageAdd").optString("content"));
        return coin.optInt("score");
    }

    private static int todayUpdates(Backend b, String userId) {
        String today = day(System.currentTimeMillis());
        int n = 0;
        for (JSONObject log : b.store.where("mileageLogs", "userId", userId)) {
            if (today.equals(day(log.optLong("createTime")))) {
                n++;
            }
        }
        return n;
    }

    // ---- maintenance: plan, log, records ----

    private static void maintenance(final Backend b) {
        b.on("/userCarBaoYangContent/list/3.1", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            JSONObject car = HomeRoutes.car(b, userId);
            if (car == null) {
                throw new Backend.Refused("请先选择车型");
            }
            int[] window = window(b, car.optInt("mileage"));
            JSONObject data = new JSONObject();
            JSONArray contents = contents(b, userId, window[1]);
            data.put("contents", contents);
            data.put("itemsVos", new JSONArray(b.seed.getJSONArray("careBaoyangMethods").toString()));
            boolean big = false;
            for (int i = 0; i < contents.length(); i++) {
                big |= contents.getJSONObject(i).optInt("everyMileage") > b.seed.optInt("maintenanceStep", 5000);
            }
            JSONObject group = new JSONObject();
            group.put("carBaoYangItems", new JSONArray(b.seed.getJSONArray("careBaoyangTypes").toString()));
            group.put("baoyangDefaultId", big ? 2 : 1);
            group.put("originalBaoyangDefaultId", big ? 2 : 1);
            data.put("carBaoYangItemGroupVos", new JSONArray().put(group));
            data.put("userCarBaoYangPushLogId", pushLog(b, userId, window[1]).optLong("userCarBaoYangPushLogId"));
            JSONObject last = lastBaoyang(b, userId);
            data.put("baoyangMileage", last == null ? 0 : last.optInt("baoYangMileage"));
            data.put("baoyangTime", last == null ? "" : last.optString("baoYangTime"));
            return data;
        });
        b.on("/userCarBaoYangContent/list", c -> {
            String userId = c.param("userId");
            int max = (int) c.longParam("mileageMax");
            if (userId == null) {
                throw new Backend.Refused("请先登录");
            }
            UserRoutes.user(b, userId);
            if (max <= 0) {
                JSONObject car = HomeRoutes.car(b, userId);
                max = window(b, car == null ? 0 : car.optInt("mileage"))[1];
            }
            JSONObject data = new JSONObject();
            data.put("contents", contents(b, userId, max));
            return data;
        });
        b.on("/userCarBaoYangLog/save/3.2", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            JSONObject car = HomeRoutes.car(b, userId);
            if (car == null) {
                throw new Backend.Refused("请先选择车型");
            }
            int mileage = (int) c.longParam("baoYangMileage");
            if (mileage <= 0 || mileage > car.optInt("mileage")) {
                throw new Backend.Refused("保养里程不能大于当前里程");
            }
            Date time = new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(c.param("baoYangTime"));
            if (time.getTime() > System.currentTimeMillis()) {
                throw new Backend.Refused("保养时间不能晚于今天");
            }
            String typeName = "";
            for (JSONObject type : b.seedList("careBaoyangTypes")) {
                if (type.optLong("itemId") == c.longParam("itemId")) {
                    typeName = type.optString("itemName");
                }
            }
            JSONObject log = new JSONObject();
            log.put("userId", Long.parseLong(userId));
            log.put("baoYangMileage", mileage);
            log.put("baoYangTime", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time));
            log.put("itemId", c.longParam("itemId"));
            log.put("itemName", typeName);
            log.put("contents", c.body.optJSONArray("contents") == null ? new JSONArray()
                    : c.body.optJSONArray("contents"));
            log.put("userCarBaoYangPushLogId", c.longParam("userCarBaoYangPushLogId"));
            log.put("createTime", now());
            b.store.insert("baoyangLogs", "userCarBaoYangLogId", log);
            JSONObject push = b.store.find("baoyangPushLogs", "userCarBaoYangPushLogId",
                    c.longParam("userCarBaoYangPushLogId"));
            if (push != null) {
                push.put("done", true);
            }
            return null;
        });
        b.on("/userCarBaoYangRecord/list", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            List<JSONObject> vos = new ArrayList<JSONObject>();
            for (JSONObject record : b.store.where("baoyangRecords", "userId", userId)) {
                vos.add(recordVo(b, record));
            }
            JSONObject data = Store.page(vos, "userCarBaoYangRecordId", cursor(c), 5, new JSONObject(),
                    "recordVoList");
            JSONObject car = HomeRoutes.car(b, userId);
            int mileage = car == null ? 0 : car.optInt("mileage");
            data.put("mileage", mileage);
            data.put("maxMileage", car == null ? 0 : window(b, mileage)[1]);
            return data;
        });
        b.on("/userCarBaoYangRecord/add", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            String content = c.param("content");
            if (content == null || content.trim().length() == 0) {
                throw new Backend.Refused("内容不能为空");
            }
            JSONObject record = new JSONObject();
            record.put("userId", user.optLong("userId"));
            record.put("content", content.trim());
            record.put("createTime", now());
            record.put("images", urls(c.body.optJSONArray("images")));
            record.put("sharedTypes", new JSONArray());
            b.store.insert("baoyangRecords", "userCarBaoYangRecordId", record);
            return recordVo(b, record);
        });
        b.on("/userCarBaoYangRecord/addImages", c -> {
            JSONObject record = record(b, c);
            JSONArray images = record.getJSONArray("images");
            JSONArray added = urls(c.body.optJSONArray("images"));
            for (int i = 0; i < added.length(); i++) {
                if (!hasUrl(images, added.getJSONObject(i).optString("url"))) {
                    images.put(added.getJSONObject(i));
                }
            }
            return recordVo(b, record);
        });
        b.on("/userCarBaoYangRecord/remove", c -> {
            // The images sent are what the record keeps; a record without images that is sent none is deleted.
            JSONObject record = record(b, c);
            JSONArray keep = urls(c.body.optJSONArray("images"));
            if (keep.length() == 0 && record.getJSONArray("images").length() == 0) {
                b.store.remove("baoyangRecords", "userCarBaoYangRecordId", record.optLong("userCarBaoYangRecordId"));
                return null;
            }
            record.put("images", keep);
            return recordVo(b, record);
        });
        b.on("/userCarBaoYangRecord/share", c -> {
            JSONObject record = record(b, c);
            long typeId = c.longParam("bbsTypeId");
            if (seedRow(b, "careShareTypes", "bbsTypeId", typeId) == null) {
                throw new Backend.Refused("该版块不存在");
            }
            JSONArray shared = record.getJSONArray("sharedTypes");
            for (int i = 0; i < shared.length(); i++) {
                if (shared.getLong(i) == typeId) {
                    throw new Backend.Refused("你已经分享过了");
                }
            }
            shared.put(typeId);
            JSONObject share = new JSONObject();
            share.put("userId", record.optLong("userId"));
            share.put("bbsTypeId", typeId);
            share.put("userCarBaoYangRecordId", record.optLong("userCarBaoYangRecordId"));
            share.put("content", record.optString("content"));
            share.put("images", new JSONArray(record.getJSONArray("images").toString()));
            share.put("createTime", now());
            b.store.insert("baoyangShares", "baoyangShareId", share);
            return null;
        });
    }

    /** The maintenance contents due at the end of the window ending at max (an item is due at its multiples). */
    private static JSONArray contents(Backend b, String userId, int max) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject item : b.seedList("careBaoyangItems")) {
            int every = item.optInt("everyMileage");
            if (every <= 0 || max <= 0 || max % every != 0) {
                continue;
            }
            JSONObject content = null;
            for (JSONObject row : b.store.where("baoyangContents", "userId", userId)) {
                if (row.optLong("itemId") == item.optLong("itemId")) {
                    content = row;
                }
            }
            if (content == null) {
                content = new JSONObject();
                content.put("userId", Long.parseLong(userId));
                content.put("itemId", item.optLong("itemId"));
                b.store.insert("baoyangContents", "userCarBaoYangContentId", content);
            }
            JSONObject carItem = new JSONObject();
            carItem.put("itemId", item.optLong("itemId"));
            carItem.put("itemName", item.optString("itemName"));
            JSONObject method = seedRow(b, "careBaoyangMethods", "methodId", item.optLong("doMethods"));
            JSONObject shown = new JSONObject();
            shown.put("userCarBaoYangContentId", content.optLong("userCarBaoYangContentId"));
            shown.put("carBaoYangItem", carItem);
            shown.put("doMethods", item.optInt("doMethods"));
            shown.put("doMethodsResultList", item.optString("doMethodsResultList"));
            shown.put("baoYangContent", item.optString("baoYangContent"));
            shown.put("contentColor", method == null ? 0 : method.optInt("methodColor"));
            shown.put("showFlag", true);
            shown.put("everyMileage", every);
            out.put(shown);
        }
        return out;
    }

    private static JSONObject pushLog(Backend b, String userId, int max) throws Exception {
        for (JSONObject row : b.store.where("baoyangPushLogs", "userId", userId)) {
            if (row.optInt("mileageMax") == max) {
                return row;
            }
        }
        JSONObject row = new JSONObject();
        row.put("userId", Long.parseLong(userId));
        row.put("mileageMax", max);
        row.put("done", false);
        return b.store.insert("baoyangPushLogs", "userCarBaoYangPushLogId", row);
    }

    /** The user's latest maintenance log (by date, then by entry), or null. */
    private static JSONObject lastBaoyang(Backend b, String userId) {
        JSONObject last = null;
        for (JSONObject log : b.store.where("baoyangLogs", "userId", userId)) {
            if (last == null || log.optString("baoYangTime").compareTo(last.optString("baoYangTime")) >= 0) {
                last = log;
            }
        }
        return last;
    }

    private static JSONObject record(Backend b, Backend.Call c) throws Exception {
        JSONObject record = b.store.find("baoyangRecords", "userCarBaoYangRecordId",
                c.longParam("userCarBaoYangRecordId"));
        if (record == null || record.optLong("userId") != c.longParam("userId")) {
            throw new Backend.Refused("该记录不存在");
        }
        return record;
    }

    /** A record as the timeline lists it: {baoYangRecord, bbsTypeVos[{bbsType, share}]}. */
    private static JSONObject recordVo(Backend b, JSONObject record) throws Exception {
        JSONObject shown = new JSONObject(record.toString());
        JSONArray shared = shown.getJSONArray("sharedTypes");
        shown.remove("sharedTypes");
        JSONArray types = new JSONArray();
        for (JSONObject type : b.seedList("careShareTypes")) {
            boolean done = false;
            for (int i = 0; i < shared.length(); i++) {
                done |= shared.getLong(i) == type.optLong("bbsTypeId");
            }
            JSONObject vo = new JSONObject();
            vo.put("bbsType", type);
            vo.put("share", done);
            types.put(vo);
        }
        JSONObject vo = new JSONObject();
        vo.put("userCarBaoYangRecordId", record.optLong("userCarBaoYangRecordId"));
        vo.put("baoYangRecord", shown);
        vo.put("bbsTypeVos", types);
        return vo;
    }

    private static JSONArray urls(JSONArray images) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; images != null && i < images.length(); i++) {
            String url = images.getJSONObject(i).optString("url");
            if (url.length() > 0 && !hasUrl(out, url)) {
                out.put(new JSONObject().put("url", url));
            }
        }
        return out;
    }

    private static boolean hasUrl(JSONArray images, String url) throws Exception {
        for (int i = 0; i < images.length(); i++) {
            if (url.equals(images.getJSONObject(i).optString("url"))) {
                return true;
            }
        }
        return false;
    }

    // ---- the mileage log that /mileage/save/3.1 fills ----

    private static void mileageLog(final Backend b) {
        b.on("/mileageLog/list", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            List<JSONObject> logs = logsByTime(b, userId);
            List<JSONObject> groups = new ArrayList<JSONObject>();
            JSONObject group = null;
            int pre = 0;
            for (int i = 0; i < logs.size(); i++) {
                JSONObject log = logs.get(i);
                int metre = log.optInt("metre");
                String code = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(log.optLong("createTime")));
                if (group == null || !code.startsWith(group.optString("month"))) {
                    group = new JSONObject();
                    group.put("month", code.substring(0, 6));
                    group.put("mileageCount", 0);
                    group.put("mileageLogs", new JSONArray());
                    groups.add(group);
                }
                int before = i == 0 ? metre : pre;
                JSONObject shown = new JSONObject();
                shown.put("userCarMileageLogId", log.optLong("mileageLogId"));
                shown.put("mileage", metre);
                shown.put("preMileage", before);
                shown.put("timeCode", code);
                group.put("mileageCount", group.optInt("mileageCount") + metre - before);
                group.getJSONArray("mileageLogs").put(shown);
                pre = metre;
            }
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject g : groups) {
                JSONObject count = monthCount(b, userId, g.optString("month"));
                JSONObject head = new JSONObject();
                head.put("userCarMileageCountId", count.optLong("userCarMileageCountId"));
                head.put("mileageCount", g.optInt("mileageCount"));
                JSONArray newestFirst = new JSONArray();
                JSONArray inMonth = g.getJSONArray("mileageLogs");
                for (int i = inMonth.length() - 1; i >= 0; i--) {
                    newestFirst.put(inMonth.get(i));
                }
                JSONObject row = new JSONObject();
                row.put("userCarMileageCountId", count.optLong("userCarMileageCountId"));
                row.put("userCarMileageCount", head);
                row.put("mileageLogs", newestFirst);
                rows.add(row);
            }
            int limit = (int) c.longParam("limit");
            return Store.page(rows, "userCarMileageCountId", cursor(c), limit <= 0 ? 5 : limit, new JSONObject(),
                    "userCarMileageCounts");
        });
        b.on("/mileageLog/remove/3.1", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            List<JSONObject> logs = logsByTime(b, userId);
            long logId = c.longParam("userCarMileageLogId");
            int index = -1;
            for (int i = 0; i < logs.size(); i++) {
                if (logs.get(i).optLong("mileageLogId") == logId) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new Backend.Refused("该里程记录不存在");
            }
            JSONObject removed = logs.remove(index);
            b.store.remove("mileageLogs", "mileageLogId", logId);
            JSONObject car = HomeRoutes.car(b, userId);
            if (car != null && index == logs.size()) {
                // the latest reading was removed: the car goes back to the reading before it
                int back = logs.isEmpty() ? removed.optInt("metre") : logs.get(logs.size() - 1).optInt("metre");
                car.put("mileage", back);
                car.put("upperMileage", logs.size() < 2 ? back : logs.get(logs.size() - 2).optInt("metre"));
            }
            return null;
        });
    }

    private static List<JSONObject> logsByTime(Backend b, String userId) {
        List<JSONObject> logs = b.store.where("mileageLogs", "userId", userId);
        Collections.sort(logs, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int byTime = Long.compare(x.optLong("createTime"), y.optLong("createTime"));
                return byTime != 0 ? byTime : Long.compare(x.optLong("mileageLogId"), y.optLong("mileageLogId"));
            }
        });
        return logs;
    }

    /** The id of a user's month in the mileage statistics; months are met oldest first, so newer ones get higher ids. */
    private static JSONObject monthCount(Backend b, String userId, String month) throws Exception {
        for (JSONObject row : b.store.where("mileageCounts", "userId", userId)) {
            if (month.equals(row.optString("month"))) {
                return row;
            }
        }
        JSONObject row = new JSONObject();
        row.put("userId", Long.parseLong(userId));
        row.put("month", month);
        return b.store.insert("mileageCounts", "userCarMileageCountId", row);
    }

    // ---- fuel consumption ----

    private static void oil(final Backend b) {
        b.on("/oilConsumption/oilType", c -> b.seed.getJSONArray("careOilTypes"));
        b.on("/oilConsumption/add", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONObject row = new JSONObject();
            row.put("userId", user.optLong("userId"));
            row.put("createTimestamp", now());
            fillOil(b, row, c);
            return b.store.insert("oilConsumptions", "oilConsumptionId", row);
        });
        b.on("/oilConsumption/update", c -> {
            JSONObject row = oilRow(b, c);
            fillOil(b, row, c);
            return row;
        });
        b.on("/oilConsumption/del", c -> {
            JSONObject row = oilRow(b, c);
            b.store.remove("oilConsumptions", "oilConsumptionId", row.optLong("oilConsumptionId"));
            return null;
        });
        b.on("/oilConsumption/list", c -> {
            String userId = UserRoutes.user(b, c.param("userId")).optString("userId");
            int size = (int) c.longParam("pageSize");
            return Store.page(b.store.where("oilConsumptions", "userId", userId), "oilConsumptionId", cursor(c),
                    size <= 0 ? 5 : size, new JSONObject(), "oilConsumptions");
        });
        b.on("/oilConsumption/homePage", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            return oilSummary(b, user.optString("userId"), c.param("startTime"), c.param("endTime"));
        });
    }

    private static JSONObject oilRow(Backend b, Backend.Call c) throws Exception {
        UserRoutes.user(b, c.param("userId"));
        JSONObject row = b.store.find("oilConsumptions", "oilConsumptionId", c.longParam("oilConsumptionId"));
        if (row == null || row.optLong("userId") != c.longParam("userId")) {
            throw new Backend.Refused("该加油记录不存在");
        }
        return row;
    }

    private static void fillOil(Backend b, JSONObject row, Backend.Call c) throws Exception {
        double mileage = number(c.param("mileage"));
        double meter = number(c.param("oilMeter"));
        if (mileage <= 0) {
            throw new Backend.Refused("请输入当前里程");
        }
        if (meter <= 0) {
            throw new Backend.Refused("请输入加油量");
        }
        if (seedRow(b, "careOilTypes", "oilConsumptionTypeId", c.longParam("oilType")) == null) {
            throw new Backend.Refused("请选择油品");
        }
        Date start = new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(c.param("startTime"));
        row.put("mileage", mileage);
        row.put("oilType", (int) c.longParam("oilType"));
        row.put("oilMeter", meter);
        row.put("price", number(c.param("price")));
        row.put("totalMoney", number(c.param("totalMoney")));
        row.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(start));
        row.put("fillOil", "true".equals(c.param("fillOil")));
        row.put("lampLight", "true".equals(c.param("lampLight")));
        row.put("forget", "true".equals(c.param("forget")));
    }

    /**
     * Consumption from the user's refuellings: each fill-up to full, after an earlier full one with nothing forgotten
     * between, gives litres since that fill / kilometres since it * 100. The points dated in [start, end] are listed
     * and averaged.
     */
    static JSONObject oilSummary(Backend b, String userId, String start, String end) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
        String from = start == null || start.length() == 0 ? "0000-00-00 00:00:00"
                : new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.CHINA).format(day.parse(start));
        String to = end == null || end.length() == 0 ? "9999-99-99 99:99:99"
                : new SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.CHINA).format(day.parse(end));
        List<JSONObject> fills = b.store.where("oilConsumptions", "userId", userId);
        Collections.sort(fills, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int byMileage = Double.compare(x.optDouble("mileage"), y.optDouble("mileage"));
                return byMileage != 0 ? byMileage : x.optString("startTime").compareTo(y.optString("startTime"));
            }
        });
        JSONArray points = new JSONArray();
        double litres = 0;
        double kilometres = 0;
        JSONObject lastFull = null;
        double sinceFull = 0;
        for (JSONObject fill : fills) {
            if (fill.optBoolean("forget")) {
                lastFull = null;
            }
            sinceFull += fill.optDouble("oilMeter");
            if (!fill.optBoolean("fillOil")) {
                continue;
            }
            double distance = lastFull == null ? 0 : fill.optDouble("mileage") - lastFull.optDouble("mileage");
            String when = fill.optString("startTime");
            if (distance > 0 && when.compareTo(from) >= 0 && when.compareTo(to) <= 0) {
                JSONObject point = new JSONObject();
                point.put("oilConsumptionId", fill.optLong("oilConsumptionId"));
                point.put("startTime", when);
                point.put("oilConsumptionNum", Math.round(sinceFull / distance * 10000) / 100.0);
                points.put(point);
                litres += sinceFull;
                kilometres += distance;
            }
            lastFull = fill;
            sinceFull = 0;
        }
        JSONObject data = new JSONObject();
        data.put("oilConsumptions", points);
        double standard = b.seed.optDouble("careOilStandard", 0);
        if (standard > 0) {
            data.put("oilConsumptionStandard", new JSONObject().put("value1", standard));
        }
        if (kilometres > 0) {
            double num = Math.round(litres / kilometres * 10000) / 100.0;
            data.put("oilConsumption", new JSONObject().put("oilConsumptionNum", num));
            for (JSONObject level : b.seedList("careOilLevels")) {
                if (standard > 0 && num <= standard * level.optDouble("maxRatio")) {
                    level.remove("maxRatio");
                    data.put("oilConsumptionSuggestion", level);
                    break;
                }
            }
        }
        JSONObject car = HomeRoutes.car(b, userId);
        if (car != null) {
            data.put("carBrandImage", car.optString("carBrandImage"));
            JSONObject name = new JSONObject();
            name.put("brandName", car.optString("brandName"));
            name.put("factoryName", car.optString("factoryName"));
            name.put("serieName", car.optString("serieName"));
            name.put("specsName", car.optString("specsName"));
            data.put("cartypeCodeNameVo", name);
        }
        return data;
    }

    // ---- traffic violations ----

    private static void violations(final Backend b) {
        b.on("/weizhang/citys", c -> {
            JSONObject answer = new JSONObject();
            answer.put("error_code", 0);
            answer.put("reason", "成功");
            answer.put("result", b.seed.getJSONArray("careWeizhangCitys"));
            c.plainBody = answer.toString();
            return null;
        });
        b.on("/weizhang/query", c -> {
            JSONObject answer = new JSONObject();
            String plate = c.param("hphm");
            if (plate == null || plate.trim().length() == 0) {
                answer.put("error_code", 1);
                answer.put("reason", "请输入车牌号");
            } else {
                JSONObject result = new JSONObject();
                result.put("city", c.param("city"));
                result.put("hphm", plate);
                result.put("lists", violationsOf(b, plate));
                answer.put("error_code", 0);
                answer.put("reason", "查询成功");
                answer.put("result", result);
            }
            c.plainBody = answer.toString();
            return null;
        });
        b.on("/getBreakRegulations", c -> {
            JSONObject query = new JSONObject(c.body.toString());
            query.put("userId", c.longParam("uId"));
            query.put("createTime", now());
            b.store.insert("breakLawQueries", "breakLawQueryId", query);
            JSONObject data = new JSONObject();
            data.put("lists", violationsOf(b, text(c, "abbr") + text(c, "vehicle")));
            return data;
        });
        b.on("/function/mobile/home/index.aspx", c -> {
            StringBuilder options = new StringBuilder();
            for (JSONObject province : b.seedList("careWeizhangCitys")) {
                JSONArray citys = province.getJSONArray("citys");
                for (int i = 0; i < citys.length(); i++) {
                    JSONObject city = citys.getJSONObject(i);
                    options.append("<option value=\"").append(esc(city.optString("city_code"))).append("\">")
                            .append(esc(province.optString("province") + " " + city.optString("city_name")))
                            .append("</option>");
                }
            }
            page(c, "违章查询", "<form action=\"Message.aspx\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"province\" value=\"\">"
                    + "<p>城市 <select name=\"city\">" + options + "</select></p>"
                    + "<p>车牌 <input name=\"abbr\" size=\"2\" value=\"京\"> <input name=\"vehicle\" id=\"vehicle\"></p>"
                    + "<p>发动机号 <input name=\"ein\"></p>"
                    + "<p>车架号 <input name=\"vin\"></p>"
                    + "<p>购车年份 <input name=\"carbuyyear\"></p>"
                    + "<p>保险到期月份 <input name=\"insmonthdue\"></p>"
                    + "<p>手机 <input name=\"phone\" id=\"phone\"></p>"
                    + "<p><label><input type=\"checkbox\" id=\"accept\" name=\"accept\" checked>短信通知</label></p>"
                    + "<p><input type=\"submit\" id=\"btn_submit\" value=\"查询\"></p></form>");
            return null;
        });
        b.on("/function/mobile/home/Message.aspx", c -> {
            String plate = text(c, "abbr") + text(c, "vehicle");
            JSONArray lists = violationsOf(b, plate);
            StringBuilder html = new StringBuilder("<p>" + esc(plate) + " 共" + lists.length() + "条违章</p>");
            for (int i = 0; i < lists.length(); i++) {
                JSONObject v = lists.getJSONObject(i);
                html.append("<div class=\"item\"><p>").append(esc(v.optString("date"))).append(" ")
                        .append(esc(v.optString("area"))).append("</p><p>").append(esc(v.optString("act")))
                        .append("</p><p>罚款").append(esc(v.optString("money"))).append("元 扣")
                        .append(esc(v.optString("fen"))).append("分</p></div>");
            }
            page(c, "查询结果", html.toString());
            return null;
        });
    }

    private static JSONArray violationsOf(Backend b, String plate) {
        JSONArray lists = new JSONArray();
        String wanted = plate == null ? "" : plate.trim().toUpperCase(Locale.CHINA);
        for (JSONObject v : b.seedList("careViolations")) {
            if (v.optString("hphm").toUpperCase(Locale.CHINA).equals(wanted)) {
                v.remove("hphm");
                lists.put(v);
            }
        }
        return lists;
    }

    // ---- WAP pages ----

    private static void wap(final Backend b) {
        b.on("/wap/zhishiku", c -> {
            JSONObject symptom = symptomOf(b, c);
            page(c, symptom.optString("title"), "<h3>" + esc(symptom.optString("title")) + "</h3>"
                    + symptom.optString("content") + "<h4>专家建议</h4>" + symptom.optString("content1"));
            return null;
        });
        b.on("/wap/zhishiku/comment", c -> {
            JSONObject symptom = symptomOf(b, c);
            List<JSONObject> replies = b.store.where("symptomReplies", "zhishiku02Id", symptom.optLong("zhishiku02Id"));
            StringBuilder html = new StringBuilder();
            for (int i = replies.size() - 1; i >= 0; i--) {
                JSONObject reply = replies.get(i);
                JSONObject user = b.store.find("users", "userId", reply.optLong("userId"));
                html.append("<div class=\"item\"><p><b>").append(esc(user == null ? "车友" : user.optString("userName")))
                        .append("</b> ").append(esc(reply.optString("createTime"))).append("</p><p>")
                        .append(esc(reply.optString("content"))).append("</p></div>");
            }
            if (replies.isEmpty()) {
                html.append("<p>暂无评论，快来发表第一条评论吧</p>");
            }
            page(c, "车友评论", html.toString());
            return null;
        });
        b.on("/wap/commonQuestion", c -> {
            page(c, "常见问题", questions(b, "careCommonQuestions"));
            return null;
        });
        b.on("/wap/urgentQuestion", c -> {
            page(c, "紧急求助", questions(b, "careUrgentQuestions"));
            return null;
        });
        b.on("/wap/oilConsumption/detail", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            JSONObject data = oilSummary(b, user.optString("userId"), c.param("startTime"), c.param("endTime"));
            DecimalFormat df = new DecimalFormat("#.##");
            StringBuilder html = new StringBuilder("<h3>" + esc(user.optString("userName")) + "的油耗</h3>");
            html.append("<p>").append(esc(c.param("startTime") == null ? "" : c.param("startTime"))).append(" 至 ")
                    .append(esc(c.param("endTime") == null ? "" : c.param("endTime"))).append("</p>");
            JSONObject num = data.optJSONObject("oilConsumption");
            html.append("<p>平均油耗：").append(num == null ? "— —"
                    : df.format(num.optDouble("oilConsumptionNum")) + "升/每百公里").append("</p>");
            JSONObject standard = data.optJSONObject("oilConsumptionStandard");
            if (standard != null) {
                html.append("<p>同车型平均：").append(df.format(standard.optDouble("value1"))).append("升/每百公里</p>");
            }
            JSONObject level = data.optJSONObject("oilConsumptionSuggestion");
            if (level != null) {
                html.append("<p style=\"color:#").append(esc(level.optString("color"))).append("\">")
                        .append(esc(level.optString("levelText"))).append("</p>").append(level.optString("description"));
            }
            JSONArray points = data.getJSONArray("oilConsumptions");
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                html.append("<p>").append(esc(p.optString("startTime").substring(0, 10))).append("  ")
                        .append(df.format(p.optDouble("oilConsumptionNum"))).append("升/百公里</p>");
            }
            page(c, "油耗详情", html.toString());
            return null;
        });
        b.onPrefix("/wap/news/", c -> {
            String id = c.rest.replace(".html", "");
            for (JSONObject news : b.seedList("news")) {
                if (String.valueOf(news.optLong("broadcastMsgId")).equals(id)) {
                    String body = "";
                    for (JSONObject row : b.seedList("newsBodies")) {
                        if (String.valueOf(row.optLong("broadcastMsgId")).equals(id)) {
                            body = row.optString("content");
                        }
                    }
                    page(c, news.optString("coverTitle"), "<h3>" + esc(news.optString("coverTitle")) + "</h3><p>"
                            + esc(news.optString("createTime")) + "</p>" + body);
                    return null;
                }
            }
            throw new Backend.Refused("资讯不存在");
        });
    }

    /** The seeded symptom named by zhishiku02Id, or by the user's userZhishiku02Id. */
    private static JSONObject symptomOf(Backend b, Backend.Call c) throws Exception {
        long id = c.longParam("zhishiku02Id");
        if (id == 0) {
            JSONObject row = b.store.find("userSymptoms", "userZhishiku02Id", c.longParam("userZhishiku02Id"));
            id = row == null ? 0 : row.optLong("zhishiku02Id");
        }
        JSONObject symptom = seedRow(b, "careSymptoms", "zhishiku02Id", id);
        if (symptom == null) {
            throw new Backend.Refused("该条目不存在");
        }
        return symptom;
    }

    private static String questions(Backend b, String key) {
        StringBuilder html = new StringBuilder();
        for (JSONObject q : b.seedList(key)) {
            html.append("<div class=\"item\"><h4>").append(esc(q.optString("title"))).append("</h4><p>")
                    .append(esc(q.optString("answer"))).append("</p></div>");
        }
        return html.toString();
    }

    static void page(Backend.Call c, String title, String body) {
        c.plainType = "text/html;charset=utf-8";
        c.plainBody = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}"
                + ".item{border-bottom:1px solid #ddd;padding:6px 0}img{max-width:100%}</style></head><body>"
                + body + "</body></html>";
    }

    // ---- small helpers ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject seedRow(Backend b, String key, String idKey, long id) {
        for (JSONObject row : b.seedList(key)) {
            if (row.optLong(idKey) == id) {
                return row;
            }
        }
        return null;
    }

    /** The app's page cursor from a JSON body's "page", or from the query (direction, maxId, minId). */
    private static JSONObject cursor(Backend.Call c) throws Exception {
        JSONObject page = c.body.optJSONObject("page");
        if (page == null) {
            page = new JSONObject();
            page.put("direction", c.longParam("direction"));
            page.put("maxId", c.longParam("maxId"));
            page.put("minId", c.longParam("minId"));
        }
        if (page.optLong("minId") > 0) {
            // a list that always sends direction 1 (the fuel history) still pages on by the minId it was given back
            page.put("direction", 2);
        }
        return page;
    }

    /** The maintenance window [min, max) of a mileage, as HomeRoutes gives it. */
    private static int[] window(Backend b, int mileage) {
        int step = b.seed.optInt("maintenanceStep", 5000);
        return new int[] {mileage / step * step, mileage / step * step + step};
    }

    private static String text(Backend.Call c, String key) {
        return c.param(key) == null ? "" : c.param(key).trim();
    }

    private static double number(String s) {
        try {
            return s == null || s.trim().length() == 0 ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }
}
