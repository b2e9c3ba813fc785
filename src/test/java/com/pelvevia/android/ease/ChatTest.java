/*
 * Exercises chat between car owners and experts end to end against the in-process Backend and the
 * EMChatManager chat client: an owner asks online from the help screen, sends text and a picture
 * and sees the reply; an expert reads who asked from the history list; and push messages reach
 * ChatMsgReceiver. Each test starts from setUp, which resets the expert user, the home-page flag
 * and the chat login, because those live in statics shared by all tests. The helper next waits for
 * the activity a screen starts, and askOnline chains the help screen into an open ChatActivity for
 * the other tests.
 */
package com.pelvevia.android.ease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.activity.ChatAllHistoryFragment;
import com.pelvevia.android.ease.chatui.activity.ShowBigImage;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.question.HelpMainActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.xg.receiver.ChatMsgReceiver;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Chat with an expert on the chat stand-in: asking online, the expert's history, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The application context used for building intents, sending broadcasts and reading
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // The backend handle is kept so a test can edit stored users directly.
        backend = Harness.backend();
        CbbConfig.drImUser = null;
        // With the flag false the receiver behaves as if the home page is not running, the state
        // the push test starts from.
        ChatMsgReceiver.homePageRunning = false;
        EMChatManager.getInstance().logout(null);
    }

    /**
     * Polls until the given activity has started another one, returning that intent; the array
     * lets the lambda store the result.
     */
    private static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Builds a received text message from the given user, as if it came from the chat server.
     */
    private static EMMessage incoming(String from, String text) {
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        msg.setFrom(from);
        msg.addBody(new TextMessageBody(text));
        return msg;
    }

    /**
     * Taps the online-help button and checks that the chat targets expert1 both in the intent's
     * ImUser and in the stored imUserName preference before opening the chat.
     */
    private ChatActivity askOnline() throws Exception {
        Activity help = Harness.open(new Intent(app, HelpMainActivity.class));
        help.findViewById(R.id.help_onlineBtn).performClick();
        Intent toChat = next(help);
        assertEquals("expert1", ((ImUser) toChat.getSerializableExtra("user")).getImUserName());
        assertEquals("expert1", new PreferencesManager(app).getString("imUserName", ""));
        return (ChatActivity) Harness.open(toChat);
    }

    @Test
    public void askingOnlineSendsTextAndAPictureAndShowsTheExpertsReply() throws Exception {
        Harness.signIn("13911000101", "secret", "车主甲");
        ChatActivity chat = askOnline();
        // The expert's nickname appears in the chat screen's views.
        assertTrue(Harness.texts(chat.getWindow().getDecorView()).contains("王师傅"));
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("刹车有异响");
        chat.findViewById(R.id.chat_sendBtn).performClick();
        Harness.waitForText(list, "刹车有异响");

        chat.findViewById(R.id.chat_picBtn).performClick();
        // Tapping the picture button must start ChoseImageActivity; its result is then faked.
        Intent pick = next(chat);
        assertEquals(ChoseImageActivity.class.getName(), pick.getComponent().getClassName());
        File photo = new File(app.getCacheDir(), "brake.png");
        FileOutputStream out = new FileOutputStream(photo);
        // Writes fixed image bytes to the cache file that the picker result points at.
        out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        out.close();
        // Delivers the picker result with the photo path in the "file" extra, which the chat sends
        // as an image message.
        shadowOf(chat).receiveResult(pick, 9999, new Intent().putExtra("file", photo.getPath()));

        EMChatManager.getInstance().receiveMessage(chat, incoming("expert1", "请到店检查刹车片"));
        Harness.waitForText(list, "请到店检查刹车片");
        EMConversation conversation = EMChatManager.getInstance().getConversation("expert1");
        List<EMMessage> messages = conversation.getAllMessages();
        // The conversation holds the text, the image and the reply in that order, so the image is
        // at index 1.
        assertEquals(3, messages.size());
        assertEquals(EMMessage.Type.IMAGE, messages.get(1).getType());
        // The reply arrives while the chat is open, so it leaves no unread count.
        assertEquals(0, conversation.getUnreadMsgCount());

        // Child 1 of the list is the image row; tapping its picture opens the full-size view on
        // the file's URI.
        list.getChildAt(1).findViewById(R.id.recordImg).performClick();
        Intent big = next(chat);
        assertEquals(Uri.fromFile(photo), big.getParcelableExtra("uri"));
        Activity shown = Harness.open(big);
        assertEquals(ShowBigImage.class, shown.getClass());
        assertNotNull(((ImageView) shown.findViewById(R.id.big_image)).getDrawable());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        Harness.signIn("13911000102", "secret", "车主乙");
        ChatActivity chat = askOnline();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("   ");
        chat.findViewById(R.id.chat_sendBtn).performClick();
        Harness.idle();
        assertEquals(0, EMChatManager.getInstance().getConversation("expert1").getMsgCount());
        assertEquals(0, ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount());
    }

    @Test
    public void anExpertSeesWhoAskedAndOpensTheConversation() throws Exception {
        Harness.signIn("13911000103", "secret", "达人丙");
        // The first sign-in creates the user; the stored type is then set to 2 and a second
        // sign-in makes the client read it back as an expert.
        backend.store.find("users", "phone", "13911000103").put("userType", 2);
        Harness.signIn("13911000103", "secret", "达人丙");
        assertTrue(CbbConfig.isDarenUser);
        EMMessage ask = incoming("owner103", "发动机抖动怎么办");
        // The sender's nickname travels as a message attribute and is what the history row shows.
        ask.setAttribute("imNickname", "车主丁");
        EMChatManager.getInstance().receiveMessage(app, ask);
        // The picture is received last, so the history row's preview shows "[图片]" instead of the
        // text.
        EMMessage picture = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
        picture.setFrom("owner103");
        picture.addBody(new ImageMessageBody(new File(app.getCacheDir(), "engine.png")));
        EMChatManager.getInstance().receiveMessage(app, picture);
        Activity help = Harness.open(new Intent(app, HelpMainActivity.class));
        help.findViewById(R.id.help_historyBtn).performClick();
        Activity history = Harness.open(next(help));
        assertEquals(ChatAllHistoryFragment.class, history.getClass());
        ListView list = (ListView) history.findViewById(R.id.chat_history_list);
        Harness.waitForText(list, "[图片]");
        assertTrue(Harness.texts(list).contains("车主丁"));
        // Tapping the single history row opens the chat with the asking owner.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ChatActivity chat = (ChatActivity) Harness.open(next(history));
        assertEquals("owner103", chat.getToChatUsername());
        Harness.waitForText(chat.findViewById(R.id.chat_list), "发动机抖动怎么办");
        // Opening the conversation clears the unread count for all conversations.
        assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
    }

    /** XG's broadcast to the app's push receiver. */
    private void push(String action, Intent extras) {
        // Sends the broadcast explicitly to ChatMsgReceiver so it reaches the receiver without an
        // intent filter, then idles so onReceive runs.
        app.sendBroadcast(new Intent(action).setClass(app, ChatMsgReceiver.class).putExtras(extras));
        Harness.idle();
    }

    @Test
    public void pushMessagesNotifyAndAStartWithAUserOpensTheChat() throws Exception {
        // key2 is itself a JSON string inside the custom content; the receiver must pass it on
        // unchanged.
        String key2 = new JSONObject().put("fromUserId", 101979).toString();
        Intent message = new Intent().putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "达人回复了你")
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT,
                        new JSONObject().put("key1", "getSingleMsg").put("key2", key2).toString());
        // Starts from no local notifications so the counts below are exact.
        XGPushManager.clearLocalNotifications(app);
        // The home page is not running yet, so the push appears as a local notification with the
        // message text.
        push(XGPushBaseReceiver.ACTION_PUSH_MESSAGE, message);
        assertEquals("达人回复了你", XGPushManager.getLocalNotifications().get(0).getContent());
        // Once MainActivity is set up, pushes are broadcast to the app as updateChatMsgStr
        // carrying key2 rather than posted as notifications.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        push(XGPushBaseReceiver.ACTION_PUSH_MESSAGE, message);
        // A clicked-notification feedback is broadcast as handleOnClickNotification.
        push(XGPushBaseReceiver.ACTION_FEEDBACK, new Intent()
                .putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.TYPE_CLICKED)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, "{\"daren\":true}"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> CbbConstants.updateChatMsgStr.equals(i.getAction())
                && key2.equals(i.getStringExtra("key2"))));
        assertTrue(sent.stream().anyMatch(i -> CbbConstants.handleOnClickNotification.equals(i.getAction())));
        assertEquals(0, XGPushManager.getLocalNotifications().size());
        home.destroy();	// the home page ended: a push notifies again
        push(XGPushBaseReceiver.ACTION_PUSH_MESSAGE, message);
        assertEquals(1, XGPushManager.getLocalNotifications().size());

        Harness.signIn("13911000104", "secret", "车主戊");
        // Clearing the static user after signing in makes InitActivity start without a user in
        // memory.
        CbbConfig.user = null;
        ImUser expert = new ImUser();
        expert.setImUserName("expert1");
        expert.setImNickname("王师傅");
        expert.setUserId("101979");
        // Follows each activity the start screen launches until one stays open; with the ImUser
        // extra the chain ends in a chat with that expert.
        Activity end = Harness.follow(Harness.open(new Intent(app, InitActivity.class).putExtra("user", expert)));
        assertEquals(ChatActivity.class, end.getClass());
        assertEquals("expert1", ((ChatActivity) end).getToChatUsername());
    }
}
