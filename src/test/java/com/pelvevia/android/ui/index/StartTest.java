/*
 * Starts the app the way the launcher does and follows the chain of started activities to the
 * screen that stays open. A first start must pass through the guide; a signed-in user stored in
 * preferences must reach the main screen and be logged into chat. restart() clears the chat
 * singleton and reruns application startup to mimic a new process. A further test switches the
 * main pager through its tabs and waits for the content each one loads.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: InitActivity routes a first start to the guide and a stored user to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Called only to set up the backend for the test; no test here queries the store.
        Harness.backend();
    }

    private static Activity launch() throws Exception {
        // MAIN action with LAUNCHER category, like a launch from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
        // Follows the started activities until the routing settles on one screen.
        return Harness.follow(Harness.open(launcher));
    }

    @Test
    public void firstStartShowsTheGuideThenTheMainScreenWithFiveTabsOnHome() throws Exception {
        Activity guide = launch();
        assertEquals(UserGuideActivity.class, guide.getClass());
        guide.findViewById(R.id.guide_start).performClick();
        Activity main = Harness.follow(guide);
        assertEquals(MainActivity.class, main.getClass());
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_indicator);
        // The indicator holds five tabs, and the pager starts at index 2, the middle one.
        assertEquals(5, tabs.getChildCount());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewPager)).getCurrentItem());
        assertEquals("车包包", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertTrue(main.findViewById(R.id.title_menu1).isShown());
        assertTrue(Harness.texts(main.getWindow().getDecorView()).contains("点击添加爱车"));
        // After the first start, the first-use key exists in preferences.
        assertTrue(new PreferencesManager(main).contains("isFirstUse3.0"));
    }

    /** A new process: nothing of the chat SDK is left in memory and the application starts again. */
    private static void restart() throws Exception {
        // Clears the singleton through reflection, so the next getInstance call builds fresh chat
        // state.
        Field chat = EMChatManager.class.getDeclaredField("instance");
        chat.setAccessible(true);
        chat.set(null, null);
        // Reruns the application's startup, and the cleared user matches what a new process would
        // hold in memory.
        RuntimeEnvironment.getApplication().onCreate();
        CbbConfig.user = null;
    }

    @Test
    public void aStoredUserLogsIntoChatAndOpensTheMainScreenAndARestartKeepsChat() throws Exception {
        Harness.signIn("13800000001", "secret1", "老张");
        // Clearing the static user forces InitActivity to restore the user from what signIn
        // stored.
        CbbConfig.user = null;
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("老张", CbbConfig.user.getUserName());
        assertEquals(CbbConfig.user.getImUserName(), EMChatManager.getInstance().getCurrentUser());

        restart();
        assertEquals(MainActivity.class, launch().getClass());
        // After the restart, chat must again be logged in as the user's IM name.
        assertEquals(CbbConfig.user.getImUserName(), EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void eachTabShowsWhatTheBackendReturned() throws Exception {
        Harness.signIn("13800000002", "secret2", "小李");
        final Activity main = launch();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        // Each tab loads its content from the backend, so every switch waits for text unique to
        // that tab.
        pager.setCurrentItem(1);
        Harness.waitForText(pager, "车友交流");
        pager.setCurrentItem(0);
        Harness.waitForText(pager, "冬季用车保养要点");
        pager.setCurrentItem(3);
        Harness.waitForText(pager, "系统消息");
        pager.setCurrentItem(4);
        Harness.waitForText(pager, "粉丝 0");
    }
}
