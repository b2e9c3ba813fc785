// Stand-in for the Umeng social SDK: a platform handler; none starts a real SSO login.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

    public void addToSocialSDK() {
    }

    public void setTargetUrl(String targetUrl) {
    }

    public void setShareAfterAuthorize(boolean shareAfterAuthorize) {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
