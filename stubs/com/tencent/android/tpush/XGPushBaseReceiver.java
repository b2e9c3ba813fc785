// Stand-in for the Tencent XG push SDK: the receiver the app extends. It turns the two push
// broadcasts below into the callbacks; nothing sends them but a test (or adb).
//   ACTION_PUSH_MESSAGE, extras EXTRA_CONTENT, EXTRA_CUSTOM_CONTENT -> onTextMessage
//   ACTION_FEEDBACK, extra EXTRA_FEEDBACK_TYPE:
//     TYPE_CLICKED (extras EXTRA_ACTION_TYPE, EXTRA_CUSTOM_CONTENT) -> onNotifactionClickedResult
//     TYPE_SHOWED -> onNotifactionShowedResult, TYPE_REGISTER / TYPE_UNREGISTER (extra EXTRA_ERROR_CODE)
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_ERROR_CODE = "error_code";

    public static final int TYPE_CLICKED = 1;
    public static final int TYPE_SHOWED = 2;
    public static final int TYPE_REGISTER = 3;
    public static final int TYPE_UNREGISTER = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        } else if (ACTION_FEEDBACK.equals(action)) {
            int errCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
            case TYPE_CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(
                        intent.getLongExtra(EXTRA_ACTION_TYPE, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE),
                        intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
                break;
            case TYPE_SHOWED:
                // The showed and register results are built empty here, while the XG SDK fills
                // them with the shown notification's details and the device token.
                onNotifactionShowedResult(context, new XGPushShowedResult());
                break;
            case TYPE_REGISTER:
                onRegisterResult(context, errCode, new XGPushRegisterResult());
                break;
            case TYPE_UNREGISTER:
                onUnregisterResult(context, errCode);
                break;
            default:
                break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errCode);

    /**
     * onReceive never calls the two tag callbacks, so they run only when called directly; the XG
     * SDK calls them with the outcome of its tag operations.
     */
    public abstract void onSetTagResult(Context context, int errCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
