/*
 * Checks the message hub, reached both as a MainActivity tab and as NewMsgActivity, along with the
 * reply, praise and system lists it opens. repliedTo builds the data through backend posts and
 * keeps the new topic and diary ids in fields, which later assertions compare with intent extras.
 * Lists are started for a result, and back hands each list's result to the hub by hand. The test
 * expects a hub dot to clear once that result is delivered. Rows are tapped with performItemClick
 * on the laid-out child that shows the wanted text.
 */
package com.pelvevia.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.record.RecordReplyDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The message hub (the "消息" tab FragmentNews and NewMsgActivity): red dots and the latest replies, the lists of
 * replies to my topics and diaries, who praised my topics, and the system messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Set by repliedTo so a test can compare them with the ids carried by the intents it opens.
     */
    private long topicId;
    private long recordId;

    @Before
    public void setUp() throws Exception {
        // The return value is unused here, since this class posts through Harness and never reads
        // the store.
        Harness.backend();
    }

    /** Me with a topic and a diary, each answered by another user who also praised the topic. */
    private User repliedTo(String n) throws Exception {
        // n is spliced into the phone numbers and contents so that each test's users and texts
        // stay distinct.
        User other = Harness.signIn("139900" + n + "1", "pass01", "回复者" + n);
        User me = Harness.signIn("139900" + n + "2", "pass02", "消息主" + n);
        // Each id is read from its save response's data object, and the diary id sits one level
        // deeper, under recordVo.
        topicId = Harness.post("/bbsTopic/save", new JSONObject().put("userId", me.getUserId()).put("bbsTypeId", 1)
                .put("content", "我的话题" + n)).getJSONObject("data").getLong("topicId");
        recordId = Harness.post("/record/save", new JSONObject().put("userId", me.getUserId())
                .put("recordTypeId", 1).put("content", "我的日记" + n).put("images", new JSONArray()))
                .getJSONObject("data").getJSONObject("recordVo").getLong("recordId");
        Harness.post("/bbsReply/save", new JSONObject().put("userId", other.getUserId()).put("topicId", topicId)
                .put("parentReplyId", 0).put("content", "话题回复" + n));
        Harness.post("/recordReply/save", new JSONObject().put("userId", other.getUserId())
                .put("recordId", recordId).put("content", "日记回复" + n));
        // The praise names me as owner and the other user as doUserId. The praise list later shows
        // this as the other user praising my topic.
        Harness.post("/bbsTopic/updatePraiseCount", new JSONObject().put("userId", me.getUserId())
                .put("doUserId", other.getUserId()).put("topicId", topicId));
        return me;
    }

    private static Activity hub() throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), NewMsgActivity.class));
    }

    /** Taps a hub entry and opens the list it starts for a result. */
    private static Activity entry(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        // Reads the for-result queue, which fits hub entries that start their list for a result.
        return Harness.open(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /** Hands what the list screen set back to the screen that started it. */
    private static void back(Activity to, Activity list) {
        ShadowActivity shadow = shadowOf(list);
        // Uses the list's own launch intent as the request intent, so the hub gets the result as a
        // reply to the start it made.
        shadowOf(to).receiveResult(list.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Taps the list row that shows text, once it does. */
    private static void tap(Activity screen, String text) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.list);
        Harness.waitForText(list, text);
        // Only laid-out children are scanned, so the row must be on screen. If none matches,
        // nothing is tapped and the caller's next read of a started intent gets nothing back.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Harness.texts(row).contains(text)) {
                int position = list.getPositionForView(row);
                // Passing the row's adapter position and id gives the screen's item click listener
                // what a real tap would.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void theHubShowsDotsAndLatestRepliesAndADotClearsWhenItsListWasRead() throws Exception {
        repliedTo("01");
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("index", 3));
        Harness.waitForText(main.findViewById(R.id.msg_bbsNotice), "回复者01:话题回复01");
        assertEquals("回复者01:日记回复01", ((TextView) main.findViewById(R.id.msg_recordNotice)).getText().toString());
        assertEquals("回复者01赞了我的话题", ((TextView) main.findViewById(R.id.msg_zanNotice)).getText().toString());
        // All four dots must show before any list is read.
        for (int dot : new int[] {R.id.msg_bbsTip, R.id.msg_recordTip, R.id.msg_zanTip, R.id.msg_systemTip}) {
            assertEquals(View.VISIBLE, shown(main, dot));
        }
        Activity diaries = entry(main, R.id.msg_recordBtn);
        Harness.waitForText(diaries.findViewById(R.id.list), "日记回复01");
        // Delivering the diary list's result is what is expected to hide its dot on the tab.
        back(main, diaries);
        assertEquals(View.GONE, shown(main, R.id.msg_recordTip));

        Activity hub = hub();
        Harness.waitForText(hub.findViewById(R.id.msg_bbsNotice), "回复者01:话题回复01");
        // A newly opened hub also shows the diary dot gone, so the read state outlives the first
        // screen, while the topic dot is still up.
        assertEquals(View.GONE, shown(hub, R.id.msg_recordTip));
        assertEquals(View.VISIBLE, shown(hub, R.id.msg_bbsTip));
        hub.findViewById(R.id.msg_systemBtn).performClick();
        // A cancelled result from the system list must leave the topic dot showing.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, shown(hub, R.id.msg_bbsTip));
        Activity replies = entry(hub, R.id.msg_bbsBtn);
        Harness.waitForText(replies.findViewById(R.id.list), "话题回复01");
        back(hub, replies);
        assertEquals(View.GONE, shown(hub, R.id.msg_bbsTip));
    }

    @Test
    public void aReplyOpensTheTopicOrTheDiaryItAnswers() throws Exception {
        repliedTo("02");
        Activity hub = hub();
        Harness.waitForText(hub.findViewById(R.id.msg_bbsNotice), "回复者02:话题回复02");
        Activity topics = entry(hub, R.id.msg_bbsBtn);
        assertTrue(Harness.texts(topics.getWindow().getDecorView()).contains("话题回复"));
        tap(topics, "话题回复02");
        Intent open = shadowOf(topics).getNextStartedActivity();
        assertEquals(BbsMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(topicId, open.getLongExtra("topicId", 0));

        Activity diaries = entry(hub, R.id.msg_recordBtn);
        tap(diaries, "日记回复02");
        // A diary reply opens its detail for a result, unlike a topic reply, which uses the plain
        // queue.
        open = shadowOf(diaries).getNextStartedActivityForResult().intent;
        assertEquals(RecordReplyDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(recordId, open.getLongExtra("recordId", 0));
        Harness.waitForText(Harness.open(open).getWindow().getDecorView(), "日记回复02");
    }

    @Test
    public void praisesOfMyTopicsAndSystemMessagesAreListed() throws Exception {
        repliedTo("03");
        Activity hub = hub();
        Harness.waitForText(hub.findViewById(R.id.msg_bbsNotice), "回复者03:话题回复03");
        Activity praises = entry(hub, R.id.msg_zanBtn);
        Harness.waitForText(praises.findViewById(R.id.list), "回复者03 赞了你的话题");
        // back is not used in this test, so the codes the lists set are checked directly: 2 here
        // and 3 for the system list below.
        assertEquals(2, shadowOf(praises).getResultCode());
        tap(praises, "我的话题03");
        Intent open = shadowOf(praises).getNextStartedActivity();
        assertEquals(BbsMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(topicId, open.getLongExtra("topicId", 0));

        Activity system = entry(hub, R.id.msg_systemBtn);
        Harness.waitForText(system.findViewById(R.id.list), "社区公约");
        assertTrue(Harness.texts(system.findViewById(R.id.list)).contains("欢迎加入"));
        assertEquals(3, shadowOf(system).getResultCode());
    }
}
