package com.pelvevia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.LoginHelper;
import com.pelvevia.android.utils.CarDBManager;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * The host's part for the start and the tests: the stand-in backend on loopback, the app's addresses pointed at
 * it, the device's data folder, and the main looper run until the app shows what is awaited.
 */
public final class Harness {

    private static Backend backend;

    private Harness() {
    }

    /** One stand-in backend per run; each call points the app at it and forgets the last test's session. */
    public static Backend backend() throws Exception {
        if (backend == null) {
            backend = new Backend().start();
        }
        String url = backend.url();
        CbbConfig.MOBILE_URL = url;
        CbbConfig.BASE_URL = url + "/rest";
        CbbConfig.IM_URL = url;
        CbbConfig.IM_BaseUrl = url + "/rest";
        CbbConfig.WAP_URL = url + "/wap";
        CbbConfig.O_BaseUrl = url + "/gateway";
        CbbConfig.UPLOAD_URL = url + "/upload";
        CbbConfig.WEIBO_URL = url;
        CbbConfig.WEIZHANG_URL = url + "/weizhang";
        CbbConfig.BREAK_LAW_URL = url;
        CbbConfig.user = null;
        CbbConfig.userObj = null;
        CbbConfig.COOKIE = null;
        CbbConfig.car = null;
        CbbConfig.isFirstUsing = true;
        CbbConfig.isDarenUser = false;
        CbbConfig.requestQueue = null;
        new File(CarDBManager.DB_PATH).mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ValueAnimator.clearAllAnimations();
        return backend;
    }

    /** Posts a JSON body to the stand-in backend as the app does, and returns its answer. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(CbbConfig.BASE_URL + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        http.getOutputStream().write(body.toString().getBytes("UTF-8"));
        Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.hasNext() ? in.next() : "{}");
    }

    /**
     * A registered account (phone, password, nickname) logged in as the login screens do it: /login through
     * LoginHelper, which stores the user, cookie and car in CbbConfig and the preferences.
     */
    public static User signIn(String phone, String password, String name) throws Exception {
        post("/register/applyVcode", new JSONObject().put("phoneNumber", phone));
        post("/register/userRegister", new JSONObject().put("phoneNumber", phone).put("userName", name)
                .put("password", password));
        Context app = RuntimeEnvironment.getApplication();
        PreferencesManager pm = new PreferencesManager(app);
        pm.write("isFirstUse3.0", false);
        final boolean[] done = new boolean[1];
        LoginHelper.login(app, pm, new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false), LoginHelper.loginParam(LoginHelper.LOGIN_PHONE, "", phone, password, "", ""),
                new LoginHelper.LoginBack() {
                    @Override
                    public void onLoginSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onLoginFail(String msg) {
                        fail(msg);
                    }

                    @Override
                    public void onNetError() {
                        fail("network");
                    }
                });
        waitFor(() -> done[0]);
        CbbConfig.isFirstUsing = false;
        return CbbConfig.user;
    }

    /** Runs the main looper until cond holds (10 s at most). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(cond.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /**
     * Taps submit and closes the progress dialog it shows before the uploads it starts have run; then runs them and
     * the main looper for 1.5 s, for a test that waits for the post not to be sent.
     */
    public static void submitAndCloseTheDialogDuringUploads(View submit) throws InterruptedException {
        List<Runnable> uploads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        submit.performClick();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        uploads.forEach(Runnable::run);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
    }

    /** Runs what the main looper has due, letting the app's clock move on as real time does. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the view shows text; on a time-out says what it showed instead. */
    public static void waitForText(final View view, final String text) throws Exception {
        try {
            waitFor(() -> texts(view).contains(text));
        } catch (AssertionError e) {
            fail("no \"" + text + "\" in " + texts(view));
        }
    }

    /** Creates, starts and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the activities the app starts from this one until it comes to rest. */
    public static Activity follow(Activity from) throws Exception {
        Activity now = from;
        for (int i = 0; i < 10; i++) {
            idle();
            Intent next = shadowOf(now).getNextStartedActivity();
            long end = System.currentTimeMillis() + 3000;
            while (next == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                idle();
                next = shadowOf(now).getNextStartedActivity();
            }
            if (next == null) {
                return now;
            }
            now = open(next);
        }
        return now;
    }

    /** The texts a user sees on the screen, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
