/*
 * Part of the stand-in backend (see Backend): accounts, SMS codes, login, logout, sessions, passwords, phone
 * binding, profile and coins.
 */
package backend;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserRoutes {

    /** The last SMS code the stand-in "sent" to each phone number, readable by tests. */
    public static final Map<String, String> sentCodes = new HashMap<String, String>();
    private static final Random random = new Random();
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([0-9a-z]+)");

    private UserRoutes() {
    }

    static void install(final Backend b) {
        // the seed's experts with an account log in as stored users: the expert's row plus the account's keys
        for (JSONObject account : b.seedList("expertAccounts")) {
            try {
                JSONObject user = HelpRoutes.person(b, account.optString("userId"));
                for (Iterator<String> keys = account.keys(); keys.hasNext();) {
                    String key = keys.next();
                    user.put(key, account.get(key));
                }
                b.store.insert("users", "userId", user);
            } catch (Exception e) {
                throw new IllegalStateException("seed expert account " + account, e);
            }
        }
        b.on("/register/applyVcode", c -> {
            applyRegisterCode(b, c.param("phoneNumber"));
            return null;
        });
        b.on("/register/checkRightVCode", c -> {
            checkCode(c.param("phoneNumber"), c.param("vcode"));
            return null;
        });
        b.on("/register/userRegister", c -> {
            JSONObject user = register(b, c.param("phoneNumber"), c.param("userName"), c.param("password"));
            // the app reads the user itself from data, plus type (new account) and score (coins given)
            JSONObject data = shown(user);
            data.put("type", true);
            data.put("score", user.optInt("score"));
            login(b, c, user);
            return data;
        });
        b.on("/login", c -> {
            int type = (int) c.longParam("loginType");
            JSONObject user;
            if (type == 3) {
                String phone = c.param("phone");
                user = phone == null || phone.length() == 0 ? null : b.store.find("users", "phone", phone);
                if (user == null || user.optString("passWord").length() == 0
                        || !user.optString("passWord").equals(c.param("password"))) {
                    throw new Backend.Refused("手机号或密码错误");
                }
            } else if (type == 1 || type == 2) {
                String openId = c.param("openId");
                if (openId == null || openId.length() == 0) {
                    throw new Backend.Refused("登录失败");
                }
                String key = type == 1 ? "qq" : "sina";
                user = b.store.find("users", key, openId);
                if (user == null) {
                    user = newUser(b, "", c.param("userName"), "");
                    user.put(key, openId);
                    user.put("headImage", c.param("headPic") == null ? "" : c.param("headPic"));
                }
            } else {
                throw new Backend.Refused("登录方式错误");
            }
            login(b, c, user);
            return loginData(b, user);
        });
        b.on("/user/logOut", c -> logout(b, c));
        b.on("/userLoginOut", c -> logout(b, c));
        b.on("/user/getVCodeForFindPassword", c -> findPasswordCode(b, c.param("phoneNumber")));
        b.on("/getFindPwdVerification", c -> findPasswordCode(b, c.param("phoneNumber")));
        b.on("/user/resetUserPwd", c -> resetPassword(b, c));
        b.on("/updateUserPwd", c -> resetPassword(b, c));
        b.on("/user/getVCodeForBindingPone", c -> {
            user(b, c.param("userId"));
            String phone = c.param("phoneNumber");
            if (phone == null || phone.length() == 0) {
                throw new Backend.Refused("请输入手机号");
            }
            if (b.store.find("users", "phone", phone) != null) {
                throw new Backend.Refused("该手机号已被绑定");
            }
            sendCode(phone);
            return null;
        });
        b.on("/user/bindCodeNumber", c -> {
            JSONObject user = user(b, c.param("userId"));
            String phone = c.param("phoneNumber");
            checkCode(phone, c.param("verificationCode"));
            // bindPhoneNumber names no phone: the checked one is kept until then
            user.put("bindingPhone", phone);
            return null;
        });
        b.on("/user/bindPhoneNumber", c -> {
            JSONObject user = user(b, c.param("userId"));
            String phone = user.optString("bindingPhone");
            if (phone.length() == 0) {
                throw new Backend.Refused("请先验证手机号");
            }
            checkCode(phone, c.param("verificationCode"));
            String password = c.param("password");
            if (password == null || password.length() == 0) {
                throw new Backend.Refused("密码不能为空");
            }
            if (!password.equals(c.param("confirmedPassword"))) {
                throw new Backend.Refused("两次输入的密码不一致");
            }
            if (b.store.find("users", "phone", phone) != null) {
                throw new Backend.Refused("该手机号已被绑定");
            }
            user.put("phone", phone);
            user.put("passWord", password);
            user.remove("bindingPhone");
            sentCodes.remove(phone);
            return null;
        });
        b.on("/user/updatePassword", c -> {
            JSONObject user = user(b, c.param("userId"));
            if (!user.optString("passWord").equals(c.param("oldPwd") == null ? "" : c.param("oldPwd"))) {
                throw new Backend.Refused("原密码错误");
            }
            String password = c.param("password");
            if (password == null || password.length() == 0) {
                throw new Backend.Refused("密码不能为空");
            }
            if (!password.equals(c.param("confirmedPassword"))) {
                throw new Backend.Refused("两次输入的密码不一致");
            }
            user.put("passWord", password);
            return null;
        });
        b.on("/user/update", c -> {
            JSONObject user = user(b, c.param("userId"));
            update(b, user, c.body);
            return shown(user);
        });
        b.on("/user/updateUserCover", c -> {
            JSONObject user = user(b, c.param("userId"));
            String cover = c.param("userCover");
            if (cover == null || cover.length() == 0) {
                throw new Backend.Refused("请选择封面");
            }
            user.put("userCover", cover);
            return null;
        });
        b.on("/user/verifyPassword", c -> {
            JSONObject user = user(b, c.param("userId"));
            if (!user.optString("passWord").equals(c.param("password"))) {
                throw new Backend.Refused("密码错误");
            }
            return null;
        });
        b.on("/user/updateScore", c -> {
            JSONObject user = user(b, c.param("userId"));
            String type = c.param("type") == null ? "" : c.param("type");
            if ("MileageAdd".equals(type)) {
                // the daily mileage coin: granted once a day after enough updates (see CareRoutes)
                JSONObject coin = new JSONObject();
                coin.put("score", CareRoutes.takeMileageCoin(b, user.optString("userId")));
                return coin;
            }
            JSONObject rules = b.seed.getJSONObject("scoreRules");
            JSONObject rule = rules.optJSONObject(type);
            if (rule == null) {
                rule = rules.getJSONObject("default");
            }
            int add = rule.optInt("score");
            addScore(b, user, add, rule.optString("content"));
            JSONObject data = new JSONObject();
            data.put("score", add);
            return data;
        });
        b.on("/user/getMyGold", c -> {
            JSONObject data = new JSONObject();
            data.put("score", user(b, c.param("userId")).optInt("score"));
            return data;
        });
        // the Weibo profile (CbbConfig.WEIBO_URL, which tests point at this server): plain JSON, not the envelope
        b.on("/2/users/show.json", c -> {
            String uid = c.param("uid");
            if (uid == null || uid.length() == 0 || c.param("access_token") == null) {
                // Unlike the Weibo users/show API, which checks the access_token, this accepts any
                // token that is present; for any non-empty uid it makes up a profile whose names
                // and avatar URL come from that uid alone.
                c.plainBody = "{\"error\":\"invalid uid or access_token\",\"error_code\":10006}";
                return null;
            }
            JSONObject profile = new JSONObject();
            profile.put("id", uid);
            profile.put("screen_name", "微博用户" + uid);
            profile.put("name", "微博用户" + uid);
            profile.put("avatar_hd", b.url() + "/upload/sina/avatar/" + uid + ".jpg");
            c.plainBody = profile.toString();
            return null;
        });
    }

    static void applyRegisterCode(Backend b, String phone) throws Backend.Refused {
        if (phone == null || phone.length() == 0) {
            throw new Backend.Refused("请输入手机号");
        }
        if (b.store.find("users", "phone", phone) != null) {
            throw new Backend.Refused("该手机号已注册");
        }
        sendCode(phone);
    }

    /** A new account by phone; the phone's code must have been sent before. */
    static JSONObject register(Backend b, String phone, String name, String password) throws Exception {
        if (phone == null || phone.length() == 0 || !sentCodes.containsKey(phone)) {
            throw new Backend.Refused("请先获取验证码");
        }
        if (b.store.find("users", "phone", phone) != null) {
            throw new Backend.Refused("该手机号已注册");
        }
        if (name == null || name.trim().length() == 0) {
            throw new Backend.Refused("昵称不能为空");
        }
        if (password == null || password.length() == 0) {
            throw new Backend.Refused("密码不能为空");
        }
        sentCodes.remove(phone);
        return newUser(b, phone, name, password);
    }

    private static Object logout(Backend b, Backend.Call c) {
        String session = session(c);
        if (session != null) {
            b.store.remove("sessions", "session", session);
        }
        return null;
    }

    private static JSONObject findPasswordCode(Backend b, String phone) throws Exception {
        JSONObject user = phone == null || phone.length() == 0 ? null : b.store.find("users", "phone", phone);
        if (user == null) {
            throw new Backend.Refused("该手机号未注册");
        }
        JSONObject data = new JSONObject();
        data.put("vCode", sendCode(user.optString("phone")));
        data.put("userId", user.optLong("userId"));
        return data;
    }

    private static Object resetPassword(Backend b, Backend.Call c) throws Exception {
        JSONObject user = user(b, c.param("userId"));
        checkCode(user.optString("phone"), c.param("vCode"));
        String password = c.param("newPwd");
        if (password == null || password.length() == 0) {
            throw new Backend.Refused("密码不能为空");
        }
        user.put("passWord", password);
        sentCodes.remove(user.optString("phone"));
        return null;
    }

    /** Copies the profile keys the app sends onto the stored user (not its id nor the bucket names). */
    static void update(Backend b, JSONObject user, JSONObject values) throws Exception {
        for (Iterator<String> keys = values.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.equals("userId") || key.startsWith("bucket") || key.equals("score")) {
                continue;
            }
            Object value = values.get(key);
            if (key.equals("userName") && String.valueOf(value).trim().length() == 0) {
                throw new Backend.Refused("昵称不能为空");
            }
            if ((key.equals("phone") || key.equals("bobooNum")) && String.valueOf(value).length() > 0) {
                JSONObject other = b.store.find("users", key, value);
                if (other != null && other.optLong("userId") != user.optLong("userId")) {
                    throw new Backend.Refused(key.equals("phone") ? "该手机号已被绑定" : "该包包号已被使用");
                }
            }
            user.put(key, value);
        }
    }

    static String sendCode(String phone) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        sentCodes.put(phone, code);
        return code;
    }

    static void checkCode(String phone, String code) throws Backend.Refused {
        if (phone == null || code == null || !code.equals(sentCodes.get(phone))) {
            throw new Backend.Refused("验证码错误");
        }
    }

    static JSONObject newUser(Backend b, String phone, String name, String password) throws Exception {
        JSONObject user = new JSONObject();
        long id = b.store.newId();
        user.put("userId", id);
        user.put("phone", phone);
        user.put("userName", name == null ? "" : name);
        user.put("passWord", password);
        user.put("headImage", "");
        user.put("gender", -1);
        user.put("userType", 0);
        user.put("score", 0);
        user.put("userCover", "");
        user.put("imUserName", "u" + id);
        user.put("imUserPassword", "p" + id);
        b.store.insert("users", "userId", user);
        JSONObject rule = b.seed.getJSONObject("scoreRules").getJSONObject("register");
        addScore(b, user, rule.optInt("score"), rule.optString("content"));
        return user;
    }

    /** Adds coins to the user and keeps one coins-history row for the change. */
    public static void addScore(Backend b, JSONObject user, int add, String content) throws Exception {
        user.put("score", user.optInt("score") + add);
        JSONObject row = new JSONObject();
        row.put("userId", user.optLong("userId"));
        row.put("gold", add);
        row.put("content", content);
        row.put("createTime", now());
        b.store.insert("golds", "goldId", row);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The stored user with this id, or a refusal. */
    public static JSONObject user(Backend b, String userId) throws Backend.Refused {
        JSONObject user = userId == null ? null : b.store.find("users", "userId", userId);
        if (user == null) {
            throw new Backend.Refused("用户不存在");
        }
        return user;
    }

    /** The user whose session cookie the call carries, or a refusal. */
    public static JSONObject sessionUser(Backend b, Backend.Call c) throws Backend.Refused {
        String session = session(c);
        JSONObject row = session == null ? null : b.store.find("sessions", "session", session);
        if (row == null) {
            throw new Backend.Refused("请先登录");
        }
        return user(b, row.optString("userId"));
    }

    private static String session(Backend.Call c) {
        Matcher m = SESSION.matcher(c.cookie == null ? "" : c.cookie);
        return m.find() ? m.group(1) : null;
    }

    /** The user as the app sees it: without the ids the server keeps to itself, the password only hashed. */
    static JSONObject shown(JSONObject user) throws Exception {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("bindingPhone");
        String password = user.optString("passWord");
        shown.put("passWord", password.length() == 0 ? "" : md5(password));
        return shown;
    }

    /** data of /login: the user, and the car and cover the user added through the gateway. */
    static JSONObject loginData(Backend b, JSONObject user) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user", shown(user));
        JSONObject car = latest(b, "cars", "carId", user.optLong("userId"));
        if (car != null) {
            data.put("car", car);
        }
        JSONObject cover = null;
        for (JSONObject article : b.store.where("articles", "userId", user.optLong("userId"))) {
            if (article.optBoolean("isCover") && (cover == null
                    || article.optLong("articaleId") > cover.optLong("articaleId"))) {
                cover = article;
            }
        }
        if (cover != null) {
            data.put("cover", cover);
        }
        return data;
    }

    static JSONObject latest(Backend b, String table, String idKey, long userId) {
        JSONObject found = null;
        for (JSONObject row : b.store.where(table, "userId", userId)) {
            if (found == null || row.optLong(idKey) > found.optLong(idKey)) {
                found = row;
            }
        }
        return found;
    }

    private static void login(Backend b, Backend.Call c, JSONObject user) throws Exception {
        String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "x" + user.optLong("userId");
        JSONObject row = new JSONObject();
        row.put("session", session);
        row.put("userId", user.optLong("userId"));
        b.store.insert("sessions", null, row);
        c.responseHeaders.put("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    private static String md5(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
