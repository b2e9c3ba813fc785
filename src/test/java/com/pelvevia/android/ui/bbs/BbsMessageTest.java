/*
 * Covers a single topic thread, BbsMessageActivity, against the in-process Backend: paged replies,
 * replying to the topic or to a reply, praise, report and delete from the header's long-press
 * menu, and full-screen photos. The thread is opened from a board list for a result, and answer
 * and back replay each finished screen's result by hand, reply screen to thread and thread to
 * board, so the board list can show the changed counts. Data is seeded through the REST endpoints
 * and checked afterwards directly in backend.store.
 */
package com.pelvevia.android.ui.bbs;

import static com.pelvevia.android.ui.bbs.BbsBoardTest.all;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.board;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.menu;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.menuShown;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.row;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.topic;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import backend.Backend;

/** One topic with its replies (BbsMessageActivity), replying (BbsPostsActivity) and its photos full screen. */
@RunWith(RobolectricTestRunner.class)
public class BbsMessageTest {

    /**
     * Backend store handle, used to seed uploads and check stored replies, reports and topics.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Saves a reply and returns its id from the response's data; a parent of 0 makes it a reply to
     * the topic itself.
     */
    private static long reply(User who, long topicId, long parent, String text) throws Exception {
        return Harness.post("/bbsReply/save", new JSONObject().put("userId", who.getUserId()).put("topicId", topicId)
                .put("parentReplyId", parent).put("content", text)).getJSONObject("data").getLong("replyId");
    }

    /** Taps the topic's row in the board list and opens the thread it starts. */
    private static Activity thread(Activity board, String text, long topicId) throws Exception {
        row(topics(board), text).performClick();
        // The board starts the thread for a result, which is how it later learns of the thread's
        // changes.
        Intent open = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(topicId, open.getLongExtra("topicId", 0));
        Activity thread = Harness.open(open);
        Harness.waitForText(thread.findViewById(R.id.bbs_messagelist), text);
        return thread;
    }

    /** Types and sends a reply in the reply screen the thread started; hands its result back. */
    private static void answer(Activity thread, String text) throws Exception {
        // The thread starts the reply screen for a result; its intent is kept so the result can be
        // matched to it.
        Intent write = shadowOf(thread).getNextStartedActivityForResult().intent;
        Activity posts = Harness.open(write);
        ((EditText) posts.findViewById(R.id.bbs_posts_text)).setText(text);
        posts.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(posts::isFinishing);
        // Hands the reply screen's result code and intent back to the thread, so the thread adds
        // the new reply.
        shadowOf(thread).receiveResult(write, shadowOf(posts).getResultCode(), shadowOf(posts).getResultIntent());
    }

