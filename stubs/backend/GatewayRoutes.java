/*
 * Part of the stand-in backend (see Backend): the old command gateway (CbbConfig.O_BaseUrl, path "/gateway").
 * A POST carries ?messageHead=<json>&parameter=<json> in the query (the parameter URL-encoded by some callers,
 * not by others) and an empty body; the answer is {"result":{"statusCode","errorDesp","data"},"errorDesp"}.
 * Register and codes share UserRoutes' users and sentCodes.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;

final class GatewayRoutes {

    private GatewayRoutes() {
    }

    static void install(final Backend b) {
        b.on("/gateway", c -> {
            JSONObject result = new JSONObject();
            String errorDesp = "";
            try {
                JSONObject head = json(c.query.get("messageHead"));
                JSONObject param = json(c.query.get("parameter"));
                Object data = command(b, head.optString("commandCode"), param);
                result.put("statusCode", 1);
                result.put("errorDesp", "");
                if (data != null) {
                    result.put("data", data);
                }
            } catch (Backend.Refused r) {
                errorDesp = r.getMessage();
                result.put("statusCode", 0);
                result.put("errorDesp", errorDesp);
            }
            JSONObject answer = new JSONObject();
            answer.put("result", result);
            // one reader (EditMyNumbersActivity) reads the message beside result
            answer.put("errorDesp", errorDesp);
            c.plainBody = answer.toString();
            return null;
        });
    }

    private static Object command(Backend b, String code, JSONObject param) throws Exception {
        if (code.equals("user_register_apply_vcode")) {
            UserRoutes.applyRegisterCode(b, param.optString("phoneNumber"));
            return null;
        } else if (code.equals("check_vcode")) {
            UserRoutes.checkCode(param.optString("phoneNumber"), param.optString("vcode"));
            return null;
        } else if (code.equals("user_register")) {
            JSONObject user = UserRoutes.register(b, param.optString("phoneNumber"), param.optString("userName"),
                    param.optString("password"));
            return UserRoutes.shown(user);
        } else if (code.equals("user_update_info")) {
            JSONObject user = UserRoutes.user(b, param.optString("userId"));
            UserRoutes.update(b, user, param);
            return UserRoutes.shown(user);
        } else if (code.equals("add_car")) {
            JSONObject car = param.optJSONObject("car");
            if (car == null) {
                throw new Backend.Refused("车辆信息不完整");
            }
            UserRoutes.user(b, car.optString("userId"));
            if (car.optString("carNum").trim().length() == 0) {
                throw new Backend.Refused("请填写车牌号");
            }
            car.remove("carId");
            b.store.insert("cars", "carId", car);
            JSONObject data = new JSONObject();
            data.put("car", car);
            return data;
        } else if (code.equals("submit_front_cover_info")) {
            UserRoutes.user(b, param.optString("userId"));
            String now = UserRoutes.now();
            JSONObject article = new JSONObject();
            article.put("userId", param.optLong("userId"));
            article.put("carId", param.optLong("carId"));
            article.put("title", param.optString("title"));
            article.put("content", param.optString("content"));
            article.put("carPhohos", param.optString("imageUrl"));
            article.put("address", param.optString("address"));
            article.put("geoHash", param.optString("geoHash"));
            article.put("createTime", now);
            article.put("updateTime", now);
            article.put("eventTime", now);
            article.put("articleType", 0);
            article.put("isCover", true);
            b.store.insert("articles", "articaleId", article);
            JSONObject data = new JSONObject();
            data.put("article", article);
            return data;
        } else if (code.equals("get_car_article_info")) {
            JSONObject user = UserRoutes.user(b, param.optString("userId"));
            JSONObject data = Store.page(b.store.where("articles", "userId", user.optLong("userId")), "articaleId",
                    param.optJSONObject("page"), 0, new JSONObject(), "list");
            JSONArray list = new JSONArray();
            JSONArray articles = data.getJSONArray("list");
            for (int i = 0; i < articles.length(); i++) {
                JSONObject item = new JSONObject();
                item.put("article", articles.getJSONObject(i));
                item.put("blike", false);
                list.put(item);
            }
            data.remove("list");
            data.put("articleList", list);
            data.put("user", UserRoutes.shown(user));
            return data;
        }
        throw new Backend.Refused("未知的命令 " + code);
    }

    /** A query value as JSON: as it came, or once more URL-decoded when it was encoded twice. */
    private static JSONObject json(String value) throws Backend.Refused {
        String text = value == null ? "" : value.trim();
        for (int i = 0; i < 2; i++) {
            if (text.startsWith("{")) {
                try {
                    return new JSONObject(text);
                } catch (Exception e) {
                    break;
                }
            }
            try {
                text = URLDecoder.decode(text, "UTF-8").trim();
            } catch (Exception e) {
                break;
            }
        }
        throw new Backend.Refused("参数错误");
    }
}
