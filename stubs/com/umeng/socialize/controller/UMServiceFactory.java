// Stand-in for the Umeng social SDK: hands out in-memory share services. Nothing is
// sent anywhere; every share and OAuth revoke reports success (200) on the main thread.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

public class UMServiceFactory {

    /** Result code the SDK reports for a successful share or revoke. */
    static final int CODE_OK = 200;

    /** A fresh service per call: the callers keep the one they got (field or CbbConfig). */
    public static UMSocialService getUMSocialService(String descriptor) {
        return new LocalService();
    }

    private static class LocalService implements UMSocialService {

        private final SocializeConfig config = new SocializeConfig();
        private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();

        @Override
        public SocializeConfig getConfig() {
            return config;
        }

        /**
         * The content and media are dropped, unlike the Umeng service, which keeps them as what
         * the next share sends.
         */
        @Override
        public void setShareContent(String content) {
        }

        @Override
        public void setShareMedia(UMediaObject media) {
        }

        @Override
        public void registerListener(SocializeListeners.SnsPostListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void postShare(Context context, final SHARE_MEDIA platform,
                final SocializeListeners.SnsPostListener listener) {
            final List<SocializeListeners.SnsPostListener> all = new ArrayList<SocializeListeners.SnsPostListener>(listeners);
            if (listener != null) {
                all.add(listener);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SocializeEntity entity = new SocializeEntity();
                    for (SocializeListeners.SnsPostListener l : all) {
                        l.onStart();
                    }
                    for (SocializeListeners.SnsPostListener l : all) {
                        l.onComplete(platform, CODE_OK, entity);
                    }
                }
            });
        }

        @Override
        public void deleteOauth(Context context, SHARE_MEDIA platform,
                final SocializeListeners.SocializeClientListener listener) {
            // With no listener nothing happens at all, whereas Umeng still revokes the platform's
            // authorization.
            if (listener == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                    listener.onComplete(CODE_OK, new SocializeEntity());
                }
            });
        }
    }
}
