/*
 * Part of the stand-in backend (see Backend): version check and apk download, home statistics, mileage,
 * weather and plate limits, the home picture, news list, self info, the user's car, coins history, notices, fans
 * and follows.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void install(final Backend b) {
        final String apkPath = b.seed.optJSONObject("version").optString("downloadUrl");
        b.on("/version/check", c -> {
            JSONObject version = new JSONObject(b.seed.getJSONObject("version").toString());
            // the app downloads from this address as it is, so it names this server
            version.put("downloadUrl", b.url() + apkPath);
            return version;
        });
        b.on(apkPath, c -> {
            c.plainType = "application/vnd.android.package-archive";
            c.plainBody = b.seed.optString("apkBody");
            return null;
        });
        b.on("/statistics/homePage", c -> home(b, c.param("userId")));
        b.on("/statistics/getNumber/3.1", c -> {
            JSONObject home = home(b, c.param("userId"));
            int step = b.seed.optInt("maintenanceStep", 5000);
            int mileage = home.optInt("mileage");
            JSONObject data = new JSONObject();
            // today's fault / symptom tip is the one for the car's mileage (see CareRoutes), read once fetched
            JSONObject car = car(b, c.param("userId"));
            JSONObject fault = tip(b, car, "careFaults");
            JSONObject symptom = tip(b, car, "careSymptoms");
            data.put("faultToday", fault == null ? 0 : 1);
            data.put("symptomToday", symptom == null ? 0 : 1);
            data.put("userCarMileage", mileage);
            data.put("userCarMileageMin", home.optInt("minMileage"));
            data.put("userCarMileageMax", home.optInt("maxMileage"));
            data.put("upperMileage", home.optInt("upperMileage"));
            data.put("userCarMileageTime", home.optInt("mileageTime"));
            data.put("userCar", home.optBoolean("userCar"));
            // maintenance is due within the last 500 km of a step; mileage is due while none is entered
            data.put("baoyangOper", home.optBoolean("userCar") && mileage > 0
                    && mileage % step >= step - b.seed.optInt("maintenanceWarn", 500));
            data.put("mileageOper", home.optBoolean("userCar") && mileage == 0);
            data.put("messageOper", home.optBoolean("message"));
            data.put("faultRead", fault == null || read(b, car, "userFaults", "zhishiku01Id", fault));
            data.put("symptomRead", symptom == null || read(b, car, "userSymptoms", "zhishiku02Id", symptom));
            return data;
        });
        b.on("/mileage/save/3.1", c -> {
            JSONObject car = car(b, c.param("userId"));
            if (car == null) {
                throw new Backend.Refused("请先选择车型");
            }
            int metre = (int) c.longParam("metre");
            // the readings above the new one are cleared, as the app's prompt says; the highest kept is the last one
            int upper = 0;
            for (JSONObject old : b.store.where("mileageLogs", "userId", car.optLong("userId"))) {
                if (old.optInt("metre") > metre) {
                    b.store.remove("mileageLogs", "mileageLogId", old.optLong("mileageLogId"));
                } else {
                    upper = Math.max(upper, old.optInt("metre"));
                }
            }
            car.put("upperMileage", upper);
            car.put("mileage", metre);
            JSONObject log = new JSONObject();
            log.put("userId", car.optLong("userId"));
            log.put("metre", car.optInt("mileage"));
            log.put("createTime", System.currentTimeMillis());
            b.store.insert("mileageLogs", "mileageLogId", log);
            return null;
        });
        b.on("/carlimit/city", c -> {
            String city = c.param("cityName");
            for (JSONObject row : b.seedList("cities")) {
                if (row.optString("cityName").equals(city)) {
                    return row;
                }
            }
            throw new Backend.Refused("暂无该城市的数据");
        });
        final String picture = b.seed.optJSONObject("background").optString("image");
        b.on("/background/detail", c -> {
            JSONObject background = new JSONObject(b.seed.getJSONObject("background").toString());
            // the app loads the picture from this address as it is, so it names this server
            background.put("image", here(b, picture));
            return background;
        });
        // the picture itself, a file beside the seed; the app adds a crop suffix ("!crop640x596")
        b.onPrefix(picture, c -> {
            UploadRoutes.answerBytes(c, Files.readAllBytes(Paths.get("stubs/backend", picture)), "image/png");
            return null;
        });
        b.on("/broadcastMsg/list", c -> newsPage(b, c, c.longParam("pageSize") > 0 ? (int) c.longParam("pageSize") : 5));
        b.on("/broadcastMsg/historyList", c -> newsPage(b, c, (int) c.longParam("pageSize")));
        b.on("/user/darenList", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : b.seedList("experts")) {
                list.put(row);
            }
            return list;
        });
        b.on("/statistics/selfInfo", c -> {
            JSONObject user = UserRoutes.user(b, c.param("userId"));
            long id = user.optLong("userId");
            JSONObject data = new JSONObject();
            data.put("sorce", user.optInt("score"));
            data.put("fansNum", b.store.where("follows", "toUserId", id).size());
            data.put("attentionNum", b.store.where("follows", "fromUserId", id).size());
            data.put("recordNum", b.store.where("records", "userId", id).size());
            data.put("broadcastMsgNum", b.store.where("collects", "userId", id).size());
            data.put("userCover", user.optString("userCover"));
            data.put("message", BbsRoutes.anyUnread(b, String.valueOf(id)));
            JSONObject detail = carDetail(b, id);
            if (detail != null) {
                data.put("userCarDetailVo", detail);
            }
            return data;
        });
        b.onPrefix("/userCar/", c -> {
            // GET /userCar/{userId}
            UserRoutes.user(b, c.rest);
            JSONObject data = new JSONObject();
            JSONObject car = car(b, c.rest);
            if (car != null) {
                int step = b.seed.optInt("maintenanceStep", 5000);
                int mileage = car.optInt("mileage");
                data.put("userCar", car);
                data.put("brandName", car.optString("brandName"));
                data.put("factoryName", car.optString("factoryName"));
                data.put("serieName", car.optString("serieName"));
                data.put("specsName", car.optString("specsName"));
                data.put("mileage", mileage);
                data.put("mileageMin", mileage / step * step);
                data.put("mileageMax", mileage / step * step + step);
            }
            return data;
        });
        b.on("/userCar/save", c -> {
            UserRoutes.user(b, c.param("userId"));
            JSONObject car = ensureCar(b, c.param("userId"));
            String[] keys = {"carNum", "frameNum", "engineNum", "cityId"};
            for (String key : keys) {
                if (c.param(key) != null) {
                    car.put(key, c.param(key));
                }
            }
            return null;
        });
        b.on("/userCar/updateCarType", c -> {
            UserRoutes.user(b, c.param("userId"));
            if (c.longParam("brandId") == 0 || c.longParam("seriesId") == 0 || c.longParam("specsId") == 0) {
                throw new Backend.Refused("请选择车型");
            }
            JSONObject car = ensureCar(b, c.param("userId"));
            car.put("brandId", c.longParam("brandId"));
            car.put("seriesId", c.longParam("seriesId"));
            car.put("specsId", c.longParam("specsId"));
            // names are kept only when the app sends them; the server looks nothing up
            String[] names = {"brandName", "factoryName", "serieName", "specsName", "carBrandImage"};
            for (String key : names) {
                car.put(key, c.param(key) == null ? "" : c.param(key));
            }
            return null;
        });
        b.on("/userCar/updateUserCarOther", c -> {
            UserRoutes.user(b, c.param("userId"));
            JSONArray images = c.body.optJSONArray("images");
            if (images == null || images.length() == 0) {
                throw new Backend.Refused("请选择图片");
            }
            ensureCar(b, c.param("userId")).put("images", images);
            return null;
        });
        b.on("/gold/list", c -> {
            JSONObject user = UserRoutes.sessionUser(b, c);
            return Store.page(b.store.where("golds", "userId", user.optLong("userId")), "goldId",
                    c.body.optJSONObject("page"), (int) c.longParam("limit"), new JSONObject(), "list");
        });
        b.on("/notice/list", c -> Store.page(b.seedList("notices"), "noticeId", c.body.optJSONObject("page"),
                (int) c.longParam("limit"), new JSONObject(), "list"));
        b.on("/fans/fansList", c -> {
            long me = UserRoutes.user(b, c.param("fromUserId")).optLong("userId");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject follow : b.store.where("follows", "toUserId", me)) {
                rows.add(fan(b, follow, follow.optLong("fromUserId"), followRow(b, me, follow.optLong("fromUserId")) != null, false));
            }
            return Store.page(rows, "fansId", c.body.optJSONObject("page"), (int) c.longParam("limit"),
                    new JSONObject(), "fansUserVos");
        });
        b.on("/fans/attentionList", c -> {
            long me = UserRoutes.user(b, c.param("fromUserId")).optLong("userId");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject follow : b.store.where("follows", "fromUserId", me)) {
                rows.add(fan(b, follow, follow.optLong("toUserId"), followRow(b, follow.optLong("toUserId"), me) != null, true));
            }
            return Store.page(rows, "fansId", c.body.optJSONObject("page"), (int) c.longParam("limit"),
                    new JSONObject(), "fansUserVos");
        });
        b.on("/fans/attention", c -> {
            long from = UserRoutes.user(b, c.param("fromUserId")).optLong("userId");
            long to = UserRoutes.user(b, c.param("toUserId")).optLong("userId");
            if (from == to) {
                throw new Backend.Refused("不能关注自己");
            }
            if (followRow(b, from, to) != null) {
                throw new Backend.Refused("已经关注过了");
            }
            JSONObject follow = new JSONObject();
            follow.put("fromUserId", from);
            follow.put("toUserId", to);
            follow.put("createTime", UserRoutes.now());
            b.store.insert("follows", "fansId", follow);
            return null;
        });
        b.on("/fans/defriending", c -> {
            JSONObject follow = followRow(b, c.longParam("fromUserId"), c.longParam("toUserId"));
            if (follow == null) {
                throw new Backend.Refused("还没有关注");
            }
            b.store.remove("follows", "fansId", follow.optLong("fansId"));
            return null;
        });
        b.on("/fans/otherPage", c -> {
            JSONObject user = UserRoutes.user(b, c.param("toUserId"));
            long id = user.optLong("userId");
            JSONObject data = new JSONObject();
            data.put("userName", user.optString("userName"));
            data.put("gender", String.valueOf(user.optInt("gender")));
            data.put("headImage", user.optString("headImage"));
            data.put("userCover", user.optString("userCover"));
            JSONObject follow = followRow(b, c.longParam("fromUserId"), id);
            data.put("attention", follow != null);
            data.put("fansId", follow == null ? 0 : follow.optLong("fansId"));
            List<JSONObject> topics = b.store.where("bbsTopics", "userId", id);
            List<JSONObject> records = b.store.where("records", "userId", id);
            data.put("bbsTopicNum", topics.size());
            data.put("recordNum", records.size());
            JSONObject topic = UserRoutes.latest(b, "bbsTopics", "topicId", id);
            if (topic != null) {
                data.put("bbsTopic", topic);
            }
            JSONObject record = UserRoutes.latest(b, "records", "recordId", id);
            if (record != null) {
                data.put("record", record);
            }
            JSONObject sta = new JSONObject();
            sta.put("fansNum", b.store.where("follows", "toUserId", id).size());
            sta.put("attentionNum", b.store.where("follows", "fromUserId", id).size());
            JSONObject car = car(b, String.valueOf(id));
            sta.put("carBrandImage", car == null ? "" : car.optString("carBrandImage"));
            JSONObject detail = carDetail(b, id);
            if (detail != null) {
                sta.put("userCarDetailVo", detail);
            }
            data.put("myStaResVo", sta);
            return data;
        });
    }

    /** One row of the fans lists: the other user's name and head, and who follows whom. */
    private static JSONObject fan(Backend b, JSONObject follow, long other, boolean each, boolean attention)
            throws Exception {
        JSONObject row = new JSONObject(follow.toString());
        JSONObject user = b.store.find("users", "userId", other);
        row.put("userNickname", user == null ? "" : user.optString("userName"));
        row.put("userHeadImage", user == null ? "" : user.optString("headImage"));
        row.put("each", each);
        row.put("attention", attention);
        return row;
    }

    private static JSONObject followRow(Backend b, long from, long to) {
        for (JSONObject follow : b.store.where("follows", "fromUserId", from)) {
            if (follow.optLong("toUserId") == to) {
                return follow;
            }
        }
        return null;
    }

    private static JSONObject carDetail(Backend b, long userId) throws Exception {
        JSONObject car = car(b, String.valueOf(userId));
        if (car == null) {
            return null;
        }
        JSONObject detail = new JSONObject();
        detail.put("userCar", car);
        detail.put("brandName", car.optString("brandName"));
        detail.put("factoryName", car.optString("factoryName"));
        detail.put("serieName", car.optString("serieName"));
        detail.put("specsName", car.optString("specsName"));
        detail.put("carBrandImage", car.optString("carBrandImage"));
        return detail;
    }

    /** The user's car, made empty on first use. */
    static JSONObject ensureCar(Backend b, String userId) throws Exception {
        JSONObject car = car(b, userId);
        if (car == null) {
            car = new JSONObject();
            car.put("userId", Long.parseLong(userId.trim()));
            car.put("mileage", 0);
            car.put("upperMileage", 0);
            b.store.insert("userCars", "carId", car);
        }
        return car;
    }

    /** The seed tip whose mileage range holds the car's mileage, or null. */
    private static JSONObject tip(Backend b, JSONObject car, String seedKey) {
        if (car == null) {
            return null;
        }
        int mileage = car.optInt("mileage");
        JSONObject found = null;
        for (JSONObject row : b.seedList(seedKey)) {
            if (mileage >= row.optInt("minMileage") && mileage < row.optInt("maxMileage")) {
                found = row;
            }
        }
        return found;
    }

    /** Whether the user has fetched this tip already (CareRoutes keeps a row per fetched tip). */
    private static boolean read(Backend b, JSONObject car, String table, String idKey, JSONObject tip) {
        for (JSONObject row : b.store.where(table, "userId", car.optLong("userId"))) {
            if (row.optLong(idKey) == tip.optLong(idKey)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject car(Backend b, String userId) {
        return userId == null ? null : b.store.find("userCars", "userId", userId);
    }

    private static JSONObject home(Backend b, String userId) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject car = car(b, userId);
        int mileage = car == null ? 0 : car.optInt("mileage");
        int step = b.seed.optInt("maintenanceStep", 5000);
        data.put("userCar", car != null);
        data.put("mileage", mileage);
        data.put("upperMileage", car == null ? 0 : car.optInt("upperMileage"));
        data.put("minMileage", mileage / step * step);
        data.put("maxMileage", mileage / step * step + step);
        data.put("mileageTime", car == null ? 9999 : CareRoutes.daysToBaoyang(b, userId));
        data.put("carBrandImage", car == null ? "" : car.optString("carBrandImage"));
        // the app reads the picture addresses as strings
        JSONArray carImages = new JSONArray();
        JSONArray images = car == null ? null : car.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            carImages.put(images.getJSONObject(i).optString("url"));
        }
        data.put("carImages", carImages);
        data.put("message", !b.seedList("news").isEmpty());
        data.put("symptom", tip(b, car, "careSymptoms") != null);
        data.put("baoyangContent", car != null);
        return data;
    }

    private static JSONObject newsPage(Backend b, Backend.Call c, int limit) throws Exception {
        List<JSONObject> news = b.seedList("news");
        JSONObject cursor = new JSONObject();
        // the app always asks direction 1; a minId from the last page means "older than that"
        cursor.put("direction", c.longParam("minId") > 0 ? 2 : 1);
        cursor.put("maxId", c.longParam("maxId"));
        cursor.put("minId", c.longParam("minId"));
        JSONObject data = Store.page(news, "broadcastMsgId", cursor, limit, new JSONObject(), "broadcastMsgList");
        // the app opens the cover and content addresses as they are, so they name this server
        JSONArray list = data.getJSONArray("broadcastMsgList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject msg = list.getJSONObject(i);
            msg.put("coverUrl", here(b, msg.optString("coverUrl")));
            JSONArray contents = msg.optJSONArray("broadcastContentList");
            for (int j = 0; contents != null && j < contents.length(); j++) {
                JSONObject content = contents.getJSONObject(j);
                content.put("contextUrl", here(b, content.optString("contextUrl")));
            }
        }
        return data;
    }

    private static String here(Backend b, String path) {
        return path.startsWith("/") ? b.url() + path : path;
    }
}
