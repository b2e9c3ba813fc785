/*
 * Runs the help screens end to end against the backend that Harness sets up. In the first test an
 * owner picks an expert, chats, gets a reply through a simulated push broadcast and then finds
 * that reply under recent messages. In the second an expert opens an asker's message and then the
 * asker's page with its province and city. In the third an owner blacklists and unblacklists an
 * expert from the profile and then submits a rating. Static fields in CbbConfig and
 * ChatMsgReceiver outlive a single test, so setUp clears them before each one.
 */
package com.pelvevia.android.ui.callHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
import com.pelvevia.android.ui.chat.ChatActivity;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.xg.receiver.ChatMsgReceiver;
import com.tencent.android.tpush.XGPushBaseReceiver;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The older help screens: an owner asks an expert, the expert sees who asked and their page, a profile, a rating. */
@RunWith(RobolectricTestRunner.class)
public class CallHelpTest {

    /**
     * User id of the expert shown in the expert list; the rating and blacklist checks only pass if
     * the tapped row belongs to this id.
     */
    private static final long EXPERT = 101979;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaced in each setUp and used only to read back what the app stored.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
        // These statics keep their values across tests in the same JVM, so clearing the cached
        // expert list, the current expert and both running flags makes each test start with
        // nothing cached and no chat or home page marked as open.
        CbbConfig.darenList = null;
        CbbConfig.drUser = null;
        CbbConfig.isRunChat = false;
        ChatMsgReceiver.homePageRunning = false;
    }

    /**
     * Polls until the activity has started another one and returns that intent; the one-element
     * array exists because a lambda can only assign through an effectively final local, and
     * getNextStartedActivity removes the intent it returns, so a second call yields the next
     * start.
     */
    private static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Writes a text message (msgType 1) straight through the backend's /addUserMsg without going
     * through any screen, and returns the backend's JSON reply.
     */
    private static JSONObject message(long from, long to, String text) throws Exception {
        return Harness.post("/addUserMsg", new JSONObject().put("fromUserId", from).put("toDarenUserId", to)
                .put("msgText", text).put("msgType", 1));
    }

    /**
     * Checking the address-book radio button switches CallHelpActivity to the expert tab; waiting
     * for the expert's name lets callers click rows at once.
     */
    private Activity expertList() throws Exception {
        Activity help = Harness.open(new Intent(app, CallHelpActivity.class));
        ((RadioButton) help.findViewById(R.id.darenAddressBook)).setChecked(true);
        Harness.waitForText(help.findViewById(R.id.drListView), "王师傅");
        return help;
    }

    @Test
    public void anOwnerAsksAnExpertGetsThePushedReplyAndSeesTheConversation() throws Exception {
        User me = Harness.signIn("13911000201", "secret", "车主庚");
        Harness.open(new Intent(app, MainActivity.class));	// the home page runs: pushes reach the open chat
        Activity help = expertList();
        ListView experts = (ListView) help.findViewById(R.id.drListView);
        // The expert sits at position 1, the same row the profile test reads with getChildAt(1),
        // so row 0 is not an expert.
        experts.performItemClick(null, 1, 1);
        Intent toChat = next(help);
        ChatActivity chat = (ChatActivity) Harness.open(toChat);
        assertTrue(Harness.texts(chat.findViewById(R.id.c_title)).contains("王师傅"));
        ListView thread = (ListView) chat.findViewById(R.id.chatListView);
        // The thread holds one row before anything is sent; waiting for it means the sent message
        // becomes adapter item 1, which is what the check below reads.
        Harness.waitFor(() -> thread.getChildCount() == 1);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("方向盘抖动");
        chat.findViewById(R.id.chat_sendBtn).performClick();
        // Waits on the static ChatActivity.chatted flag before counting stored messages, so the
        // count does not race the send.
        Harness.waitFor(() -> ChatActivity.chatted);
        assertEquals(1, backend.store.where("userMsgs", "fromUserId", me.getUserId()).size());
        UserMsgRecord sent = (UserMsgRecord) thread.getAdapter().getItem(1);
        assertEquals("方向盘抖动", sent.getMsgText());
        // The outgoing record carries the recipient's head picture path, which shows it was
        // addressed to the chosen expert.
        assertEquals("/head/expert1.png", sent.getToUserHeadPic());

        // The reply is stored first because the broadcast below names only the sender, so the chat
        // must fetch the text from the backend itself.
        message(EXPERT, me.getUserId(), "请检查轮胎动平衡");
        // Imitates an XG push: ACTION_PUSH_MESSAGE aimed explicitly at ChatMsgReceiver, with
        // custom content that is a JSON string holding key1, the action name, and key2, a nested
        // JSON string holding the sender id.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setClass(app, ChatMsgReceiver.class)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, new JSONObject().put("key1", "getSingleMsg")
                        .put("key2", new JSONObject().put("fromUserId", EXPERT).toString()).toString()));
        Harness.waitForText(thread, "请检查轮胎动平衡");

        chat.findViewById(R.id.c_back).performClick();
        // Leaving the chat must set result code 15; receiveResult then hands that result to the
        // help screen by hand, because the two activities were opened separately.
        assertEquals(15, shadowOf(chat).getResultCode());
        shadowOf(help).receiveResult(toChat, 15, shadowOf(chat).getResultIntent());
        ((RadioButton) help.findViewById(R.id.recentMsgs)).setChecked(true);
        Harness.waitForText(help.findViewById(R.id.msgListView), "请检查轮胎动平衡");
    }

    /** Pictures are decoded as on a device, so the asker's missing head picture is not cached. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExpertSeesWhoAskedOpensTheirMessageAndTheirPageWithTheirArea() throws Exception {
        // Gives the asker a province and city id so the asker's page can show an area later on.
        User owner = Harness.signIn("13911000202", "secret", "车主辛");
        Harness.post("/user/update", new JSONObject().put("userId", owner.getUserId()).put("provinceId", 440000)
                .put("cityId", 440100));
        // The expert signs in last, so the screens below run as the expert.
        User expert = Harness.signIn("13911000203", "secret", "达人壬");
        message(owner.getUserId(), expert.getUserId(), "空调不制冷");
        // Goes through the launcher activity first and follows the activity it starts before the
        // expert's help screen is opened.
        Harness.follow(Harness.open(new Intent(app, InitActivity.class)));
        Activity help = Harness.open(new Intent(app, CallHelpDRActivity.class));
        ListView asked = (ListView) help.findViewById(R.id.msgListView);
        Harness.waitForText(asked, "空调不制冷");
        assertTrue(Harness.texts(asked).contains("车主辛"));
        // The nickname view in the asker's row must have been laid out with a non-zero width
        // rather than collapsed.
        assertTrue(asked.getChildAt(1).findViewById(R.id.msgNickName).getWidth() > 0);
        asked.performItemClick(null, 1, 1);
        Activity chat = Harness.open(next(help));
        ListView thread = (ListView) chat.findViewById(R.id.chatListView);
        Harness.waitForText(thread, "空调不制冷");
        // Row 0 of the thread is the asker's message; tapping its head picture leads to the
        // asker's page.
        thread.getChildAt(0).findViewById(R.id.userHeadPic).performClick();
        Activity page = Harness.open(next(chat));
        Harness.waitForText(page.findViewById(R.id.userName), "车主辛");
        // The address reads as province, a space, then city; trimming and splitting on the space
        // puts the province at index 0, and startsWith lets the city carry any suffix.
        String[] area = ((TextView) page.findViewById(R.id.address)).getText().toString().trim().split(" ");
        assertEquals("广东省", area[0]);
        assertTrue(area[1].startsWith("广州"));
    }

    @Test
    public void theExpertsProfileBlacklistsAndRatesHim() throws Exception {
        User me = Harness.signIn("13911000204", "secret", "车主癸");
        Activity help = expertList();
        final ListView experts = (ListView) help.findViewById(R.id.drListView);
        // Waits until the expert's head picture is cached under the id as a string, so the row has
        // its final layout before the edges are compared.
        Harness.waitFor(() -> CbbConfig.headPicCache.containsKey(String.valueOf(EXPERT)));
        View expert = experts.getChildAt(1);
        // The status badge's right edge must line up with the head picture's right edge.
        assertEquals(expert.findViewById(R.id.darenHeadPic).getRight(), expert.findViewById(R.id.state).getRight());
        expert.findViewById(R.id.darenHeadPic).performClick();
        Activity profile = Harness.open(next(help));
        Harness.waitForText(profile.findViewById(R.id.userName), "王师傅");
        // One button toggles the blacklist, and its label flips between add and remove with each
        // click.
        final View blacklist = profile.findViewById(R.id.deleteBtn);
        Harness.waitForText(blacklist, "加入黑名单");
        blacklist.performClick();
        Harness.waitForText(blacklist, "取消黑名单");
        // The backLists record is keyed by the user id, a hyphen and then the expert id, e.g.
        // "7-101979" for user 7; it must exist after the first click and be gone after the second.
        assertNotNull(backend.store.find("backLists", "pair", me.getUserId() + "-" + EXPERT));
        blacklist.performClick();
        Harness.waitForText(blacklist, "加入黑名单");
        assertNull(backend.store.find("backLists", "pair", me.getUserId() + "-" + EXPERT));

        // The title-bar text button on the profile opens the rating screen.
        profile.findViewById(R.id.c_txt_btn).performClick();
        Activity judge = Harness.open(next(profile));
        // Choosing noTalk and submitting must store evaluate 0 for this expert, filed under the
        // rating user.
        judge.findViewById(R.id.noTalk).performClick();
        judge.findViewById(R.id.c_txt_btn).performClick();
        Harness.waitFor(judge::isFinishing);
        JSONObject rating = backend.store.find("darenEvaluates", "evaluateUserId", me.getUserId());
        assertEquals(EXPERT, rating.getLong("darenUserId"));
        assertEquals(0, rating.getInt("evaluate"));
    }
}
