/*
 * Robolectric tests drive the two collection screens against Harness's backend. Saved news is
 * added straight through the backend and then checked on open and on delete. Saved answers are
 * added with collectQuestion(), and bCollect() asks the server whether one is still collected.
 * This lets each test compare the list with the server after a tap, a swipe, a refresh or a result
 * from the answer screen.
 */
package com.pelvevia.android.ui.myCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.message.MessageContent;
import com.pelvevia.android.ui.user.act.CollectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** My collections: saved news (CollectActivity) and the older saved answers (CollectionsActivity). */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * Set afresh in setUp for each test; the delete checks read its collects.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /** The list row that shows text, once it does. */
    private static View row(ListView list, String text) throws Exception {
        Harness.waitForText(list, text);
        // Searches only the attached children, so a matching row outside them is missed; a miss
        // throws with the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    /** Saves a help-centre question the way its detail screen does. */
    private static void collectQuestion(User me, long qId, String title, String text) throws Exception {
        // Uses collectType 0 with the question id as collectContextId; the user id goes both in
        // the query and in collectorId.
        Harness.post("/addCollect?uId=" + me.getUserId(), new JSONObject().put("id", 0).put("collectContextId", qId)
                .put("collectorId", me.getUserId()).put("collectType", 0).put("collectDate", "2026-12-14 08:00:00")
                .put("title", title).put("content", text));
    }

    private static boolean bCollect(User me, long qId) throws Exception {
        // getAnswer reports in data.bCollect whether this user has collected the question.
        return Harness.post("/getAnswer?uId=" + me.getUserId() + "&qId=" + qId, new JSONObject())
                .getJSONObject("data").getBoolean("bCollect");
    }

    /**
     * A finger on the row: a quick tap, or a swipe to the left that lasts long enough to count (the row times
     * the gesture by the wall clock).
     */
    private static void touch(View row, boolean swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Both events carry the same timestamp, so only the real sleep makes the gesture last; a
        // swipe ends 100 px left of x 200, and a tap ends where it began.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        if (swipe) {
            Thread.sleep(150);
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, swipe ? 100 : 200, 10, 0));
    }

    @Test
    public void savedNewsIsListedOpenedAndDeleted() throws Exception {
        User me = Harness.signIn("13990000501", "pass01", "收藏者");
        // Saves news 2 directly and keeps the id the backend gives the collect.
        long collectId = Harness.post("/userCollect/addBroadcastMsg", new JSONObject().put("userId", me.getUserId())
                .put("msgId", 2)).getJSONObject("data").getLong("collectId");
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.collect_list);
        row(list, "雨天行车安全提示").performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(MessageContent.class.getName(), open.getComponent().getClassName());
        // The opened item gets the collect's id as msgId, not the news id 2.
        assertEquals(String.valueOf(collectId), open.getStringExtra("msgId"));
        Activity item = Harness.open(open);
        Harness.waitForText(item.findViewById(R.id.message_title), "雨天行车安全提示");
        // When opened from the collections, the item hides its menu.
        assertEquals(View.GONE, item.findViewById(R.id.message_menu).getVisibility());

        row(list, "雨天行车安全提示").findViewById(R.id.collectDelete).performClick();
        // The dialog's negative button confirms; afterwards both the list and the store drop the
        // news.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> !Harness.texts(list).contains("雨天行车安全提示"));
        assertTrue(backend.store.where("collects", "userId", me.getUserId()).isEmpty());
    }

    @Test
    public void aSavedAnswerIsReadUncollectedAndCollectedAgain() throws Exception {
        User me = Harness.signIn("13990000502", "pass02", "存答案");
        collectQuestion(me, 12, "保养常识", "机油多久换一次？");
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), CollectionsActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.collectionList);
        // Rows are numbered, so the first answer shows as "1.保养常识"; a quick tap opens its answer
        // screen for result.
        touch(row(list, "1.保养常识"), false);
        Intent open = shadowOf(mine).getNextStartedActivityForResult().intent;
        Activity detail = Harness.open(open);
        Harness.waitForText(detail.findViewById(R.id.proContent), "矿物油约5000公里更换一次，全合成机油可延长到7500至10000公里，同时更换机油滤清器。");
        assertEquals("机油多久换一次？", ((TextView) detail.findViewById(R.id.problemTitle)).getText().toString());

        TextView collect = (TextView) detail.findViewById(R.id.collect);
        // The answer starts out collected, so the first tap uncollects it; three taps end
        // uncollected, with each state checked on the server.
        collect.performClick();
        Harness.waitForText(collect, "点击收藏");
        assertFalse(bCollect(me, 12));
        collect.performClick();
        Harness.waitForText(collect, "已收藏");
        assertTrue(bCollect(me, 12));
        collect.performClick();
        Harness.waitForText(collect, "点击收藏");
        detail.findViewById(R.id.back).performClick();
        // Back returns 98, and delivering it to the list makes the list reload without the
        // uncollected answer.
        assertEquals(98, shadowOf(detail).getResultCode());
        shadowOf(mine).receiveResult(open, 98, shadowOf(detail).getResultIntent());
        Harness.waitFor(() -> !Harness.texts(list).contains("1.保养常识"));
    }

    @Test
    public void aRefreshAfterTheLastAnswerWasUncollectedElsewhereEmptiesTheList() throws Exception {
        User me = Harness.signIn("13990000504", "pass04", "刷新者");
        collectQuestion(me, 12, "保养常识", "机油多久换一次？");
        CollectionsActivity mine = (CollectionsActivity) Harness.open(
                new Intent(RuntimeEnvironment.getApplication(), CollectionsActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.collectionList);
        row(list, "1.保养常识");
        // The collect is deleted on the server while the screen still shows it; the refresh then
        // finds none, so the empty toast shows and the row goes.
        long collectId = backend.store.where("collects", "userId", me.getUserId()).get(0).getLong("collectId");
        Harness.post("/deleteUserCollect?uId=" + me.getUserId(), new JSONObject().put("userId", me.getUserId())
                .put("collectId", collectId));
        mine.onRefresh();
        Harness.waitFor(() -> "您还没有进行任何收藏哦~".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Harness.texts(list).contains("1.保养常识"));
    }

    @Test
    public void aSwipeShowsDeleteAndDeletingRemovesTheSavedAnswer() throws Exception {
        User me = Harness.signIn("13990000503", "pass03", "删答案");
        collectQuestion(me, 21, "故障灯", "发动机故障灯亮了怎么办？");
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), CollectionsActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.collectionList);
        View row = row(list, "1.故障灯");
        View delete = row.findViewById(R.id.delBtn);
        // The delete button stays hidden until the swipe reveals it; deleting also uncollects the
        // question on the server.
        assertEquals(View.GONE, delete.getVisibility());
        touch(row, true);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Harness.waitFor(() -> !Harness.texts(list).contains("1.故障灯"));
        assertFalse(bCollect(me, 21));
    }
}
