// Stand-in for the Easemob chat SDK: the in-memory message list with one user or group.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final String userName;
    /**
     * Messages live only in this list; the Easemob SDK also keeps conversations in its local
     * database and loads them back from there.
     */
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }

    public synchronized int getMsgCount() {
        return messages.size();
    }

    /** Oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized void addMessage(EMMessage message) {
        messages.add(message);
        if (message.getDirect() == EMMessage.Direct.RECEIVE) {
            unreadMsgCount++;
        }
    }
}
