// Stand-in for the Umeng social SDK: a share image given as a resource id or a URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, String url) {
    }
}
