/*
 * Robolectric tests that drive the forum screens against a local backend through Harness and check
 * the outcome in both the UI and backend.store. Each test signs users in and seeds topics by
 * posting straight to the backend, then opens a board or the main tab and works it as a finger
 * would. The static helpers find rows by their shown text, scrolling the list because a ListView
 * only has children for visible positions. They also read the long-press menu, measure the
 * pull-refresh header, and simulate a pull gesture. The last signIn before a screen opens decides
 * who is acting.
 */
package com.pelvevia.android.ui.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** The forum's boards (FragmentBbs, tab 1) and one board's topic tabs (BbsActivity with FragmentPager). */
@RunWith(RobolectricTestRunner.class)
public class BbsBoardTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Resets the app's addresses and session for every test; the backend and its store persist
        // across tests.
        backend = Harness.backend();
    }

    /**
     * Seeds a topic without the UI and returns the id the backend assigned.
     */
    static long topic(User who, int board, String text) throws Exception {
        return Harness.post("/bbsTopic/save", new JSONObject().put("userId", who.getUserId())
                .put("bbsTypeId", board).put("content", text)).getJSONObject("data").getLong("topicId");
    }

    static Activity board(int typeId, String name) throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsActivity.class)
                .putExtra("typeId", typeId).putExtra("typeName", name));
    }

    /** The list of the board's first tab. */
    static ListView topics(Activity board) {
        // Fragments come from the pager's adapter, so this is the first tab's list even when
        // another tab is showing.
        ViewPager pager = (ViewPager) board.findViewById(R.id.bbs_pager);
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.bbs_list);
    }

    /** The list of the board's tab i, once a user has tapped that tab. */
    private static ListView tab(Activity board, int i) {
        ((GridView) board.findViewById(R.id.bbs_top)).getChildAt(i).performClick();
        // Idling lets the tap switch the pager and the tab's fragment load before its list is
        // read.
        Harness.idle();
        ViewPager pager = (ViewPager) board.findViewById(R.id.bbs_pager);
        return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.bbs_list);
    }

    /** The list row that shows this text, once it does (scrolled to as a user would). */
    static View row(final ListView list, final String text) throws Exception {
        final View[] found = new View[1];
        try {
            // Polls until a row shows the text. On a time-out it reports every row's texts so the
            // failure shows what was listed instead.
            Harness.waitFor(() -> (found[0] = find(list, text)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + all(list));
        }
        return found[0];
    }

    private static View find(ListView list, String text) {
        // Checks the rows on screen, then scrolls one position further and checks again, up to the
        // adapter's count including header and footer rows.
        for (int p = 0; p < list.getCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Harness.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(p);
            Harness.idle();
        }
        return null;
    }

    /** The texts of every row of the list, scrolling through it. */
    static List<String> all(ListView list) {
        // Keyed by absolute position, so rows seen again while scrolling replace their earlier
        // entry and the output keeps list order without duplicates.
        java.util.TreeMap<Integer, List<String>> rows = new java.util.TreeMap<Integer, List<String>>();
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            Harness.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.put(list.getFirstVisiblePosition() + i, Harness.texts(list.getChildAt(i)));
            }
        }
        List<String> out = new ArrayList<String>();
        for (List<String> texts : rows.values()) {
            out.addAll(texts);
        }
        return out;
    }

    /** The entries of the menu a long press shows. */
    static String menuShown() throws Exception {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list);
        // Waits for the cancel entry, which the menus asserted in these tests end with, so the
        // menu has been drawn before it is read.
        Harness.waitForText(list, "取消");
        return Harness.texts(list).toString();
    }

    /** The height the pull-refresh header takes above the first row (0 while hidden). */
    static int header(ListView list) {
        list.setSelection(0);
        Harness.idle();
        // Measures the header row's parent, the part that grows while pulling. Scrolling to
        // position 0 first keeps the header attached to the list.
        return ((View) list.findViewById(R.id.cbb_header_content).getParent()).getHeight();
    }

    /** A finger pulls the list down from its top and lets go; the header shows while it pulls. */
    static void pullDown(ListView list) {
        // Drags from y=10 down to 800 in steps of 100, then checks the header is showing before
        // the release triggers the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 100; y <= 800; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        assertTrue(header(list) > 0);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    static void menu(int index) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list))
                .performItemClick(null, index, 0);
    }

    private static Activity bbsTab() throws Exception {
        // Starts the app as the launcher does and follows the splash screens. It then selects
        // pager page 1, which the helper treats as the forum tab.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
        Activity main = Harness.follow(Harness.open(launcher));
        ((ViewPager) main.findViewById(R.id.main_viewPager)).setCurrentItem(1);
        return main;
    }

    @Test
    public void aBoardFromTheBbsTabOpensItsTopicTabs() throws Exception {
        User other = Harness.signIn("13970000101", "pass01", "求助者");
        topic(other, 2, "刹车异响怎么办");
        Harness.signIn("13970000102", "pass02", "看帖人");
        Activity main = bbsTab();
        ListView boards = (ListView) main.findViewById(R.id.bbs_main_list);
        // The expected topic count comes from the backend store, so the test holds for whatever
        // topics the backend seeds for board 2.
        int count = backend.store.where("bbsTopics", "bbsTypeId", 2).size();
        row(boards, "共" + count + "个话题");
        row(boards, "求助问答").performClick();
        Activity board = Harness.open(shadowOf(main).getNextStartedActivity());
        assertEquals("求助问答", ((TextView) board.findViewById(R.id.title_text)).getText().toString());
        List<String> tabs = Harness.texts(board.findViewById(R.id.bbs_top));
        // For a signed-in user with no car model set, the board shows these three tabs.
        assertEquals("[最新, 精华, 待回复]", tabs.toString());
        row(topics(board), "刹车异响怎么办");
    }

    @Test
    public void eachTabListsTheBoardsTopicsByItsOwnRule() throws Exception {
        JSONObject model = new JSONObject().put("brandId", 1).put("seriesId", 2).put("specsId", 31);
        User same = Harness.signIn("13970001001", "pass01", "同款车主");
        // Both users get the same brand, series and spec. The second user is also marked as having
        // a car, and the test then taps a fourth tab, at index 3.
        Harness.post("/userCar/updateCarType", model.put("userId", same.getUserId()));
        String mine = "同款车主的求助1001";
        topic(same, 2, mine);
        // Relies on a topic and an essence topic that the backend already holds for board 2. The
        // reply below gives the first one an answer.
        long answered = backend.store.where("bbsTopics", "content", "仪表盘上亮了一个黄色感叹号是什么意思").get(0)
                .getLong("topicId");
        Harness.post("/bbsReply/save", new JSONObject().put("userId", same.getUserId()).put("topicId", answered)
                .put("content", "是胎压报警"));
        User me = Harness.signIn("13970001002", "pass02", "看标签的");
        Harness.post("/userCar/updateCarType", model.put("userId", me.getUserId()));
        me.setUserCar(true);
        Activity board = board(2, "求助问答");

        ListView newest = tab(board, 0);
        row(newest, "仪表盘上亮了一个黄色感叹号是什么意思");
        List<String> shown = all(newest);
        // On the newest tab the just-posted topic must come before the older seeded one.
        assertTrue(shown.indexOf(mine) < shown.indexOf("仪表盘上亮了一个黄色感叹号是什么意思"));
        assertTrue(shown.contains("精华冷车启动抖动的常见原因和排查顺序"));
        ListView essence = tab(board, 1);
        row(essence, "精华冷车启动抖动的常见原因和排查顺序");
        assertFalse(all(essence).contains(mine));
        assertFalse(all(essence).contains("仪表盘上亮了一个黄色感叹号是什么意思"));
        ListView open = tab(board, 2);
        row(open, mine);
        row(open, "精华冷车启动抖动的常见原因和排查顺序");
        // The answered topic is left out of the tab at index 2, while the unanswered topic and the
        // essence topic are shown.
        assertFalse(all(open).contains("仪表盘上亮了一个黄色感叹号是什么意思"));
        ListView sameModel = tab(board, 3);
        row(sameModel, mine);
        assertFalse(all(sameModel).contains("精华冷车启动抖动的常见原因和排查顺序"));
    }

    @Test
    public void topicsRefreshAndLoadMoreUntilTheEnd() throws Exception {
        User me = Harness.signIn("13970000201", "pass01", "游记多");
        for (int i = 1; i <= 6; i++) {
            topic(me, 3, "游记第" + i + "篇");
        }
        // Touch mode is needed for the list's pull-to-refresh to react to the dispatched motion
        // events.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the list
        Activity board = board(3, "自驾游记");
        ListView list = topics(board);
        row(list, "游记第6篇");
        assertEquals(0, header(list));
        int all = backend.store.where("bbsTopics", "bbsTypeId", 3).size();
        View more = list.findViewById(R.id.cbb_footer_content);
        // Taps the load-more footer until it hides. Each round waits until the count grows or the
        // footer goes, so an empty last page can't hang the loop.
        while (more.getVisibility() == View.VISIBLE) {
            int before = list.getAdapter().getCount();
            more.performClick();
            Harness.waitFor(() -> list.getAdapter().getCount() > before || more.getVisibility() != View.VISIBLE);
        }
        // Once the footer hides, every stored topic of board 3 is in the list, header and footer
        // rows excluded.
        assertEquals(all, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        topic(me, 3, "刷新后的新游记");
        pullDown(list);
        row(list, "刷新后的新游记");
        // A refresh reloads only the first page, which these assertions expect to hold 5 topics,
        // and the header closes again.
        Harness.waitFor(() -> list.getAdapter().getCount() == 5 + list.getHeaderViewsCount()
                + list.getFooterViewsCount());
        assertEquals(0, header(list));
    }

    @Test
    public void aNewTopicWithAPhotoIsPostedAfterLoginAndShowsFirst() throws Exception {
        Activity board = board(1, "车友交流");
        // Before login the write button asks the user to sign in; its negative button is what
        // opens the login screen.
        board.findViewById(R.id.title_menu1).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(ask.getWindow().getDecorView()).contains("社区功能需要登录"));
        ask.findViewById(R.id.custom_dialog_negative).performClick();
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(board).getNextStartedActivityForResult().intent.getComponent().getClassName());
        User me = Harness.signIn("13970000301", "pass01", "发帖人");
        board.findViewById(R.id.title_menu1).performClick();
        Intent write = shadowOf(board).getNextStartedActivityForResult().intent;
        Activity posts = Harness.open(write);
        ((EditText) posts.findViewById(R.id.bbs_posts_text)).setText("今天洗车了");
        posts.findViewById(R.id.bbs_posts_addPic).performClick();
        Intent pick = shadowOf(posts).getNextStartedActivityForResult().intent;
        assertEquals(ChoseAcvivity.class.getName(), pick.getComponent().getClassName());
        Activity chose = Harness.open(pick);
        ((GridView) chose.findViewById(R.id.chose_grid)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(chose).getNextStartedActivityForResult().intent;
        // Picking grid item 0 in the picker launches the camera. The test writes a 60×40 JPEG to
        // the output path itself, then returns the picker's result to the post screen.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(new File(out.getPath())));
        shadowOf(chose).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(posts).receiveResult(pick, shadowOf(chose).getResultCode(), shadowOf(chose).getResultIntent());
        posts.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(posts::isFinishing);
        assertEquals(204, shadowOf(posts).getResultCode());
        JSONObject stored = backend.store.where("bbsTopics", "userId", me.getUserId()).get(0);
        assertEquals("今天洗车了", stored.getString("content"));
        String url = stored.getJSONArray("images").getJSONObject(0).getString("url");
        // Exactly one upload's key ends with the stored URL, so the photo was uploaded once and
        // the topic refers to that upload.
        assertEquals(1, backend.store.all("uploads").stream().filter(u -> u.optString("key").endsWith(url)).count());
        // Returning 204 to the board makes it reload, and the new topic must come right after the
        // header rows.
        shadowOf(board).receiveResult(write, 204, shadowOf(posts).getResultIntent());
        ListView list = topics(board);
        Harness.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
        assertEquals(list.getHeaderViewsCount(), list.getPositionForView(row(list, "今天洗车了")));
    }

    @Test
    public void aTopicWhoseDialogIsClosedDuringItsUploadIsNotSent() throws Exception {
        User me = Harness.signIn("13970000402", "pass02", "关对话框");
        Activity posts = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsPostsActivity.class)
                .putExtra("id", 1));
        ((EditText) posts.findViewById(R.id.bbs_posts_text)).setText("洗车水蜡好用");
        posts.findViewById(R.id.bbs_posts_addPic).performClick();
        File photo = File.createTempFile("wax", ".jpg");
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(photo));
        // Delivers one album photo with result code 2002, the same way the picker would.
        shadowOf(posts).receiveResult(shadowOf(posts).getNextStartedActivityForResult().intent, 2002,
                new Intent().putExtra("image", new String[] {photo.getPath()}));
        // The dialog is closed before the upload runs, so its callback fails the identity check
        // and no topic is saved. The post screen also stays open.
        Harness.submitAndCloseTheDialogDuringUploads(posts.findViewById(R.id.title_textsRight1));
        assertTrue(backend.store.where("bbsTopics", "userId", me.getUserId()).isEmpty());
        assertFalse(posts.isFinishing());
    }

    @Test
    public void anEmptyTopicIsRefusedAndNothingIsSent() throws Exception {
        User me = Harness.signIn("13970000401", "pass01", "空帖");
        Activity posts = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsPostsActivity.class)
                .putExtra("id", 1));
        ((EditText) posts.findViewById(R.id.bbs_posts_text)).setText("   ");
        posts.findViewById(R.id.title_textsRight1).performClick();
        Harness.idle();
        assertEquals("内容不能为空!!", ShadowToast.getTextOfLatestToast());
        assertFalse(posts.isFinishing());
        assertTrue(backend.store.where("bbsTopics", "userId", me.getUserId()).isEmpty());
    }

    @Test
    public void praiseReportCopyShieldAndDeleteFromTheList() throws Exception {
        User other = Harness.signIn("13970000501", "pass01", "别人");
        long theirs = topic(other, 1, "别人的话题501");
        User me = Harness.signIn("13970000502", "pass02", "我502");
        long mine = topic(me, 1, "我的话题502");
        Activity board = board(1, "车友交流");
        ListView list = topics(board);
        row(list, "别人的话题501").findViewById(R.id.bbs_itemtPraiseBtn).performClick();
        // The praise count shown in the row and the praiseCount in the store both become 1.
        Harness.waitFor(() -> "1".equals(((TextView) row(list, "别人的话题501")
                .findViewById(R.id.bbs_itemtPraiseCount)).getText().toString()));
        assertEquals(1, backend.store.find("bbsTopics", "topicId", theirs).getInt("praiseCount"));
        row(list, "我的话题502").findViewById(R.id.bbs_itemtPraiseBtn).performClick();
        assertEquals("自己不能对自己点赞!", ShadowToast.getTextOfLatestToast());

        row(list, "别人的话题501").performLongClick();
        // Another user's topic offers copy, shield, report and cancel. After a report, the report
        // entry is gone from the next menu.
        assertEquals("[复制文字, 屏蔽, 举报, 取消]", menuShown());
        menu(2);
        Harness.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.store.where("topicReports", "topicId", theirs).size());
        row(list, "别人的话题501").performLongClick();
        assertEquals("[复制文字, 屏蔽, 取消]", menuShown());
        menu(0);
        ClipboardManager clip = (ClipboardManager) board.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("别人的话题501", clip.getPrimaryClip().getItemAt(0).getText().toString());
        row(list, "别人的话题501").performLongClick();
        // Entry 1 shields another user's topic, which removes it from the list and stores a
        // shielding record.
        menu(1);
        Harness.waitFor(() -> !all(list).contains("别人的话题501"));
        assertEquals(1, backend.store.where("topicShieldings", "topicId", theirs).size());

        row(list, "我的话题502").performLongClick();
        // On the user's own topic, entry 1 deletes it. The backend no longer finds it, while the
        // other user's topic remains.
        menu(1);
        Harness.waitFor(() -> !all(list).contains("我的话题502"));
        assertNull(backend.store.find("bbsTopics", "topicId", mine));
        assertNotNull(backend.store.find("bbsTopics", "topicId", theirs));
    }

    @Test
    public void aTopicIsSharedAndTheShareEarnsCoins() throws Exception {
        User other = Harness.signIn("13970000801", "pass01", "被分享");
        topic(other, 1, "值得分享的话题801");
        User me = Harness.signIn("13970000802", "pass02", "分享者");
        int score = backend.store.find("users", "userId", me.getUserId()).getInt("score");
        Activity board = board(1, "车友交流");
        // Tapping the share count opens the share screen for a result, with the topic's text as
        // its content.
        row(topics(board), "值得分享的话题801").findViewById(R.id.bbs_itemtSharedCount).performClick();
        Intent share = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(SharedActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("值得分享的话题801", share.getStringExtra("content"));
        Activity shared = Harness.open(share);
        shared.findViewById(R.id.shareWxFriends).performClick();
        Harness.waitFor(shared::isFinishing);
        int now = backend.store.find("users", "userId", me.getUserId()).getInt("score");
        // The toast must state exactly the score gained, taken from the store before and after
        // sharing.
        assertTrue(now > score);
        assertEquals("分享成功:+" + (now - score) + "包币", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchFindsTopicsOfABoardAndDiaries() throws Exception {
        User me = Harness.signIn("13970000601", "pass01", "搜索者");
        long found = topic(me, 1, "轮胎气压多少合适601");
        topic(me, 2, "轮胎气压别的版块601");
        Harness.post("/record/save", new JSONObject().put("userId", me.getUserId()).put("recordTypeId", 1)
                .put("content", "换了四条轮胎601").put("images", new JSONArray()));
        Activity main = bbsTab();
        ListView boards = (ListView) main.findViewById(R.id.bbs_main_list);
        row(boards, "车友交流");
        main.findViewById(R.id.bbs_main_searchBtn).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.bbs_main_searchView).getVisibility() == View.VISIBLE);
        EditText text = (EditText) main.findViewById(R.id.bbs_main_searchText);
        text.setText("轮胎");
        text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) main.findViewById(R.id.bbs_search_list);
        TextView title = (TextView) row(results, "轮胎气压多少合适601").findViewById(R.id.item_content);
        // The first line ends at the text's length, which means the matched title fits on one
        // line.
        assertEquals(title.getText().length(), title.getLayout().getLineEnd(0));
        // The same keyword posted on board 2 must not appear among the rows visible after the
        // default search.
        assertFalse(Harness.texts(results).contains("轮胎气压别的版块601"));
        text.setText("601");
        // The third search option finds the diary entry saved through /record/save.
        main.findViewById(R.id.bbs_main_searchItemText3).performClick();
        row(results, "换了四条轮胎601");
        text.setText("气压");
        main.findViewById(R.id.bbs_main_searchItemText1).performClick();
        row(results, "轮胎气压多少合适601").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BbsMessageActivity.class.getName(), open.getComponent().getClassName());
        // Opening a result must start the topic page with the found topic's id.
        assertEquals(found, open.getLongExtra("topicId", 0));
    }
}
