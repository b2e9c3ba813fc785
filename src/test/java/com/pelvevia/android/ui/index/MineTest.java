/*
 * Checks the mine tab in MyBobooActivity against data posted straight to the backend. Users are
 * signed in and their follows and car are set through Harness.post, the screen is opened, and the
 * test waits for the loaded values. A logged-out user gets a placeholder text and a login prompt.
 * The cover test delivers a picked image file as the picker result and then follows the upload
 * into the backend's "uploads" collection.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.Backend;

/** The "mine" tab (FragmentMine in MyBobooActivity): counts, coins, car, cover; logged out it asks for login. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Used to read each user's score, cover path and uploads after the screen acts.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static Activity openMine() throws Exception {
        // Opens the activity that hosts the mine tab directly.
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class));
    }

    @Test
    public void showsCountsCoinsAndCarFromTheBackend() throws Exception {
        User fan = Harness.signIn("13913010101", "pass01", "粉丝甲");
        // Signed in last, this user is the current one the tab shows.
        User me = Harness.signIn("13913010102", "pass02", "我自己");
        // The other user follows the current one, so the tab should show 1 fan and 0 followed.
        Harness.post("/fans/attention", new JSONObject().put("fromUserId", fan.getUserId())
                .put("toUserId", me.getUserId()));
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", me.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3).put("brandName", "大众").put("factoryName", "大众一汽")
                .put("serieName", "速腾").put("specsName", "1.6L 手动"));
        Activity mine = openMine();
        // The counts load asynchronously, so the test waits for the fan count before reading the
        // other fields.
        Harness.waitForText(mine.findViewById(R.id.myboboo_fansNum), "粉丝 1");
        assertEquals("关注 0", ((TextView) mine.findViewById(R.id.myboboo_attentionNum)).getText().toString());
        // The car label joins factoryName, serieName and specsName, while brandName is left out.
        assertEquals("大众一汽速腾1.6L 手动",
                ((TextView) mine.findViewById(R.id.myboboo_car)).getText().toString());
        List<String> shown = Harness.texts(mine.getWindow().getDecorView());
        // These entries must not appear on this tab.
        assertFalse(shown.contains("个人资料") || shown.contains("我的爱车"));
        assertFalse(mine.findViewById(R.id.myboboo_name).isShown());
        int score = backend.store.find("users", "userId", me.getUserId()).getInt("score");
        assertTrue(score > 0);
        // The score shown in CbbConfig must match the stored score, which is positive after
        // sign-in.
        assertEquals(score, CbbConfig.score);
    }

    @Test
    public void loggedOutTheTabAsksForLogin() throws Exception {
        Activity mine = openMine();
        // Logged out, the car line shows a not-logged-in text, and tapping the counts opens the
        // login screen.
        assertEquals("未登录", ((TextView) mine.findViewById(R.id.myboboo_car)).getText().toString());
        mine.findViewById(R.id.myboboo_fansNum).performClick();
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewCoverIsUploadedAndKeptOnTheUser() throws Exception {
        User me = Harness.signIn("13913010103", "pass03", "换封面");
        Activity mine = openMine();
        // Waits for the profile to load so the tap on the cover acts on a signed-in tab.
        Harness.waitForText(mine.findViewById(R.id.myboboo_fansNum), "粉丝 0");
        mine.findViewById(R.id.myboboo_pic).performClick();
        // The cover tap starts the image picker for a result.
        Intent pick = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(ChoseImageActivity.class.getName(), pick.getComponent().getClassName());
        // Writes a real 40x20 PNG to a temporary file for the upload to read.
        File photo = File.createTempFile("cover", ".png");
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        // Returns the file path as the "file" extra with request code 9999, as a picker result.
        shadowOf(mine).receiveResult(pick, 9999, new Intent().putExtra("file", photo.getPath()));
        // The upload finishes in the background, so the test waits until the user's cover path
        // begins with "/cover/".
        Harness.waitFor(() -> backend.store.find("users", "userId", me.getUserId())
                .optString("userCover").startsWith("/cover/"));
        // The upload key is "/" followed by the bucket and the cover path, so "/cover/a.png"
        // becomes "/" + bucket + "/cover/a.png".
        String key = "/" + CbbConstants.UPYUN_USER_BUCKET
                + backend.store.find("users", "userId", me.getUserId()).optString("userCover");
        assertTrue(backend.store.find("uploads", "key", key) != null);
    }
}
