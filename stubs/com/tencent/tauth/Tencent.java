// Stand-in for the Tencent QQ open SDK: a local QQ login. login() grants at once an identity
// made from the app id (no QQ client, no network) and reports it on the main thread.
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    /** Seconds a granted token lasts (90 days, like a QQ grant). */
    static final long EXPIRES_IN = 7776000L;

    /** Set by tests: login() then reports that the user cancelled the QQ authorization. */
    public static boolean cancelLogin;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Unlike the QQ SDK, which sends the user to the QQ client or a web page, this grants at once
     * with no user step.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            String appId = token.getAppId();
            response.put("ret", 0);
            response.put("openid", "OPENID" + appId);
            response.put("access_token", "TOKEN" + appId);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final boolean cancel = cancelLogin;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                token.setOpenId(response.optString("openid"));
                token.setAccessToken(response.optString("access_token"), String.valueOf(EXPIRES_IN));
                if (listener != null) {
                    listener.onComplete(response);
                }
            }
        });
        return 0;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }
}
