// Stand-in for the Easemob chat SDK: a local chat manager with no server. Login accepts any
// non-empty user and password; the account is kept in the app's preferences and restored when
// EMChat.init starts the SDK, as its auto-login does; conversations and messages live in memory.
// Sending stores the message in its conversation and reports success. An incoming message is
// handed in with receiveMessage(Context, EMMessage), which stores it as unread and sends the
// ordered "new message" broadcast (extras "from", "msgid") that the app's receivers listen for.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;

public class EMChatManager {

    /** Error code reported by login for an empty user name or password. */
    public static final int ERROR_INVALID_USER = -1005;

    private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";

    private static EMChatManager instance;

    private final Map<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
    private String currentUser;
    private SharedPreferences account;

    private EMChatManager() {
    }

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    /** Called by EMChat.init: the account last logged in, from the app's preferences. */
    synchronized void restore(Context context) {
        account = context.getSharedPreferences("easemob_account", Context.MODE_PRIVATE);
        currentUser = account.getString("user", null);
    }

    /**
     * Nothing reaches a server: any non-empty pair succeeds, where the SDK checks both with its
     * server.
     */
    public void login(final String userName, String password, final EMCallBack callback) {
        final boolean ok = userName != null && userName.length() > 0 && password != null
                && password.length() > 0;
        if (ok) {
            synchronized (this) {
                currentUser = userName;
                if (account != null) {
                    account.edit().putString("user", userName).commit();
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (ok) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERROR_INVALID_USER, "invalid user name or password");
                }
            }
        });
    }

    public void logout(final EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
            if (account != null) {
                account.edit().remove("user").commit();
            }
            conversations.clear();
            messages.clear();
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized boolean isConnected() {
        return currentUser != null;
    }

    /** Conversations are only ever in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    /**
     * The nick is dropped and true always returned; the SDK sends the nick to its server.
     */
    public synchronized boolean updateCurrentUserNick(String nick) {
        return true;
    }

    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    public synchronized EMMessage getMessage(String msgId) {
        return messages.get(msgId);
    }

    /** The conversation with a user or group, created empty when there is none yet. */
    public synchronized EMConversation getConversation(String userName) {
        EMConversation conversation = conversations.get(userName);
        if (conversation == null) {
            conversation = new EMConversation(userName);
            conversations.put(userName, conversation);
        }
        return conversation;
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversations);
    }

    /**
     * Nothing is transmitted; the message is only stored locally and never reaches its receiver.
     */
    public void sendMessage(EMMessage message, final EMCallBack callback) {
        synchronized (this) {
            if (message.getFrom() == null) {
                message.setFrom(currentUser);
            }
            store(message);
            message.setStatus(EMMessage.Status.SUCCESS);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /** Delivers a message from someone else: stores it unread and broadcasts it (ordered). */
    public void receiveMessage(Context context, EMMessage message) {
        synchronized (this) {
            if (message.getTo() == null) {
                message.setReceipt(currentUser);
            }
            store(message);
            message.setStatus(EMMessage.Status.SUCCESS);
        }
        Intent intent = new Intent(NEW_MESSAGE_ACTION);
        intent.putExtra("from", message.getFrom());
        intent.putExtra("msgid", message.getMsgId());
        context.sendOrderedBroadcast(intent, null);
    }

    private void store(EMMessage message) {
        messages.put(message.getMsgId(), message);
        getConversation(message.getConversationName()).addMessage(message);
    }
}
