// Stand-in for the Sina Weibo SDK: a local Weibo login. authorize() grants at once (no Weibo
// client, no network) an identity made from the app key and reports it on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    /** Seconds a granted token lasts (as a decimal string in the result). */
    static final long EXPIRES_IN = 157679999L;

    private final WeiboAuth auth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        this.auth = auth;
    }

    /**
     * Never cancels or fails, unlike the SDK.
     */
    public void authorize(final WeiboAuthListener listener) {
        String appKey = auth.getAppKey();
        final Bundle values = new Bundle();
        values.putString("uid", "UID" + appKey);
        values.putString("access_token", "TOKEN" + appKey);
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("_weibo_transaction", "TRANS" + appKey);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** Nothing is started for a result, so there is nothing to finish here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
