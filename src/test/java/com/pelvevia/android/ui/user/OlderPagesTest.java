/*
 * Hosts each older profile fragment inside a fresh MyBobooActivity and checks what it displays and
 * what it saves to the backend. Data is seeded through Harness.post before a fragment is hosted,
 * and waitForText then waits for it to show up in the fragment's view. Every call to host opens a
 * new host activity, so fragments hosted earlier in a test do not share a screen.
 */
package com.pelvevia.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.bbs.BbsMessageActivity;
import com.pelvevia.android.ui.user.fragment.FragmentGold;
import com.pelvevia.android.ui.user.fragment.FragmentInfo;
import com.pelvevia.android.ui.user.fragment.FragmentMyboboo;
import com.pelvevia.android.ui.user.fragment.FragmentMycar;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The older "mine" pages (ui/user/fragment): their pager host is gone, so each is shown in the present "mine"
 * host, MyBobooActivity, which gives them the action bar and pager they look up.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderPagesTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static Activity host(SherlockFragment page) throws Exception {
        MyBobooActivity host = (MyBobooActivity) Harness.open(new Intent(RuntimeEnvironment.getApplication(),
                MyBobooActivity.class));
        // commit only schedules the transaction; the idle that follows runs it, so the fragment's
        // getView is not null by the time host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        Harness.idle();
        return host;
    }

    @Test
    public void theOlderHomeInfoAndCoinsPagesShowTheUsersData() throws Exception {
        User fan = Harness.signIn("13913080101", "pass81", "老粉丝");
        User me = Harness.signIn("13913080102", "pass82", "老页面");
        // The fan follows this user, so the home page must show one fan.
        Harness.post("/fans/attention", new JSONObject().put("fromUserId", fan.getUserId())
                .put("toUserId", me.getUserId()));
        FragmentMyboboo home = FragmentMyboboo.newInstance();
        host(home);
        Harness.waitForText(home.getView(), "粉丝 1");
        assertTrue(Harness.texts(home.getView()).contains("10包币"));

        FragmentInfo info = FragmentInfo.newInstance();
        host(info);
        assertTrue(Harness.texts(info.getView()).contains("老页面"));

        FragmentGold gold = FragmentGold.newInstance();
        host(gold);
        ListView list = (ListView) gold.getView().findViewById(R.id.gold_list);
        Harness.waitForText(list, "注册奖励");
        // Only the registration reward exists for this new account, so the wrapped adapter, which
        // leaves out header and footer, has one row.
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void theOlderCarPageListsCitiesAndSavesTheCar() throws Exception {
        User me = Harness.signIn("13913080103", "pass83", "老爱车");
        // regionListData is a static list that earlier tests may have filled; clearing it makes
        // this page fill the region list again.
        CbbConfig.regionListData.clear();
        FragmentMycar page = FragmentMycar.newInstance();
        Activity host = host(page);
        Harness.idle();
        View view = page.getView();
        view.findViewById(R.id.mycar_cityBtn).performClick();
        ListView cities = (ListView) view.findViewById(R.id.mycar_cityList);
        Harness.waitForText(cities, "上海市");
        // Item 1 is the second province, 上海市, and item 0 of its cities is picked next, giving 上海
        // and city id 310100.
        cities.performItemClick(null, 1, 1);
        cities.performItemClick(null, 0, 0);
        assertEquals("上海", ((TextView) view.findViewById(R.id.mycar_cityNo)).getText().toString());
        ((EditText) view.findViewById(R.id.mycar_number)).setText("B54321");
        ((EditText) view.findViewById(R.id.mycar_chassis)).setText("LFV0002");
        ((EditText) view.findViewById(R.id.mycar_engine)).setText("EN0002");
        // This save button is title_textsRight on the host, not the title_textsRight1 the newer
        // screens use.
        host.findViewById(R.id.title_textsRight).performClick();
        Harness.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stored = backend.store.find("userCars", "userId", me.getUserId());
        // The 沪 prefix comes from the chosen province.
        assertEquals("沪B54321", stored.getString("carNum"));
        assertEquals("310100", stored.getString("cityId"));
    }

    @Test
    public void theOldestCopiesListCoinsFavouritesAndTopicsAndOpenATopic() throws Exception {
        User me = Harness.signIn("13913080104", "pass84", "最老页");
        Harness.post("/userCollect/addBroadcastMsg", new JSONObject().put("userId", me.getUserId()).put("msgId", 2));
        Harness.post("/bbsTopic/save", new JSONObject().put("userId", me.getUserId()).put("bbsTypeId", 1)
                .put("content", "最老的话题"));
        // Two classes are named FragmentGold, one in this package and one in ui.user.fragment; the
        // full names select the one in this package, and the same applies to FragmentCollect.
        com.pelvevia.android.ui.user.FragmentGold gold = com.pelvevia.android.ui.user.FragmentGold.newInstance();
        host(gold);
        Harness.waitForText(gold.getView(), "注册奖励");
        com.pelvevia.android.ui.user.FragmentCollect collect = com.pelvevia.android.ui.user.FragmentCollect.newInstance();
        host(collect);
        // The title of message 2, which was collected above.
        Harness.waitForText(collect.getView(), "雨天行车安全提示");

        FragmentMybbs bbs = FragmentMybbs.newInstance();
        Activity host = host(bbs);
        ListView topics = (ListView) bbs.getView().findViewById(R.id.mybbs_list);
        Harness.waitForText(topics, "最老的话题");
        // Children before getHeaderViewsCount are header views, so this index is the first topic
        // row.
        topics.getChildAt(topics.getHeaderViewsCount()).performClick();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(BbsMessageActivity.class.getName(), open.getComponent().getClassName());
        // The topic id passed on must be the one the backend stored for the saved topic.
        assertEquals(backend.store.where("bbsTopics", "userId", me.getUserId()).get(0).getLong("topicId"),
                open.getLongExtra("topicId", 0));
    }

    @Test
    public void theOlderInfoPageCropsTheHeadImageChosenInTheGallery() throws Exception {
        Harness.signIn("13913080105", "pass85", "老头像");
        FragmentInfo info = FragmentInfo.newInstance();
        Activity host = host(info);
        info.getView().findViewById(R.id.usePhotoBtn).performClick();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        // The URI is only compared by the assertions below, never read.
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        // The picked image is handed unchanged to the system crop action.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(chosen, crop.getData());
    }
}
