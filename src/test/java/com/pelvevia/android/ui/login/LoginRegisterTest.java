/*
 * Runs login, registration and password reset through LoginRegisterActivity, whose pager holds a
 * login page and a register page. page() finds the page root from any field on it, and logIn()
 * fills the login page and expects the activity to finish with result 101, the code callers such
 * as the main menu and the forum wait for. Accounts are created directly in the backend with
 * register(), and UserRoutes.sentCodes provides the verification codes the backend recorded. The
 * checks cover the UI, CbbConfig statics, stored preferences, the chat user and the backend store.
 */
package com.pelvevia.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.easemob.chat.EMChatManager;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.bbs.BbsActivity;
import com.pelvevia.android.ui.bbs.BbsPostsActivity;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.index.LoginHelper;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.UserRoutes;

/** Log in, register and reset a password through LoginRegisterActivity (FragmentLogin, FragmentRegedit). */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    /**
     * Queried to check stored users and sessions after each flow.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static Activity openLogin() throws Exception {
        // Opens the login and register screen directly, without a caller waiting for its result.
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), LoginRegisterActivity.class));
    }

    /** The root of the page (fragment view) that holds the view with this id. */
    private static View page(Activity activity, int id) {
        // Assumes the field is a direct child of the page root; a field nested deeper would return
        // an inner group instead.
        return (View) activity.findViewById(id).getParent();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void tap(View root, int id) {
        // Idling after the click lets posted work and toasts appear before the caller checks them.
        root.findViewById(id).performClick();
        Harness.idle();
    }

    private static void register(String phone, String password, String name) throws Exception {
        // Requests a code first, then registers through the backend, so the account exists before
        // any screen opens.
        Harness.post("/register/applyVcode", new JSONObject().put("phoneNumber", phone));
        Harness.post("/register/userRegister", new JSONObject().put("phoneNumber", phone).put("userName", name)
                .put("password", password));
    }

    /** Logs in on the login page the intent opens and waits until it closes with result 101. */
    private static Activity logIn(Intent asked, String phone, String password) throws Exception {
        final Activity act = Harness.open(asked);
        // Fails if the intent opened another screen instead of the login screen.
        assertEquals(LoginRegisterActivity.class, act.getClass());
        View login = page(act, R.id.loginPhone);
        type(login, R.id.loginPhone, phone);
        type(login, R.id.loginPwd, password);
        tap(login, R.id.loginBtn);
        Harness.waitFor(act::isFinishing);
        // 101 is the result the waiting caller checks before it refreshes.
        assertEquals(101, shadowOf(act).getResultCode());
        return act;
    }

    private static void waitForToast(final String text) throws Exception {
        // Toasts come from asynchronous replies, so this waits until the latest one matches.
        Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerWithPhoneAndCodeThenNameAndPasswordStaysLoggedInAfterARestart() throws Exception {
        final String phone = "13950000001";
        final Activity act = openLogin();
        page(act, R.id.loginPhone).findViewById(R.id.registerBtn).performClick();
        // The register button moves the pager to index 1, the register page.
        assertEquals(1, ((ViewPager) act.findViewById(R.id.login_pager)).getCurrentItem());
        final View reg = page(act, R.id.page1);
        type(reg, R.id.registerPhone, phone);
        tap(reg, R.id.getRVCode);
        waitForToast("验证码发送成功");
        type(reg, R.id.registerVCode, "000000");
        tap(reg, R.id.toRegister);
        // A wrong code gets an error toast and keeps the second step hidden.
        waitForToast("验证码错误");
        assertFalse(reg.findViewById(R.id.page2).isShown());
        // Enters the code the backend recorded for this phone.
        type(reg, R.id.registerVCode, UserRoutes.sentCodes.get(phone));
        tap(reg, R.id.toRegister);
        Harness.waitFor(() -> reg.findViewById(R.id.page2).isShown());
        type(reg, R.id.nickName, "新车主");
        type(reg, R.id.loginPwd, "abc123");
        type(reg, R.id.loginRePwd, "abc123");
        tap(reg, R.id.rightToUserRegister);
        Harness.waitFor(act::isFinishing);
        assertEquals(101, shadowOf(act).getResultCode());
        JSONObject stored = backend.store.find("users", "phone", phone);
        assertEquals("新车主", stored.getString("userName"));
        // Registration also logs chat in under the stored imUserName.
        assertEquals(stored.getString("imUserName"), EMChatManager.getInstance().getCurrentUser());
        // Clears the in-memory user and marks the first use as done, so the launch skips the guide
        // and must restore the user from storage.
        CbbConfig.user = null;
        new PreferencesManager(act).write("isFirstUse3.0", false);
        Activity main = Harness.follow(Harness.open(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class)));
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("新车主", CbbConfig.user.getUserName());
    }

    @Test
    public void logInWithPhoneFromTheMainMenuKeepsTheCookieAndTheMenuRefreshes() throws Exception {
        register("13950000002", "pass22", "老王");
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.title_menu1).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Logged out, the menu item reads the login label.
        assertEquals("登录", ((TextView) menu.findViewById(R.id.menu_myboboo)).getText().toString());
        menu.findViewById(R.id.menu_my).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity act = logIn(asked, "13950000002", "pass22");
        assertEquals("老王", CbbConfig.user.getUserName());
        // The session cookie is kept in CbbConfig and saved under "loginCookie".
        assertTrue(CbbConfig.COOKIE.startsWith("JSESSIONID="));
        assertEquals(CbbConfig.COOKIE, new PreferencesManager(act).getString("loginCookie", ""));
        long id = CbbConfig.user.getUserId();
        // Takes the session id between "JSESSIONID=" and ';' and checks that the backend ties it
        // to this user.
        String session = CbbConfig.COOKIE.substring("JSESSIONID=".length(), CbbConfig.COOKIE.indexOf(';'));
        assertEquals(id, backend.store.find("sessions", "session", session).getLong("userId"));
        shadowOf(main).receiveResult(asked, 101, null);
        // The already open menu updates its label in place once result 101 arrives.
        assertEquals("我的包包", ((TextView) menu.findViewById(R.id.menu_myboboo)).getText().toString());
    }

    @Test
    public void theForumsWriteButtonAsksToLogInAndThenOpensTheEditor() throws Exception {
        register("13950000006", "pass66", "论坛君");
        Activity bbs = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BbsActivity.class)
                .putExtra("typeId", 1).putExtra("typeName", "车友交流"));
        // The write button lives in the action bar's custom view, not in the activity layout.
        View write = ((SherlockFragmentActivity) bbs).getSupportActionBar().getCustomView()
                .findViewById(R.id.title_menu1);
        write.performClick();
        // A logged-out write opens a dialog, and its negative button leads to the login screen, as
        // the next start shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Intent asked = shadowOf(bbs).getNextStartedActivityForResult().intent;
        logIn(asked, "13950000006", "pass66");
        assertEquals("论坛君", CbbConfig.user.getUserName());
        shadowOf(bbs).receiveResult(asked, 101, null);
        // Lets the result's follow-up run before the second tap.
        Harness.idle();
        // Once logged in, the same button opens the post editor.
        write.performClick();
        assertEquals(BbsPostsActivity.class.getName(),
                shadowOf(bbs).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logInWithQqAndWithWeiboThroughTheirStandIns() throws Exception {
        final Activity qq = openLogin();
        tap(page(qq, R.id.loginPhone), R.id.tencentLogin);
        Harness.waitFor(qq::isFinishing);
        assertEquals(101, shadowOf(qq).getResultCode());
        // The QQ user is stored under the value LoginHelper.getPassword derives from the open id
        // string.
        JSONObject qqUser = backend.store.find("users", "qq",
                LoginHelper.getPassword("OPENID" + CbbConstants.TENCENT_APPID));
        assertEquals("QQ用户", CbbConfig.user.getUserName());
        assertEquals(qqUser.getLong("userId"), CbbConfig.user.getUserId());
        // loginType records the provider: 1 for QQ, 2 for Weibo.
        assertEquals(1, new PreferencesManager(qq).getInt("loginType", 0));

        final Activity sina = openLogin();
        tap(page(sina, R.id.loginPhone), R.id.sinaLogin);
        Harness.waitFor(sina::isFinishing);
        assertEquals(101, shadowOf(sina).getResultCode());
        assertEquals("微博用户UIDYOUR_WEIBO_APP_KEY", CbbConfig.user.getUserName());
        // The Weibo account is stored under the value LoginHelper.getPassword derives from its
        // token string.
        assertEquals(LoginHelper.getPassword("TRANSYOUR_WEIBO_APP_KEY"),
                backend.store.find("users", "userId", CbbConfig.user.getUserId()).getString("sina"));
        assertEquals(2, new PreferencesManager(sina).getInt("loginType", 0));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        register("13950000003", "right3", "小赵");
        Activity act = openLogin();
        View login = page(act, R.id.loginPhone);
        type(login, R.id.loginPhone, "13950000003");
        type(login, R.id.loginPwd, "wrong3");
        tap(login, R.id.loginBtn);
        waitForToast("手机号或密码错误");
        // A refused login keeps the screen open and leaves no current user.
        assertFalse(act.isFinishing());
        assertEquals(null, CbbConfig.user);
    }

    @Test
    public void anEmptyOrMalformedPhoneIsRejectedBeforeAnyRequest() throws Exception {
        Activity act = openLogin();
        View login = page(act, R.id.loginPhone);
        type(login, R.id.loginPwd, "whatever");
        tap(login, R.id.loginBtn);
        // Without a phone number the login shows the empty-phone message before any request.
        assertEquals(act.getString(R.string.user_login_input_phone_null), ShadowToast.getTextOfLatestToast());
        // Ten digits, one short, so the number is rejected as malformed.
        type(login, R.id.loginPhone, "1495000000");
        tap(login, R.id.loginBtn);
        assertEquals(act.getString(R.string.user_login_input_phone_error), ShadowToast.getTextOfLatestToast());
        View reg = page(act, R.id.page1);
        tap(reg, R.id.getRVCode);
        // The register page checks an empty phone itself and shows its own literal message.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Twelve digits, one too many, is also rejected as malformed.
        type(reg, R.id.registerPhone, "139500000041");
        tap(reg, R.id.getRVCode);
        assertEquals(act.getString(R.string.user_login_input_phone_error), ShadowToast.getTextOfLatestToast());
        // No code was recorded for the number, which shows no request was sent.
        assertFalse(UserRoutes.sentCodes.containsKey("139500000041"));
        assertFalse(act.isFinishing());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        final String phone = "13950000005";
        register(phone, "old555", "小孙");
        Activity login = openLogin();
        View page = page(login, R.id.loginPhone);
        tap(page, R.id.forgetPwd);
        final Activity act = Harness.open(shadowOf(login).getNextStartedActivity());
        // The screen's content root, used to find its fields in one place.
        final View root = act.findViewById(android.R.id.content);
        type(root, R.id.phoneNo, phone);
        tap(root, R.id.retrievedRVCode);
        // The send button's text changes to the resend label once the code has been sent.
        Harness.waitFor(() -> ((TextView) root.findViewById(R.id.retrievedRVCode)).getText().toString()
                .startsWith("重新发送"));
        type(root, R.id.verifyCode, UserRoutes.sentCodes.get(phone));
        tap(root, R.id.toRetrieve);
        // A correct code reveals the new-password fields.
        assertTrue(root.findViewById(R.id.pwd).isShown());
        type(root, R.id.pwd, "new555");
        type(root, R.id.confirmPwd, "new555");
        tap(root, R.id.toDone);
        Harness.waitFor(act::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());

        // The login page under the reset screen is still open, so it is reused to log in with the
        // new password.
        type(page, R.id.loginPhone, phone);
        type(page, R.id.loginPwd, "new555");
        tap(page, R.id.loginBtn);
        Harness.waitFor(login::isFinishing);
        assertEquals("小孙", CbbConfig.user.getUserName());
    }
}
