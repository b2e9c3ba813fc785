package com.pelvevia.android.tencent;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvevia.android.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WeChat callback screens: declared in the manifest, and closed as soon as they open. */
@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    @Test
    public void theWeChatCallbackScreensAreDeclaredAndCloseAtOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest lookup comes before the open, so an undeclared screen fails here and not
        // inside Harness.open.
        for (Class<?> screen : new Class<?>[] { GetFromWXActivity.class, ShowFromWXActivity.class }) {
            // throws when the manifest does not declare the screen
            app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0);
            Activity opened = Harness.open(new Intent(app, screen));
            // isFinishing() is true once finish() has been called, though the activity is still
            // returned by open.
            assertTrue(opened.isFinishing());
        }
    }
}
