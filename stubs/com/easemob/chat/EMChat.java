// Stand-in for the Easemob chat SDK: the SDK entry point; there is nothing to start.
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
    }
}
