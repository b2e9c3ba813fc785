// Stand-in for the Umeng social SDK: holds the SSO handlers set on a service.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    public void setSsoHandler(UMSsoHandler handler) {
    }

    /** No stand-in handler starts an SSO activity, so no request code belongs to one. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
