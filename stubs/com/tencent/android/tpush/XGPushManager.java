// Stand-in for the Tencent XG push SDK: registration always succeeds at once with a token made
// from the device/account; local notifications are kept in memory only.
package com.tencent.android.tpush;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class XGPushManager {

    private static final List<XGLocalMessage> localMessages = new ArrayList<XGLocalMessage>();
    private static long nextLocalId = 1;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        registerPush(context, "*", callback);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        if (callback != null) {
            // Runs inside this call; the XG SDK calls back after its server replies.
            callback.onSuccess("TOKEN" + account, 0);
        }
    }

    public static void unregisterPush(Context context) {
    }

    public static synchronized long addLocalNotification(Context context, XGLocalMessage msg) {
        localMessages.add(msg);
        return nextLocalId++;
    }

    public static synchronized void clearLocalNotifications(Context context) {
        localMessages.clear();
    }

    /** The local notifications added and not cleared yet. */
    public static synchronized List<XGLocalMessage> getLocalNotifications() {
        return new ArrayList<XGLocalMessage>(localMessages);
    }
}
