/*
 * Exercises the main screen's popup menu entries for the mine tab, feedback, sharing and settings
 * under Robolectric. menu() opens the popup from the title bar and returns its content view, and
 * feedback() builds on it to reach AdviceActivity. Where a step needs a login, the test signs in
 * through Harness and then hands the waiting activity result 101, the code the login screen
 * returns. Results are checked in the UI and in the backend store.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.shared.AdviceActivity;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.setting.SettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/** The main screen's menu: mine, feedback, sharing the app and settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Lets tests read the "users" and "feedbacks" collections to check what the screens sent.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static Activity main() throws Exception {
        // Opens the main screen directly, skipping the start and guide flow.
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Opens the menu from the title bar and returns the menu's content. */
    private static View menu(Activity main) {
        main.findViewById(R.id.title_menu1).performClick();
        // The application shadow records the most recent popup window, which here is the menu just
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails early if the click opened no popup, instead of reading views from an older one.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The feedback screen as the menu opens it. */
    private static Activity feedback(Activity main) throws Exception {
        menu(main).findViewById(R.id.menu_suggestion).performClick();
        // Starts the activity from the intent the menu item recorded.
        Activity advice = Harness.open(shadowOf(main).getNextStartedActivity());
        assertEquals(AdviceActivity.class, advice.getClass());
        return advice;
    }

    @Test
    public void mineAsksForTheLoginFirstThenOpensTheMineTabAndSettingsOpenTheSettings() throws Exception {
        Activity main = main();
        View menu = menu(main);
        // Logged out, the menu shows the login label in place of the user's entry.
        assertTrue(Harness.texts(menu).contains("登录"));
        menu.findViewById(R.id.menu_my).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
        // 101 is the request code that the login result is later delivered with.
        assertEquals(101, login.requestCode);
        // Signs in outside the UI, then delivers result 101 as if the login screen had finished.
        Harness.signIn("13960000011", "secret6", "小王");
        shadowOf(main).receiveResult(login.intent, 101, null);
        // The menu is opened again so its labels are read after the login result arrived.
        menu = menu(main);
        assertTrue(Harness.texts(menu).contains("我的包包"));
        menu.findViewById(R.id.menu_my).performClick();
        // Index 4 is the last of the five tabs, the mine tab, selected once a user is logged in.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_viewPager)).getCurrentItem());
        menu(main).findViewById(R.id.menu_option).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);
    }

    @Test
    public void feedbackIsSentAndThanked() throws Exception {
        Activity advice = feedback(main());
        ((EditText) advice.findViewById(R.id.advice)).setText("希望增加违章提醒");
        // Logged out, 提交 asks for the login first; the text stays and is sent once logged in.
        advice.findViewById(R.id.c_txt_btn).performClick();
        // The submit is diverted to login while logged out, and the typed text stays in the field.
        ShadowActivity.IntentForResult login = shadowOf(advice).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
        User user = Harness.signIn("13960000012", "secret6", "提建议的");
        shadowOf(advice).receiveResult(login.intent, 101, null);
        advice.findViewById(R.id.c_txt_btn).performClick();
        // Waits for the thank-you panel, which appears after the backend accepts the feedback.
        Harness.waitForText(advice.getWindow().getDecorView(), "感谢你的反馈！");
        // The thank-you panel is all but transparent over the white form: its text must not be white.
        assertTrue(((TextView) advice.findViewById(R.id.closeMenu)).getCurrentTextColor() != Color.WHITE);
        List<JSONObject> sent = backend.store.where("feedbacks", "userId", user.getUserId());
        // Exactly one stored entry shows that the first click, made while logged out, sent
        // nothing.
        assertEquals(1, sent.size());
        assertEquals("希望增加违章提醒", sent.get(0).getString("textContent"));
        advice.findViewById(R.id.closeMenu).performClick();
        // Tapping closeMenu finishes the feedback screen.
        assertTrue(advice.isFinishing());
    }

    @Test
    public void anEmptyFeedbackIsRefused() throws Exception {
        User user = Harness.signIn("13960000013", "secret6", "没话说");
        Activity advice = feedback(main());
        advice.findViewById(R.id.c_txt_btn).performClick();
        Harness.idle();
        // An empty text is refused with a toast, the thank-you panel stays GONE and nothing is
        // stored.
        assertEquals("请输入您的建议", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, advice.findViewById(R.id.menu).getVisibility());
        assertTrue(backend.store.where("feedbacks", "userId", user.getUserId()).isEmpty());
    }

    @Test
    public void sharingTheAppAddsCoins() throws Exception {
        User user = Harness.signIn("13960000014", "secret6", "分享者");
        // Coins are read before sharing so the increase can be checked as a difference.
        int coins = backend.store.find("users", "userId", user.getUserId()).getInt("score");
        Activity main = main();
        menu(main).findViewById(R.id.menu_shared).performClick();
        ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SharedActivity.SHARED_FRIEND, share.intent.getStringExtra("type"));
        // Sharing is started for a result with code 601 and the SHARED_FRIEND type.
        assertEquals(601, share.requestCode);
        Activity sheet = Harness.open(share.intent);
        sheet.findViewById(R.id.shareWxFriends).performClick();
        Harness.waitFor(sheet::isFinishing);
        // The toast reports +2, and the stored score must rise by the same 2.
        assertEquals("分享成功:+2包币", ShadowToast.getTextOfLatestToast());
        assertEquals(coins + 2, backend.store.find("users", "userId", user.getUserId()).getInt("score"));
    }
}
