/*
 * Checks the car certification and cover screens against the backend from Harness.backend():
 * certifying stores a car, the cover screen stores an article with an uploaded picture, and the
 * record screen then shows them. No camera or gallery ever runs. photoTaken writes a small PNG at
 * the output URI the screen asked for and answers RESULT_OK, as a camera app would. The second
 * test recreates the screen between asking for a photo and getting it, and checks that the picture
 * is still shown.
 */
package com.pelvevia.android.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.carPraise.PraiseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** The older car flow on the command gateway: certify a car, create its cover, see the car-use record. */
@RunWith(RobolectricTestRunner.class)
public class CarCoverTest {

    /**
     * The current backend, whose store is read to check the saved car, article and upload.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /** The camera or gallery writes a picture where the screen asked, and answers OK. */
    private static void photoTaken(Activity screen) throws Exception {
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The screen names its output file in MediaStore.EXTRA_OUTPUT, and the 80×60 picture is
        // written at that URI's path. The OK result carries no data, so the screen has to read the
        // file it named.
        Uri out = ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(out.getPath())));
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
    }

    @Test
    public void aCertifiedCarGetsACoverShownOnItsRecord() throws Exception {
        User me = Harness.signIn("13908030101", "pass01", "老车主");
        Activity auth = Harness.open(new Intent(RuntimeEnvironment.getApplication(), CarAuthenticationActivity.class));
        auth.findViewById(R.id.chooseCar).performClick();
        // Choosing a car starts PraiseActivity for a result; its answer is faked with result code
        // 12, the model "速腾", brand id 3 and maker "大众".
        Intent choose = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(PraiseActivity.class.getName(), choose.getComponent().getClassName());
        Brand model = new Brand();
        model.setBrandName("速腾");
        shadowOf(auth).receiveResult(choose, 12, new Intent().putExtra("carInfo", model).putExtra("brandId", 3L)
                .putExtra("fatherName", "大众"));
        ((EditText) auth.findViewById(R.id.writeBrand)).setText("京A12345");
        auth.findViewById(R.id.changeCarBrandPic).performClick();
        auth.findViewById(R.id.usePhotoBtn).performClick();
        photoTaken(auth);
        auth.findViewById(R.id.confirm).performClick();
        Harness.waitFor(auth::isFinishing);
        // The car's name joins maker and model with a hyphen, "大众" and "速腾" giving "大众-速腾", and
        // the typed plate is stored as carNum.
        JSONObject car = backend.store.where("cars", "userId", me.getUserId()).get(0);
        assertEquals("大众-速腾", car.getString("carName"));
        assertEquals("京A12345", car.getString("carNum"));

        // After confirming, the certification screen has also started the cover screen, opened
        // here from that intent.
        Activity cover = Harness.open(shadowOf(auth).getNextStartedActivity());
        cover.findViewById(R.id.addCover).performClick();
        cover.findViewById(R.id.takePhotoBtn).performClick();
        photoTaken(cover);
        // Once the photo is answered, the cover screen starts one more activity for a result,
        // which is also answered OK with no data.
        shadowOf(cover).receiveResult(shadowOf(cover).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                null);
        ((EditText) cover.findViewById(R.id.carTopic)).setText("我的小白");
        ((EditText) cover.findViewById(R.id.carIntro)).setText("陪我跑了五万公里");
        cover.findViewById(R.id.createCoverBtn).performClick();
        Harness.waitFor(cover::isFinishing);
        // The cover is stored as an article titled with the topic typed in.
        JSONObject article = backend.store.where("articles", "userId", me.getUserId()).get(0);
        assertEquals("我的小白", article.getString("title"));

        Activity record = Harness.open(shadowOf(cover).getNextStartedActivity());
        Harness.waitForText(record.findViewById(R.id.articleList), "老车主");
        // the cover picture comes back from where it was uploaded
        String picture = CbbConstants.CarBucket + article.getString("carPhohos");
        // The picture is shown once CbbConfig.carIcons holds it under CbbConstants.CarBucket plus
        // the article's carPhohos. The backend's uploads hold it under "/",
        // CbbConstants.UPYUN_CAR_BUCKET and the same value.
        Harness.waitFor(() -> CbbConfig.carIcons.containsKey(picture));
        assertTrue(backend.store.find("uploads", "key", "/" + CbbConstants.UPYUN_CAR_BUCKET
                + article.getString("carPhohos")) != null);
    }

    @Test
    public void aPlatePhotoPickedWhileTheScreenWasRecreatedIsShown() throws Exception {
        ActivityController<CarAuthenticationActivity> auth = Robolectric.buildActivity(CarAuthenticationActivity.class)
                .setup();
        auth.get().findViewById(R.id.usePhotoBtn).performClick();
        Intent ask = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
        // recreate() replaces the activity instance after the photo request is made. auth.get()
        // then returns the new instance, which gets the result for the old request and must still
        // find the output file to show the plate picture.
        auth.recreate();
        Uri out = ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(out.getPath())));
        shadowOf(auth.get()).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, auth.get().findViewById(R.id.brandPic).getVisibility());
    }
}
