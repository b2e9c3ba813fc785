// Stand-in for the Umeng social SDK: the share/OAuth service the app talks to.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

/**
 * Declares six methods only, far fewer than Umeng's own UMSocialService.
 */
public interface UMSocialService {

    SocializeConfig getConfig();

    void setShareContent(String content);

    void setShareMedia(UMediaObject media);

    void registerListener(SocializeListeners.SnsPostListener listener);

    void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener);

    void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener);
}
