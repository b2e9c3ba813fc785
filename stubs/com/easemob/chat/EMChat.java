// Stand-in for the Easemob chat SDK: the SDK entry point; starting it restores the account last logged in.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static EMChat instance;

    public static synchronized EMChat getInstance() {
        if (instance == null) {
            instance = new EMChat();
        }
        return instance;
    }

    public void init(Context context) {
        EMChatManager.getInstance().restore(context.getApplicationContext());
    }
}
