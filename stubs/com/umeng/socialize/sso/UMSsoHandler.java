// Stand-in for the Umeng social SDK: a platform handler; none starts a real SSO login.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    private String targetUrl;
    private boolean shareAfterAuthorize;

    public void addToSocialSDK() {
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareAfterAuthorize(boolean shareAfterAuthorize) {
        this.shareAfterAuthorize = shareAfterAuthorize;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
