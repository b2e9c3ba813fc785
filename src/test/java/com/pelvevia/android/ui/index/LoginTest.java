/*
 * Drives the logout paths and the older LoginActivity login, register and password-reset screens
 * under Robolectric, against the backend that Harness.backend() supplies for each test. Small
 * helpers open activities, fill fields, click views and read the next started activity.
 * assertLoggedOut checks that client state (preferences, CbbConfig statics, the chat user) and the
 * server session are cleared while the user record survives. The tests lean on shared static state
 * such as CbbConfig.user, CbbConfig.COOKIE and UserRoutes.sentCodes, so each one signs in or
 * registers before it touches a screen.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.setting.SettingActivity;
import com.pelvevia.android.ui.user.RetrievePwdActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.UserRoutes;

/** Log out (main screen conflict, settings) and the older login, register and password screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Gives direct access to the backend's collections ("users", "sessions") so tests can check
     * server-side effects without going through the app.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Taken anew before each test, so every test queries the backend that Harness set up for
        // that run.
        backend = Harness.backend();
    }

    private static Activity open(Class<? extends Activity> type) throws Exception {
        // Builds an explicit intent for the class on the Robolectric application and lets Harness
        // start it.
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Sets the text directly instead of simulating keystrokes, so the field holds exactly this
     * value when the next click reads it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(View root, int id) {
        // The click runs synchronously, but any work it posts only runs in the following idle
        // step.
        root.findViewById(id).performClick();
        // Idling here lets posted callbacks, dialogs and toasts appear before the caller asserts
        // on them.
        Harness.idle();
    }

    private static String started(Activity activity) {
        // Consumes the next recorded start, so a second call returns the start after it. An
        // activity must have been started, or the null intent makes this throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void assertLoggedOut(User was, String cookie) throws Exception {
        // A fresh manager on the application context reads the same stored preferences the app
        // wrote.
        final PreferencesManager pm = new PreferencesManager(RuntimeEnvironment.getApplication());
        // The default "x" keeps a missing key from passing as cleared; the wait ends only once
        // logout has written empty strings for both keys.
        Harness.waitFor(() -> pm.getString("cbbUser", "x").isEmpty() && pm.getString("loginCookie", "x").isEmpty());
        assertNull(CbbConfig.user);
        assertNull(CbbConfig.COOKIE);
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // Extracts the session id from the cookie. For "JSESSIONID=abc; Path=/" it skips the
        // 11-character prefix and stops at ';', giving "abc". A cookie without ';' would make the
        // substring throw.
        String session = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
        assertNull(backend.store.find("sessions", "session", session));
        // Logout removes only the session; the user record itself must still exist.
        assertTrue(backend.store.find("users", "userId", was.getUserId()) != null);
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        User user = Harness.signIn("13951000001", "pass01", "设置君");
        // Captured before logout, because logout sets CbbConfig.COOKIE to null and assertLoggedOut
        // needs the old session id.
        String cookie = CbbConfig.COOKIE;
        final Activity settings = open(SettingActivity.class);
        View logout = settings.findViewById(R.id.logoutBtn);
        // Confirms the button is shown for the signed-in user before it is clicked.
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Harness.waitFor(settings::isFinishing);
        // Result code 0 is Activity.RESULT_CANCELED, so settings finishes without setting a
        // result.
        assertEquals(0, shadowOf(settings).getResultCode());
        assertLoggedOut(user, cookie);
    }

    @Test
    public void aLoginElsewhereLogsOutOfTheMainScreen() throws Exception {
        User user = Harness.signIn("13951000002", "pass02", "冲突君");
        String cookie = CbbConfig.COOKIE;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Sends a second intent with the "conflict" extra to the running activity, the way a new
        // intent reaches an activity that is already open.
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("conflict", true));
        assertEquals("你的账户在其他地方登录,请重新登录", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(user, cookie);
        // The restart of the main screen may be posted later, so the test waits for it before
        // started() consumes it.
        Harness.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(main.get()));
    }

    @Test
    public void theOldLoginScreenLogsInWithPhoneQqAndWeiboAndOpensTheHomeScreen() throws Exception {
        // Creates the account through the backend routes, so this test exercises only the login
        // screen.
        Harness.post("/register/applyVcode", new JSONObject().put("phoneNumber", "13951000003"));
        Harness.post("/register/userRegister", new JSONObject().put("phoneNumber", "13951000003")
                .put("userName", "旧版君").put("password", "pass03"));
        final Activity phone = open(LoginActivity.class);
        type(phone, R.id.loginPhone, "13951000003");
        type(phone, R.id.loginPwd, "pass03");
        // Searching from the decor view finds the button anywhere in the window.
        tap(phone.getWindow().getDecorView(), R.id.loginBtn);
        Harness.waitFor(phone::isFinishing);
        assertEquals(HomepageActivity.class.getName(), started(phone));
        assertEquals("旧版君", CbbConfig.user.getUserName());
        // Besides logging in, the phone login stores the number under "cbbUserPhone".
        assertEquals("13951000003", new PreferencesManager(phone).getString("cbbUserPhone", ""));

        // Each provider gets its own LoginActivity, and CbbConfig.user then holds whichever user
        // logged in last.
        final Activity qq = open(LoginActivity.class);
        tap(qq.getWindow().getDecorView(), R.id.tencentLogin);
        Harness.waitFor(qq::isFinishing);
        assertEquals(HomepageActivity.class.getName(), started(qq));
        assertEquals("QQ用户", CbbConfig.user.getUserName());

        final Activity sina = open(LoginActivity.class);
        tap(sina.getWindow().getDecorView(), R.id.sinaLogin);
        Harness.waitFor(sina::isFinishing);
        assertEquals(HomepageActivity.class.getName(), started(sina));
        assertEquals("微博用户UIDYOUR_WEIBO_APP_KEY", CbbConfig.user.getUserName());
    }

    @Test
    public void aCancelledQqLoginClosesTheLoadingDialogOfTheOldLoginScreen() throws Exception {
        final Activity act = open(LoginActivity.class);
        // Static flag that makes the next QQ login end as cancelled. The finally block clears it
        // even if the tap throws, so the retry and later tests see normal logins.
        Tencent.cancelLogin = true;
        try {
            tap(act.getWindow().getDecorView(), R.id.tencentLogin);
            Harness.idle();
        } finally {
            Tencent.cancelLogin = false;
        }
        // A cancelled login must leave the loading dialog dismissed, not still showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second tap with the flag cleared shows the screen still works after the cancellation.
        tap(act.getWindow().getDecorView(), R.id.tencentLogin);
        Harness.waitFor(act::isFinishing);
        assertEquals(HomepageActivity.class.getName(), started(act));
    }

    @Test
    public void theOldRegisterScreenRegistersThroughTheGatewayAndLogsIn() throws Exception {
        final String phone = "13951000004";
        Activity login = open(LoginActivity.class);
        tap(login.getWindow().getDecorView(), R.id.registerBtn);
        // The register screen is opened from the intent the login screen recorded, the same way
        // the app would start it.
        final Activity act = Harness.open(shadowOf(login).getNextStartedActivity());
        View root = act.getWindow().getDecorView();
        type(act, R.id.registerPhone, phone);
        tap(root, R.id.getRVCode);
        Harness.waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // A code the test expects to differ from the one sent, so the error path is checked first.
        type(act, R.id.registerVCode, "000000");
        tap(root, R.id.toRegister);
        Harness.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // UserRoutes.sentCodes maps each phone to the code the backend recorded when the code was
        // requested.
        type(act, R.id.registerVCode, UserRoutes.sentCodes.get(phone));
        tap(root, R.id.toRegister);
        // The second page appears only once the code is accepted.
        Harness.waitFor(() -> act.findViewById(R.id.page2).isShown());
        assertEquals("设置基本信息", ((TextView) act.findViewById(R.id.title)).getText().toString());
        // The name and password contain &, # and +, so the stored values show these characters
        // reach the backend unchanged through encoding.
        type(act, R.id.nickName, "老李&小李 #1");
        type(act, R.id.loginPwd, "p+w&d#5");
        type(act, R.id.loginRePwd, "p+w&d#5");
        tap(root, R.id.rightToUserRegister);
        Harness.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(HomepageActivity.class.getName(), started(act));
        JSONObject stored = backend.store.find("users", "phone", phone);
        assertEquals("老李&小李 #1", stored.getString("userName"));
        assertEquals("p+w&d#5", stored.getString("passWord"));
        assertEquals("老李&小李 #1", CbbConfig.user.getUserName());
    }

    @Test
    public void theOldPasswordScreenResetsThePasswordForTheOldLogin() throws Exception {
        final String phone = "13951000005";
        Harness.post("/register/applyVcode", new JSONObject().put("phoneNumber", phone));
        Harness.post("/register/userRegister", new JSONObject().put("phoneNumber", phone).put("userName", "忘记君")
                .put("password", "old005"));
        Activity login = open(LoginActivity.class);
        tap(login.getWindow().getDecorView(), R.id.forgetPwd);
        final Activity act = Harness.open(shadowOf(login).getNextStartedActivity());
        assertEquals(RetrievePwdActivity.class, act.getClass());
        View root = act.getWindow().getDecorView();
        type(act, R.id.phoneNo, phone);
        tap(root, R.id.nextBtn);
        // Moving past the number opens a confirmation dialog, and its positive button sends the
        // code.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirmation the number is shown with a "+86 " prefix, and the entry field gives
        // way to the code and password fields.
        Harness.waitForText(act.findViewById(R.id.tPhoneNo), "+86 " + phone);
        assertFalse(act.findViewById(R.id.phoneNo).isShown());
        assertTrue(act.findViewById(R.id.verifyCode).isShown() && act.findViewById(R.id.pwd).isShown());
        type(act, R.id.verifyCode, UserRoutes.sentCodes.get(phone));
        type(act, R.id.pwd, "new005");
        type(act, R.id.confirmPwd, "new005");
        tap(root, R.id.nextBtn);
        Harness.waitFor(act::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());

        // The login activity is still open under the reset screen, so it is reused to prove the
        // new password works.
        type(login, R.id.loginPhone, phone);
        type(login, R.id.loginPwd, "new005");
        tap(login.getWindow().getDecorView(), R.id.loginBtn);
        Harness.waitFor(login::isFinishing);
        assertEquals("忘记君", CbbConfig.user.getUserName());
    }
}
