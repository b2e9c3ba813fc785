// Stand-in for the Umeng social SDK: the fields common to the per-platform share contents.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

    public void setShareContent(String shareContent) {
    }

    public void setTitle(String title) {
    }

    public void setTargetUrl(String targetUrl) {
    }

    public void setShareImage(UMImage image) {
    }

    public void setShareMedia(UMImage image) {
    }
}
