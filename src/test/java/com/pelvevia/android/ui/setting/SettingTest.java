/*
 * Exercises SettingActivity, whose screens are pages of one pager, read by the tests as 0 main
 * list, 1 phone change, 2 password, 3 about and 4 agreement. Tests open it directly or through the
 * main screen's menu. They act on its views and check the page, toasts, CbbConfig.user, stored
 * preferences and what the backend then accepts at /login. The phone change reads the SMS code the
 * backend route recorded. The update test swaps the seed's version, binds a real download service
 * and installs a security manager, restoring the seed and the manager in a finally block.
 */
package com.pelvevia.android.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.update.DownloadService;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.view.MyViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;

import backend.Backend;
import backend.UserRoutes;

/** Settings (the pager of SettingActivity): phone, password, cache, update, about, agreement, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * The application context, used for intents, preferences, the cache dir and shadowed state
     * such as popups and the clipboard.
     */
    private Application app;

    /**
     * The current backend, read for sessions, users and the seeded version and APK body.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /** The main screen of a signed-in user and its settings, opened from the menu as a user does. */
    private Activity[] mainAndSettings() throws Exception {
        // Sets the "isFirstUseHome3.2" preference to false before the app starts, then lets
        // Harness.follow go from InitActivity to the screen it leads to.
        new PreferencesManager(app).write("isFirstUseHome3.2", false);
        Activity main = Harness.follow(Harness.open(new Intent(app, InitActivity.class)));
        main.findViewById(R.id.title_menu1).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_option).performClick();
        // The menu's option entry starts settings for a result with request code 1; both
        // activities are returned so a test can hand the settings result back to the main screen.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        return new Activity[] {main, Harness.open(next.intent)};
    }

    private Activity settings() throws Exception {
        return Harness.open(new Intent(app, SettingActivity.class));
    }

    private static int page(Activity settings) {
        return ((MyViewPager) settings.findViewById(R.id.login_pager)).getCurrentItem();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Sends the back key to the activity's own onKeyDown, which steps back through the pager, then
     * runs pending work.
     */
    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Harness.idle();
    }

    /**
     * Logs in straight against the backend with loginType 3 and returns its statusCode; the tests
     * read 1 as accepted and 0 as refused.
     */
    private static int login(String phone, String password) throws Exception {
        return Harness.post("/login", new JSONObject().put("loginType", 3).put("phone", phone).put("password", password))
                .getInt("statusCode");
    }

    @Test
    public void settingsOpenFromTheMainMenuAndBackMovesBetweenThePages() throws Exception {
        Harness.signIn("13912140021", "secret21", "设置一");
        Activity settings = mainAndSettings()[1];
        assertEquals("13912140021", text(settings, R.id.setting_phoneText));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_pwd).getVisibility());
        // Back from a sub-page returns to the main list rather than closing the screen.
        settings.findViewById(R.id.setting_phone).performClick();
        assertEquals(1, page(settings));
        back(settings);
        assertEquals(0, page(settings));
        settings.findViewById(R.id.setting_about).performClick();
        // About needs pending work run before its link can be used. Back from the agreement goes
        // to about, 4 to 3. return_main jumps to 0, and back on page 0 finishes the activity.
        Harness.idle();
        settings.findViewById(R.id.protocolLink).performClick();
        assertEquals(4, page(settings));
        back(settings);
        assertEquals(3, page(settings));
        settings.findViewById(R.id.return_main).performClick();
        assertEquals(0, page(settings));
        back(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void thePhoneNumberIsChangedWithTheSmsCode() throws Exception {
        User user = Harness.signIn("13912140022", "secret22", "设置二");
        Activity settings = settings();
        settings.findViewById(R.id.setting_phone).performClick();
        type(settings, R.id.settingPhone, "13912140922");
        settings.findViewById(R.id.settingGetRVCode).performClick();
        // Asking for a code reveals the code field; the code typed is the one the backend recorded
        // as sent to the new number.
        Harness.waitFor(() -> settings.findViewById(R.id.pwdView).getVisibility() == View.VISIBLE);
        type(settings, R.id.settingVCode, UserRoutes.sentCodes.get("13912140922"));
        settings.findViewById(R.id.toNext).performClick();
        Harness.waitFor(() -> settings.findViewById(R.id.phone_page2).getVisibility() == View.VISIBLE);
        type(settings, R.id.settingPwd, "newpass22");
        type(settings, R.id.settingRepeatPwd, "newpass22");
        // Changing the phone also sets a new password. Afterwards both the in-memory user and the
        // backend row carry the new number, which logs in with the new password.
        settings.findViewById(R.id.toChangePhone).performClick();
        Harness.waitFor(() -> page(settings) == 0);
        assertEquals("13912140922", CbbConfig.user.getPhone());
        assertEquals("13912140922", UserRoutes.user(backend, String.valueOf(user.getUserId())).getString("phone"));
        assertEquals(1, login("13912140922", "newpass22"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        Harness.signIn("13912140023", "secret23", "设置三");
        Activity settings = settings();
        settings.findViewById(R.id.setting_phone).performClick();
        type(settings, R.id.settingPhone, "13912140923");
        settings.findViewById(R.id.settingGetRVCode).performClick();
        Harness.waitFor(() -> settings.findViewById(R.id.pwdView).getVisibility() == View.VISIBLE);
        // A wrong code is refused with a toast, the second phone page stays hidden and the
        // signed-in phone is unchanged.
        type(settings, R.id.settingVCode, "000000");
        settings.findViewById(R.id.toNext).performClick();
        Harness.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, settings.findViewById(R.id.phone_page2).getVisibility());
        assertEquals("13912140023", CbbConfig.user.getPhone());
    }

    @Test
    public void withoutAUserThePhoneRowAsksForLoginAndTheLoginShowsThePasswordRow() throws Exception {
        Activity settings = settings();
        assertEquals("未注册", text(settings, R.id.setting_phoneText));
        assertEquals(View.GONE, settings.findViewById(R.id.setting_pwd).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.logoutBtn).getVisibility());
        // With no one signed in, the phone row starts the login screen for a result with "flag"
        // set to true.
        settings.findViewById(R.id.setting_phone).performClick();
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginRegisterActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("flag", false));

        Harness.signIn("13912140024", "secret24", "设置四");
        // The sign-in happens outside the screen. Returning result code 101 from the login screen
        // makes settings refresh its rows and set its own result to 1.
        shadowOf(settings).receiveResult(login.intent, 101, null);
        assertEquals("13912140024", text(settings, R.id.setting_phoneText));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_pwd).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logoutBtn).getVisibility());
        assertEquals(1, shadowOf(settings).getResultCode());
    }

    @Test
    public void thePasswordIsChangedAndOnlyTheNewOneLogsIn() throws Exception {
        Harness.signIn("13912140025", "secret25", "设置五");
        Activity settings = settings();
        // The password row opens page 2. On success the pager returns to page 0 with "修改成功", after
        // which the backend accepts only the new password.
        settings.findViewById(R.id.setting_pwd).performClick();
        assertEquals(2, page(settings));
        type(settings, R.id.option_pwd, "secret25");
        type(settings, R.id.option_newpwd, "newpass25");
        type(settings, R.id.option_repeatpwd, "newpass25");
        settings.findViewById(R.id.option_done).performClick();
        Harness.waitFor(() -> page(settings) == 0);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, login("13912140025", "newpass25"));
        assertEquals(0, login("13912140025", "secret25"));
    }

    @Test
    public void twoDifferentNewPasswordsAreRefused() throws Exception {
        Harness.signIn("13912140026", "secret26", "设置六");
        Activity settings = settings();
        settings.findViewById(R.id.setting_pwd).performClick();
        type(settings, R.id.option_pwd, "secret26");
        type(settings, R.id.option_newpwd, "newpass26");
        type(settings, R.id.option_repeatpwd, "newpass62");
        // The two new passwords differ, so the change is refused with a toast; the page stays at 2
        // and the old password still logs in.
        settings.findViewById(R.id.option_done).performClick();
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(2, page(settings));
        assertEquals(1, login("13912140026", "secret26"));
    }

    @Test
    public void theCacheSizeIsShownAndTheCacheCleared() throws Exception {
        // The file is written before the screen opens, and its size appears as "3.00KB", 3072 /
        // 1024 with two decimals.
        File cached = new File(app.getCacheDir(), "img/cover.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3072]);
        }
        Activity settings = settings();
        assertEquals("3.00KB", text(settings, R.id.cacheSize));
        // Clearing deletes the file and the label becomes "0K".
        settings.findViewById(R.id.setting_clean).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0K", text(settings, R.id.cacheSize));
        assertFalse(cached.exists());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        Harness.signIn("13912140027", "secret27", "设置七");
        Activity settings = mainAndSettings()[1];
        JSONObject version = backend.seed.getJSONObject("version");
        // The seed's version entry is saved as text so the finally block can put back an unchanged
        // copy after the test raises it to "9.9".
        String seeded = version.toString();
        // A real DownloadService is created and its binder registered with the shadow application,
        // so the app's bindService call reaches this instance.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(null));
        SecurityManager before = System.getSecurityManager();
        try {
            // A newer version with type 1 makes the check offer the update in an alert dialog
            // asking "是否下载更新?".
            version.put("version", "9.9").put("type", 1);
            settings.findViewById(R.id.setting_check).performClick();
            Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "是否下载更新?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // the app ends its process when the download is done: the test's JVM must stay
            System.setSecurityManager(new NoExit());
            // Accepting starts the download. waitFor(() -> false) keeps running pending work until
            // the app's exit call throws SecurityException("exit 0") out of it.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            try {
                Harness.waitFor(() -> false);
            } catch (SecurityException exited) {
                assertEquals("exit 0", exited.getMessage());
            }
        } finally {
            // Putting the previous manager back passes because NoExit allows every permission
            // check.
            System.setSecurityManager(before);
            backend.seed.put("version", new JSONObject(seeded));
        }
        // The progress dialog reached 100, and the app started an installer intent with the APK
        // MIME type whose file holds the seed's apkBody.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(backend.seed.getString("apkBody"),
                new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    /** Refuses System.exit and allows everything else. */
    private static final class NoExit extends SecurityManager {
        /**
         * Both checkPermission overloads do nothing, so every permission check passes, including
         * the one for setting the security manager back.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * System.exit and Runtime.exit call checkExit with the status, so throwing here stops the
         * exit and carries the status in the message, for example "exit 0".
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void aboutAndTheAgreementAreShownAndTheSupportNumberIsCopied() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.setting_about).performClick();
        Harness.idle();
        assertEquals(3, page(settings));
        // Tapping the support entry copies its own text to the clipboard and shows "请安装手机QQ".
        settings.findViewById(R.id.about_q1).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(settings, R.id.about_q1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("请安装手机QQ", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.protocolLink).performClick();
        Harness.idle();
        assertEquals(4, page(settings));
        // The pager's texts on the agreement page include its opening clause.
        assertTrue(Harness.texts(settings.findViewById(R.id.login_pager)).toString().contains("使用本应用即表示您同意"));
    }

    @Test
    public void loggingOutReturnsZeroAndTheMainScreenShowsTheLoggedOutState() throws Exception {
        User user = Harness.signIn("13912140028", "secret28", "设置八");
        // Sessions are counted first, so the check below expects one fewer whatever number the
        // sign-in left.
        int sessions = backend.store.where("sessions", "userId", user.getUserId()).size();
        Activity[] screens = mainAndSettings();
        Activity main = screens[0];
        Activity settings = screens[1];
        // Logout ends one session at the backend, clears CbbConfig.user, stores "" under "cbbUser"
        // and finishes with result code 0.
        settings.findViewById(R.id.logoutBtn).performClick();
        Harness.waitFor(settings::isFinishing);
        assertEquals(sessions - 1, backend.store.where("sessions", "userId", user.getUserId()).size());
        assertNull(CbbConfig.user);
        assertEquals("", new PreferencesManager(app).getString("cbbUser", null));
        assertEquals(0, shadowOf(settings).getResultCode());
        // The result goes to the main screen under an intent equal to the one the menu started, so
        // the shadow finds its request; the menu then offers "登录" again.
        shadowOf(main).receiveResult(new Intent(app, SettingActivity.class), shadowOf(settings).getResultCode(), null);
        main.findViewById(R.id.title_menu1).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertEquals("登录", ((TextView) menu.getContentView().findViewById(R.id.menu_myboboo)).getText().toString());
    }
}
