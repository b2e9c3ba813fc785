/*
 * Drives the older settings screens under Robolectric against the Harness backend: logout, cache
 * measuring and clearing, the feedback, update and notification entries, and the about page with
 * its agreement. Each test opens a screen with Harness.open and clicks views. It then reads either
 * the next intent recorded by the Robolectric shadow or the backend store. setUp has to run first
 * because these screens read the CbbConfig folders, which are set here and not by any home screen.
 */
package com.pelvevia.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.LoginActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** The older settings screens: SettingsActivity, AboutPelveviaActivity, ProtocalActivity, MessageNotificationActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Keeps the Backend from Harness so tests can query its store directly.
        backend = Harness.backend();
        app = RuntimeEnvironment.getApplication();
        // the older screens came after HomepageActivity, whose start sets the cache folders
        CbbConfig.databaseDir = app.getDatabasePath("database");
        CbbConfig.filesDir = app.getFilesDir();
        // Built from the package name to point at the usual Android shared_prefs folder under the
        // app's data directory.
        CbbConfig.shareDir = new File("/data/data/" + app.getPackageName() + "/shared_prefs");
    }

    private Activity open(Class<? extends Activity> type) throws Exception {
        return Harness.open(new Intent(app, type));
    }

    /** Clicks the view and opens the screen the click starts. */
    private static Activity follow(Activity from, int id, Class<? extends Activity> expected) throws Exception {
        from.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's queue. The check
        // therefore sees this click's start only if nothing else was queued before it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Harness.open(next);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logoutEndsTheSessionThroughUserLoginOutAndOpensTheLoginScreen() throws Exception {
        User user = Harness.signIn("13912140031", "secret31", "旧设置一");
        // Counts this user's sessions after sign-in so the last assertion can expect exactly one
        // fewer. That shows the logout reached the backend and did not only clear local state.
        int sessions = backend.store.where("sessions", "userId", user.getUserId()).size();
        Activity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.logoutBtn).performClick();
        // Logout finishes the screen asynchronously, and waiting here keeps the intent read below
        // from running before the login start is recorded.
        Harness.waitFor(settings::isFinishing);
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logout", false));
        // The in-memory user and the stored cookie are cleared asynchronously, so this polls. The
        // cookie must become the empty string rather than be removed, because a missing key
        // returns the null default and fails the equals.
        Harness.waitFor(() -> CbbConfig.user == null && "".equals(new PreferencesManager(app).getString("loginCookie", null)));
        assertNull(CbbConfig.userObj);
        assertEquals(sessions - 1, backend.store.where("sessions", "userId", user.getUserId()).size());
    }

    @Test
    public void theCacheIsMeasuredAndClearedAndFeedbackUpdateAndNotificationsOpen() throws Exception {
        File picture = new File(CbbConfig.filesDir, "pic/head.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 512 * 1024 bytes is half of 1024 * 1024, which is why the size text is expected to
            // read 0.5M before clearing.
            out.write(new byte[512 * 1024]);
        }
        Activity settings = open(SettingsActivity.class);
        assertEquals("0.5M", text(settings, R.id.cacheSize));
        settings.findViewById(R.id.clearCacheBtn).performClick();
        assertEquals("0M", text(settings, R.id.cacheSize));
        assertFalse(picture.exists());

        // feedback and the update check go to the Umeng stand-ins, which show nothing
        settings.findViewById(R.id.adviceBtn).performClick();
        settings.findViewById(R.id.checkUpdate).performClick();
        // A null here also shows the queue is empty, so follow below reads the notification start
        // and nothing older.
        assertNull(shadowOf(settings).getNextStartedActivity());

        Activity notices = follow(settings, R.id.messageNotification, MessageNotificationActivity.class);
        notices.findViewById(R.id.hideDetail).performClick();
        notices.findViewById(R.id.back).performClick();
        assertTrue(notices.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheUserAgreement() throws Exception {
        Activity settings = open(SettingsActivity.class);
        Activity about = follow(settings, R.id.aboutBtn, AboutPelveviaActivity.class);
        assertEquals("v3.2", text(about, R.id.version));
        Activity agreement = follow(about, R.id.protocolLink, ProtocalActivity.class);
        // Harness.texts over the decor view gathers all visible text, so the check does not depend
        // on which view holds the agreement.
        assertTrue(Harness.texts(agreement.getWindow().getDecorView()).toString().contains("使用本应用即表示您同意"));
        about.findViewById(R.id.c_back).performClick();
        assertTrue(about.isFinishing());
    }
}