    /** Hands what the thread screen set back to the board page that opened it. */
    private static void back(Activity board, Activity thread) {
        // The thread's own intent identifies the request the board made, so the board receives the
        // thread's result for it.
        shadowOf(board).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(),
                shadowOf(thread).getResultIntent());
    }

    @Test
    public void aThreadPagesItsRepliesAndTakesRepliesToTheTopicAndToAReply() throws Exception {
        User other = Harness.signIn("13970000701", "pass01", "楼主");
        long id = topic(other, 1, "求推荐行车记录仪701");
        // Eleven replies make one more than the first page shows.
        for (int i = 1; i <= 11; i++) {
            reply(other, id, 0, "第" + i + "楼");
        }
        User me = Harness.signIn("13970000702", "pass02", "回帖人");
        Activity board = board(1, "车友交流");
        Activity thread = thread(board, "求推荐行车记录仪701", id);
        ListView list = (ListView) thread.findViewById(R.id.bbs_messagelist);
        assertEquals("11", ((TextView) thread.findViewById(R.id.bbs_messagetReplyCount)).getText().toString());
        // The first page shows 10 replies; tapping the footer loads the eleventh.
        Harness.waitFor(() -> replies(list) == 10);
        list.findViewById(R.id.cbb_footer_content).performClick();
        Harness.waitFor(() -> replies(list) == 11);
        row(list, "第1楼");
        // Once every reply is loaded the footer is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.cbb_footer_content).getVisibility());

        // The bottom button replies to the topic itself, raising the reply count from 11 to 12.
        thread.findViewById(R.id.bottom_messageBtn).performClick();
        answer(thread, "我推荐这款702");
        row(list, "我推荐这款702");
        assertEquals("12", ((TextView) thread.findViewById(R.id.bbs_messagetReplyCount)).getText().toString());

        // The reply button on a reply row answers that reply, shown as "replier回复author:text".
        row(list, "第5楼").findViewById(R.id.bbs_messagetItemReplyBtn).performClick();
        answer(thread, "五楼说得对");
        row(list, "回帖人回复楼主:五楼说得对");
        back(board, thread);
        View topicRow = row(topics(board), "求推荐行车记录仪701");
        // After the thread's result is handed back, the board row shows 13 replies.
        assertEquals("13", ((TextView) topicRow.findViewById(R.id.bbs_itemtReplyCount)).getText().toString());
        // Index 1 is this user's second reply, whose parent must be the id of the "第5楼" reply.
        JSONObject stored = backend.store.where("bbsReplies", "userId", me.getUserId()).get(1);
        assertEquals("五楼说得对", stored.getString("content"));
        assertEquals(backend.store.where("bbsReplies", "content", "第5楼").get(0).getLong("replyId"),
                stored.getLong("parentReplyId"));
    }

    @Test
    public void praiseAndReportInTheThreadUpdateTheListAndMyOwnTopicIsDeleted() throws Exception {
        User other = Harness.signIn("13970000711", "pass01", "作者711");
        long id = topic(other, 1, "被赞的话题711");
        long replyId = reply(other, id, 0, "被赞的回复711");
        User me = Harness.signIn("13970000712", "pass02", "点赞人712");
        long mine = topic(me, 1, "我要删的话题712");
        Activity board = board(1, "车友交流");
        Activity thread = thread(board, "被赞的话题711", id);
        thread.findViewById(R.id.bbs_messagetPraiseBtn).performClick();
        Harness.waitForText(thread.findViewById(R.id.bbs_messagetPraiseCount), "1");
        // A second praise on the same topic is refused with a toast.
        thread.findViewById(R.id.bbs_messagetPraiseBtn).performClick();
        assertEquals("你已经点过赞了,不能重复点赞!", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) thread.findViewById(R.id.bbs_messagelist);
        // The reply row's menu button praises the reply; both the row and the stored praiseCount
        // become 1.
        row(list, "被赞的回复711").findViewById(R.id.bbs_messageitemMenu).performClick();
        Harness.waitForText(row(list, "被赞的回复711").findViewById(R.id.bbs_messageitemPraise), "1");
        assertEquals(1, backend.store.find("bbsReplies", "replyId", replyId).getInt("praiseCount"));
        back(board, thread);
        assertEquals("1", ((TextView) row(topics(board), "被赞的话题711")
                .findViewById(R.id.bbs_itemtPraiseCount)).getText().toString());

        thread = thread(board, "被赞的话题711", id);
        findHeader(thread).performLongClick();
        assertEquals("[复制文字, 举报, 取消]", menuShown());
        // Item 1 of this menu is the report; the server then holds one report for the topic.
        menu(1);
        Harness.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.store.where("topicReports", "topicId", id).size());
        // Reporting sets result code 202 on the thread for the board.
        assertEquals(202, shadowOf(thread).getResultCode());
        findHeader(thread).performLongClick();
        // After reporting, the menu no longer offers the report.
        assertEquals("[复制文字, 取消]", menuShown());

        Activity own = thread(board, "我要删的话题712", mine);
        findHeader(own).performLongClick();
        // For the user's own topic, item 1 deletes it: the thread closes and the topic leaves the
        // store and the board list.
        menu(1);
        Harness.waitFor(own::isFinishing);
        assertNull(backend.store.find("bbsTopics", "topicId", mine));
        back(board, own);
        assertFalse(all(topics(board)).contains("我要删的话题712"));
    }

    /**
     * The list's adapter count includes its header and footer views, so they are subtracted; with
     * one of each, a count of 12 means 10 replies.
     */
    private static int replies(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Climbs from the topic's content view to its ancestor that is a direct child of the list, the
     * header row that takes the long press.
     */
    private static View findHeader(Activity thread) {
        View v = thread.findViewById(R.id.item_messagecontent);
        ListView list = (ListView) thread.findViewById(R.id.bbs_messagelist);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void aTopicsPhotosShowFullScreenSwipeAndOneIsSaved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONArray images = new JSONArray();
        for (String name : new String[] {"/bbs/t7a.png", "/bbs/t7b.png"}) {
            // Each image is stored as an upload under "/pelvevia-bbs" plus its path, so the
            // backend can serve it at the URL the topic lists.
            backend.store.insert("uploads", null, new JSONObject().put("key", "/pelvevia-bbs" + name)
                    .put("bytes", Base64.getEncoder().encodeToString(png.toByteArray())));
            images.put(new JSONObject().put("url", name));
        }
        User other = Harness.signIn("13970000721", "pass01", "晒图的");
        long id = Harness.post("/bbsTopic/save", new JSONObject().put("userId", other.getUserId())
                .put("bbsTypeId", 1).put("content", "晒晒新车721").put("images", images))
                .getJSONObject("data").getLong("topicId");
        Activity thread = thread(board(1, "车友交流"), "晒晒新车721", id);
        GridView grid = (GridView) thread.findViewById(R.id.item_messagepicGrid);
        // The thread's picture grid shows one cell per topic image.
        Harness.waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        Activity photos = Harness.open(shadowOf(thread).getNextStartedActivity());
        TextView num = (TextView) photos.findViewById(R.id.photopager_num);
        // The pager counter starts at "1/2" and follows the page to "2/2".
        assertEquals("1/2", num.getText().toString());
        ((android.support.v4.view.ViewPager) photos.findViewById(R.id.photopager_pager)).setCurrentItem(1);
        assertEquals("2/2", num.getText().toString());
        View page = ((android.support.v4.view.ViewPager) photos.findViewById(R.id.photopager_pager)).getChildAt(1);
        // Waits until the second page has finished loading and holds a drawable.
        Harness.waitFor(() -> page.findViewById(R.id.pb_load_local).getVisibility() == View.GONE
                && ((android.widget.ImageView) page.findViewById(R.id.image)).getDrawable() != null);
        page.findViewById(R.id.image).performLongClick();
        // Item 0 of the long-press menu saves the picture; the toast carries the saved file's
        // path.
        menu(0);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("成功保存到:") && saved.contains("/pelvevia/pic/"));
        // The path after the toast prefix must name a non-empty file.
        assertTrue(new File(saved.substring("成功保存到:".length())).length() > 0);
    }

    @Test
    public void aThreadThatCannotLoadShowsTheNetworkFaultAndDoesNotShareYet() throws Exception {
        // Nothing listens on port 1, so the thread cannot load.
        CbbConfig.BASE_URL = "http://127.0.0.1:1/rest";
        Activity thread = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsMessageActivity.class)
                .putExtra("topicId", 1L));
        Harness.waitForText(thread.findViewById(R.id.myEmptyView), thread.getString(R.string.net_fault));
        thread.findViewById(R.id.title_menu1).performClick();
        // Sharing does nothing while the topic has not loaded.
        assertNull(shadowOf(thread).getNextStartedActivity());
    }
}
