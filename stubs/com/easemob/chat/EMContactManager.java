// Stand-in for the Easemob chat SDK: the contact list (empty: the app's contacts come from its server).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {

    private static EMContactManager instance;

    public static synchronized EMContactManager getInstance() {
        if (instance == null) {
            instance = new EMContactManager();
        }
        return instance;
    }

    public List<String> getContactUserNames() throws EaseMobException {
        return new ArrayList<String>();
    }
}
