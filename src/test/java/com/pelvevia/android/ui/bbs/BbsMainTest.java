/*
 * Drives the older board list screen, BbsMainActivity, against the in-process Backend: per-board
 * topic counts, opening a board, and searching topics and diaries. Data is created through the
 * backend's REST endpoints (Harness.post or the shared topic helper) before or while the screen is
 * open, and the row and pullDown helpers shared with BbsBoardTest locate rows by text and refresh
 * lists. Search has a topic choice, a diary choice and the keyboard action, and the tests check
 * which kind of result each one brings back. One test points BASE_URL at an unreachable address to
 * exercise the load failure.
 */
package com.pelvevia.android.ui.bbs;

import static com.pelvevia.android.ui.bbs.BbsBoardTest.pullDown;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.row;
import static com.pelvevia.android.ui.bbs.BbsBoardTest.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The older board screen BbsMainActivity: boards with their counts, a board's tabs, and search. */
@RunWith(RobolectricTestRunner.class)
public class BbsMainTest {

    /**
     * Handle to the backend store, used to count and look up stored topics.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets the backend from the harness before any request is made.
        backend = Harness.backend();
    }

    @Test
    public void boardsCountNewTopicsOpenTheirTabsAndSearchFindsTopicsAndDiaries() throws Exception {
        User me = Harness.signIn("13970000901", "pass01", "老版块");
        // One topic on board 3 and one diary are created so the count and both kinds of search
        // have data.
        topic(me, 3, "老界面的游记901");
        Harness.post("/record/save", new JSONObject().put("userId", me.getUserId()).put("recordTypeId", 1)
                .put("content", "老界面的日记901").put("images", new JSONArray()));
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsMainActivity.class));
        ListView boards = (ListView) main.findViewById(R.id.bbs_main_list);
        // The expected count is read from the store rather than fixed, since other tests may add
        // topics to board 3.
        int count = backend.store.where("bbsTopics", "bbsTypeId", 3).size();
        View travel = row(boards, "自驾游记");
        assertTrue(Harness.texts(travel).contains("共" + count + "个话题"));

        // Posting from the reply screen with board id 3 adds a topic; the board list must then
        // show the count plus one.
        Activity posts = Harness.open(new Intent(main, BbsPostsActivity.class).putExtra("id", 3));
        ((EditText) posts.findViewById(R.id.bbs_posts_text)).setText("又一篇游记901");
        posts.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(posts::isFinishing);
        row(boards, "共" + (count + 1) + "个话题");

        row(boards, "自驾游记").performClick();
        // Tapping a board starts BbsActivity with the board's id in the "typeId" extra.
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(BbsActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(3, board.getIntExtra("typeId", 0));

        main.findViewById(R.id.bbs_main_searchBtn).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.bbs_main_searchView).getVisibility() == View.VISIBLE);
        EditText text = (EditText) main.findViewById(R.id.bbs_main_searchText);
        text.setText("901");
        // The third search choice searches diaries, so the diary created above appears.
        main.findViewById(R.id.bbs_main_searchItemText3).performClick();
        ListView results = (ListView) main.findViewById(R.id.bbs_search_list);
        row(results, "老界面的日记901");
        text.setText("游记901");
        // The keyboard search replaces the diary results; neither the diary nor the board-3 topic
        // appears for this text.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.waitFor(() -> !Harness.texts(results).contains("老界面的日记901"));
        assertFalse(Harness.texts(results).contains("老界面的游记901"));
        text.setText("新人报到");
        // The topic is posted after the text is typed, so the following search request must see it
        // on the server.
        Harness.post("/bbsTopic/save", new JSONObject().put("userId", me.getUserId()).put("bbsTypeId", 1).put("content",
                "新人报到901").put("images", new JSONArray().put(new JSONObject().put("url", "/bbs/m9.png"))));
        main.findViewById(R.id.bbs_main_searchItemText1).performClick();
        row(results, "新人报到901").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BbsMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(backend.store.where("bbsTopics", "content", "新人报到901").get(0).getLong("topicId"),
                open.getLongExtra("topicId", 0));
        ((GridView) row(results, "新人报到901").findViewById(R.id.item_picGrid)).getChildAt(0).performClick();
        assertEquals(PhotoViewPagerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typingWhileTheBoardsCannotLoadLeavesTheSearchChoicesHidden() throws Exception {
        // Nothing listens on port 1, so every request fails and the board list cannot load.
        CbbConfig.BASE_URL = "http://127.0.0.1:1/rest";
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsMainActivity.class));
        Harness.waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) main.findViewById(R.id.bbs_main_searchText)).setText("轮胎");
        // With no boards loaded, typing does not show the search choices.
        assertEquals(View.GONE, main.findViewById(R.id.bbs_main_searchItem).getVisibility());
    }

    @Test
    public void theKeyboardSearchAfterADiarySearchRefreshesAsATopicSearch() throws Exception {
        User me = Harness.signIn("13970000911", "pass01", "回车搜");
        topic(me, 1, "回车搜的话题911");
        Harness.post("/record/save", new JSONObject().put("userId", me.getUserId()).put("recordTypeId", 1)
                .put("content", "回车搜的日记911").put("images", new JSONArray()));
        // Touch mode is turned on before the screen opens for this run of the search flow.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsMainActivity.class));
        row((ListView) main.findViewById(R.id.bbs_main_list), "车友交流");
        main.findViewById(R.id.bbs_main_searchBtn).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.bbs_main_searchView).getVisibility() == View.VISIBLE);
        EditText text = (EditText) main.findViewById(R.id.bbs_main_searchText);
        ListView results = (ListView) main.findViewById(R.id.bbs_search_list);
        text.setText("911");
        // The first search choice searches topics.
        main.findViewById(R.id.bbs_main_searchItemText1).performClick();
        row(results, "回车搜的话题911");
        text.setText("回车搜");
        main.findViewById(R.id.bbs_main_searchItemText3).performClick();
        row(results, "回车搜的日记911");
        text.setText("911");
        // After a diary search, the keyboard action searches topics again.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(results, "回车搜的话题911");
        // Pulling down refreshes the last search, which stays a topic search and does not bring
        // the diary back.
        pullDown(results);
        row(results, "回车搜的话题911");
        assertFalse(Harness.texts(results).contains("回车搜的日记911"));
    }
}
