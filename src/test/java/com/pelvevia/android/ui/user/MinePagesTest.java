/*
 * Drives the "mine" tab screens through Robolectric against the backend that Harness supplies.
 * Each test then checks what the screens show and what reached either the backend store or the
 * phone's SQLite database. The cards and locked helpers read the wallet tables back through
 * DBManager and SQLOperateImpl, closing the database after each read. Several tests set static
 * fields of CbbConfig or LocationManagerProxy, which outlive one test. So each test sets what it
 * needs before opening a screen, and the city override is restored in a finally block.
 */
package com.pelvevia.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserCard;
import com.pelvevia.android.ui.user.act.MyCardActivity;
import com.pelvevia.android.ui.user.act.MycarActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.SQLOperateImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import backend.Backend;

/** Pages of the "mine" tab: coins, the card wallet kept on the phone (and its lock), and my car. */
@RunWith(RobolectricTestRunner.class)
public class MinePagesTest {

    /**
     * Reset per test in setUp; its store is queried to see what the app actually sent, independent
     * of what the screens display.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Waits until the fan count reads "粉丝 0", as it does for a fresh account, so the page has
     * finished loading before a test clicks anything on it.
     */
    private static Activity openMine() throws Exception {
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class));
        Harness.waitForText(mine.findViewById(R.id.myboboo_fansNum), "粉丝 0");
        return mine;
    }

    private static Activity open(Class<?> screen) throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * The database is opened on the manager before the operations object is returned; callers take
     * the handle from dbm.getDatabase() and must close dbm themselves.
     */
    private static SQLOperateImpl db(DBManager dbm) {
        dbm.openDatabase();
        return new SQLOperateImpl();
    }

    /**
     * Reads the wallet rows for this user id straight from the phone database, so the check does
     * not depend on what the wallet list renders.
     */
    private static List<UserCard> cards(User user) {
        DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
        List<UserCard> cards = db(dbm).findCards(dbm.getDatabase(), user.getUserId());
        dbm.closeDatabase();
        return cards;
    }

    /**
     * Same open, read and close pattern as cards, for the per-user lock flag.
     */
    private static boolean locked(User user) {
        DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
        boolean locked = db(dbm).isLock(dbm.getDatabase(), user.getUserId());
        dbm.closeDatabase();
        return locked;
    }

    /** Phone login (loginType 3), as the lock requires, then the wallet locked from its title bar. */
    private static void lockWallet() throws Exception {
        // isLock is a static that an earlier lock may have left set, so it is cleared first; with
        // it false, one click on the title button locks the wallet.
        CbbConfig.loginType = 3;
        CbbConfig.isLock = false;
        Activity wallet = open(MyCardActivity.class);
        wallet.findViewById(R.id.title_textsRight1).performClick();
        // After the click the button's label becomes "解锁", which is how the helper confirms the
        // lock took.
        assertEquals("解锁", ((TextView) wallet.findViewById(R.id.title_textsRight1)).getText().toString());
    }

    @Test
    public void coinsShowTheBalanceTheHistoryAndTheLatestNotice() throws Exception {
        User me = Harness.signIn("13913040101", "pass41", "攒币");
        for (int i = 0; i < 6; i++) {
            // Six score updates for the same user, each of which should add one row to the coin
            // history beside the registration row a new account already has, giving the 7 rows
            // checked below.
            Harness.post("/user/updateScore", new JSONObject().put("userId", me.getUserId()).put("type", "x"));
        }
        Activity mine = openMine();
        mine.findViewById(R.id.myboboo_gold).performClick();
        Activity gold = Harness.open(shadowOf(mine).getNextStartedActivity());
        ListView list = (ListView) gold.findViewById(R.id.gold_list);
        Harness.waitForText(list, "分享奖励");
        assertTrue(Harness.texts(list).contains("已攒得:22包币"));
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // getWrappedAdapter counts only the data rows; the header and footer views the ListView
        // wraps around them are left out.
        assertEquals(7, rows.getWrappedAdapter().getCount());
        // all seven came in one page of ten: no "more" footer
        assertEquals(View.GONE, rows.getView(rows.getCount() - 1, null, list).getVisibility());
        // getLatestDialog returns the most recently shown dialog, here the notice the coin page
        // opens by itself.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(notice.getWindow().getDecorView()).get(0).startsWith("包币说明"));
    }

    @Test
    public void aCardPhotoIsNamedKeptOnThePhoneShownLargeAndDeleted() throws Exception {
        User me = Harness.signIn("13913040102", "pass42", "证件");
        Activity mine = openMine();
        mine.findViewById(R.id.myboboo_cardBtn).performClick();
        Activity wallet = Harness.open(shadowOf(mine).getNextStartedActivity());
        // usePhotoBtn starts a picker activity for a result, which the test answers itself.
        wallet.findViewById(R.id.card_addPic).performClick();
        wallet.findViewById(R.id.usePhotoBtn).performClick();
        Intent pick = shadowOf(wallet).getNextStartedActivityForResult().intent;
        // The picker's answer is a file URI to a real PNG written by ProfileTest.photo, so the
        // wallet has an actual image to work with.
        shadowOf(wallet).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(ProfileTest.photo()))));
        // With a picture chosen, the wallet starts a second screen for a result, where the card
        // gets its name.
        Intent post = shadowOf(wallet).getNextStartedActivityForResult().intent;
        Activity posts = Harness.open(post);
        ((EditText) posts.findViewById(R.id.cardPost_text)).setText("驾驶证");
        posts.findViewById(R.id.title_textsRight1).performClick();
        // Saving finishes that screen; its result code is then handed back to the wallet by hand,
        // because Robolectric does not deliver results between activities on its own.
        Harness.waitFor(posts::isFinishing);
        shadowOf(wallet).receiveResult(post, shadowOf(posts).getResultCode(), null);
        ListView list = (ListView) wallet.findViewById(R.id.mycard_list);
        Harness.waitForText(list, "驾驶证");
        List<UserCard> stored = cards(me);
        assertEquals(1, stored.size());
        // The card's image field holds a path, and the upload must exist under that path prefixed
        // with "/pelvevia-card"; a null find means nothing was uploaded.
        assertTrue(backend.store.find("uploads", "key", "/pelvevia-card" + stored.get(0).getImage()) != null);

        // Clicking the row starts the large view for a result.
        list.getChildAt(0).performClick();
        Intent big = shadowOf(wallet).getNextStartedActivityForResult().intent;
        Activity show = Harness.open(big);
        assertTrue(Harness.texts(show.getWindow().getDecorView()).contains("驾驶证"));
        // title_textsRight2 asks for confirmation, and in that dialog custom_dialog_negative is
        // the button that confirms deletion.
        show.findViewById(R.id.title_textsRight2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        // Result code 5 is what the large view returns after a delete; passing it back makes the
        // wallet drop the card from both the database and the list.
        assertEquals(5, shadowOf(show).getResultCode());
        shadowOf(wallet).receiveResult(big, 5, null);
        assertEquals(0, cards(me).size());
        assertFalse(Harness.texts(list).contains("驾驶证"));
    }

    @Test
    public void aLockedWalletOpensWithTheLoginPasswordAndEachUserKeepsTheirOwnLock() throws Exception {
        // Another user locks first, so the test can show the lock is stored per user id rather
        // than as one flag for the phone.
        User other = Harness.signIn("13913040103", "pass43", "别人");
        lockWallet();
        User me = Harness.signIn("13913040104", "pass44", "锁钱包");
        assertFalse(locked(me));
        // lockWallet clears the static isLock again, so the second user's lock also starts from
        // unlocked.
        lockWallet();
        assertTrue(locked(me));
        // Locking for the second user left the first user's lock set.
        assertTrue(locked(other));
        Activity mine = openMine();
        // The lock icon on the mine screen reflects the stored lock.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.lock_icon).getVisibility());
        mine.findViewById(R.id.myboboo_cardBtn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.custom_dialog_pass)).setText("pass44");
        // The password typed is the signed-in user's login password, and custom_dialog_negative
        // submits it.
        ask.findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> !ask.isShowing());
        // The wallet screen is started only after the dialog has closed.
        assertEquals(MyCardActivity.class.getName(),
                shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongWalletPasswordIsRefusedAndTheWalletStaysShut() throws Exception {
        Harness.signIn("13913040105", "pass45", "输错");
        lockWallet();
        Activity mine = openMine();
        mine.findViewById(R.id.myboboo_cardBtn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText pass = (EditText) ask.findViewById(R.id.custom_dialog_pass);
        pass.setText("nope");
        ask.findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password clears the field and keeps the dialog open for another try.
        assertEquals("", pass.getText().toString());
        assertTrue(ask.isShowing());
        // Nothing is started, so the wallet stays shut.
        assertNull(shadowOf(mine).getNextStartedActivity());
    }

    @Test
    public void myCarsPlateFrameEngineAndCityAreSavedAndShownAgain() throws Exception {
        User me = Harness.signIn("13913040106", "pass46", "有车");
        Activity car = open(MycarActivity.class);
        // Idling lets the screen finish its start-up work before the city button is used.
        Harness.idle();
        car.findViewById(R.id.mycar_cityBtn).performClick();
        ListView cities = (ListView) car.findViewById(R.id.mycar_cityList);
        Harness.waitForText(cities, "北京市");
        // The first click on item 0 picks the first province, 北京市, and the list then holds its
        // cities; the second click on item 0 picks the first city.
        cities.performItemClick(null, 0, 0);
        cities.performItemClick(null, 0, 0);
        assertEquals("北京", ((TextView) car.findViewById(R.id.mycar_cityNo)).getText().toString());
        ((EditText) car.findViewById(R.id.mycar_number)).setText("A12345");
        ((EditText) car.findViewById(R.id.mycar_chassis)).setText("LSV0001");
        ((EditText) car.findViewById(R.id.mycar_engine)).setText("EN9999");
        car.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stored = backend.store.find("userCars", "userId", me.getUserId());
        // The typed plate gains the prefix 京, the prefix LocalDatabaseTest reads for 北京市, and the
        // city is saved by its region id 110100.
        assertEquals("京A12345", stored.getString("carNum"));
        assertEquals("LSV0001", stored.getString("frameNum"));
        assertEquals("EN9999", stored.getString("engineNum"));
        assertEquals("110100", stored.getString("cityId"));

        // A new screen has to load the saved car back and show the city again.
        Activity again = open(MycarActivity.class);
        Harness.waitForText(again.findViewById(R.id.mycar_number), "A12345");
        assertEquals("EN9999", ((TextView) again.findViewById(R.id.mycar_engine)).getText().toString());
        assertEquals("北京", ((TextView) again.findViewById(R.id.mycar_cityNo)).getText().toString());
    }

    @Test
    public void withoutASavedCarMyCarShowsTheCityWhereIAm() throws Exception {
        Harness.signIn("13913040107", "pass47", "没车");
        // The car screen falls back to this static location when no car is saved; the finally
        // block restores 北京市 so later tests in the same run see the usual location.
        LocationManagerProxy.city = "上海市";
        try {
            Activity car = open(MycarActivity.class);
            Harness.waitForText(car.findViewById(R.id.mycar_cityNo), "上海");
        } finally {
            LocationManagerProxy.city = "北京市";
        }
    }
}
