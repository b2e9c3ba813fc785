/*
 * Checks fans and follows, another user's page and a user's topic list against the Harness
 * backend. Follow relations and topics are created by posting straight to the backend. The screens
 * are then opened from the my-page screen and driven by taps. follows reads the backend store to
 * confirm each follow or unfollow was saved. openList waits for a given row text because rows
 * arrive asynchronously.
 */
package com.pelvevia.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Fans and follows (MyFansActivity), another user's page (UserInfoActivity) and a user's topics (UserBbsActivity). */
@RunWith(RobolectricTestRunner.class)
public class FansTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static void follow(User from, User to) throws Exception {
        Harness.post("/fans/attention", new JSONObject().put("fromUserId", from.getUserId())
                .put("toUserId", to.getUserId()));
    }

    private static void topic(User user, String content) throws Exception {
        Harness.post("/bbsTopic/save", new JSONObject().put("userId", user.getUserId()).put("bbsTypeId", 1)
                .put("content", content));
    }

    private boolean follows(User from, User to) {
        // Scans every follows row from this user and returns true on the first whose toUserId
        // matches the target.
        for (JSONObject row : backend.store.where("follows", "fromUserId", from.getUserId())) {
            if (row.optLong("toUserId") == to.getUserId()) {
                return true;
            }
        }
        return false;
    }

    private static Activity openMine(String fans) throws Exception {
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class));
        // Waiting for the fan count text both shows the screen has loaded and checks the expected
        // count.
        Harness.waitForText(mine.findViewById(R.id.myboboo_fansNum), fans);
        return mine;
    }

    /** Opens the list screen the tap started and waits for the row showing text. */
    private static ListView openList(Activity from, int listId, String text) throws Exception {
        // Reads the plain started-activity queue, so it suits only screens that the tap starts
        // without a result.
        Intent next = shadowOf(from).getNextStartedActivity();
        ListView list = (ListView) Harness.open(next).findViewById(listId);
        Harness.waitForText(list, text);
        return list;
    }

    @Test
    public void fansAndFollowsAreListedFollowedBackAndDropped() throws Exception {
        User fan = Harness.signIn("13913070101", "pass71", "粉丝乙");
        User me = Harness.signIn("13913070102", "pass72", "被关注");
        follow(fan, me);
        Activity mine = openMine("粉丝 1");
        mine.findViewById(R.id.myboboo_fansNum).performClick();
        ListView fans = openList(mine, R.id.fans_list, "粉丝乙");
        assertTrue(Harness.texts(fans).contains("+关注"));
        // On a fan not yet followed back, the row button follows them. The label then changes and
        // the store gains the me-to-fan row.
        fans.findViewById(R.id.fans_itemBtn).performClick();
        Harness.waitForText(fans, "相互关注");
        assertTrue(follows(me, fan));

        mine.findViewById(R.id.myboboo_attentionNum).performClick();
        ListView follows = openList(mine, R.id.fans_list, "粉丝乙");
        assertTrue(Harness.texts(follows).contains("取消关注"));
        // On the follows list the same button unfollows, so the follow label returns and the store
        // row is gone.
        follows.findViewById(R.id.fans_itemBtn).performClick();
        Harness.waitForText(follows, "+关注");
        assertFalse(follows(me, fan));
    }

    @Test
    public void anotherUsersPageShowsTheirCountsAndTopicsAndFollowsThemAgain() throws Exception {
        User other = Harness.signIn("13913070103", "pass73", "别的人");
        topic(other, "别人的话题");
        User me = Harness.signIn("13913070104", "pass74", "看别人");
        follow(other, me);
        follow(me, other);
        Activity mine = openMine("粉丝 1");
        mine.findViewById(R.id.myboboo_fansNum).performClick();
        ListView fans = openList(mine, R.id.fans_list, "相互关注");
        Activity fansScreen = (Activity) fans.getContext();
        // The first data row comes after any header views, so its child index is offset by the
        // header count.
        fans.getChildAt(fans.getHeaderViewsCount()).performClick();
        // The user page is started for a result, which is handed back to the fans screen further
        // down.
        Intent page = shadowOf(fansScreen).getNextStartedActivityForResult().intent;
        assertEquals(other.getUserId(), page.getLongExtra("userId", 0));
        Activity info = Harness.open(page);
        View screen = info.getWindow().getDecorView();
        Harness.waitForText(screen, "别人的话题");
        assertTrue(Harness.texts(screen).contains("关注 1"));
        Harness.waitForText(screen, "取消关注");
        // The first tap unfollows and drops the other user's fan count to 0. The second tap
        // follows again and restores 1, leaving the relation as it began.
        info.findViewById(R.id.attention_Btn).performClick();
        Harness.waitForText(screen, "关注");
        assertTrue(Harness.texts(screen).contains("粉丝 0"));
        info.findViewById(R.id.attention_Btn).performClick();
        Harness.waitForText(screen, "取消关注");
        assertTrue(Harness.texts(screen).contains("粉丝 1"));
        assertTrue(follows(me, other));
        assertEquals(10001, shadowOf(info).getResultCode());
        // Robolectric does not pass results between activities, so the user page's result is
        // delivered to the fans screen by hand. The rebuilt row must still show the mutual label.
        shadowOf(fansScreen).receiveResult(page, 10001, shadowOf(info).getResultIntent());
        Harness.idle();
        assertTrue(Harness.texts(fans.getAdapter().getView(fans.getHeaderViewsCount(), null, fans)).contains("相互关注"));

        info.findViewById(R.id.userinfo_bbsBtn).performClick();
        ListView topics = openList(info, R.id.mybbs_list, "别人的话题");
        // Another user's topics show no delete control.
        assertEquals(View.GONE, topics.findViewById(R.id.mybbs_itemDelete).getVisibility());
    }

    @Test
    public void myTopicsAreListedAndMyOwnCanBeDeleted() throws Exception {
        User me = Harness.signIn("13913070105", "pass75", "删话题");
        topic(me, "要删除的话题");
        Activity mine = openMine("粉丝 0");
        mine.findViewById(R.id.myboboo_bbsBtn).performClick();
        ListView topics = openList(mine, R.id.mybbs_list, "要删除的话题");
        topics.findViewById(R.id.mybbs_itemDelete).performClick();
        // On the confirmation dialog, the negative button is the one that deletes. The store and
        // the list are then polled until the topic is gone from both.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> backend.store.where("bbsTopics", "userId", me.getUserId()).isEmpty());
        Harness.waitFor(() -> !Harness.texts(topics).contains("要删除的话题"));
    }
}
