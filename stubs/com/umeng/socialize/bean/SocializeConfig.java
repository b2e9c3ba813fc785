// Stand-in for the Umeng social SDK: holds the SSO handlers set on a service.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.add(handler);
    }

    /** No stand-in handler starts an SSO activity, so no request code belongs to one. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
