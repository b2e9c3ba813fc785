/*
 * Tests MainActivity's home and news tabs against the test backend. Each scenario first seeds data
 * through Harness posts: a signed-in user, a car, mileage readings and the guide preference. It
 * then opens MainActivity and waits for texts or conditions before acting. Mileage goes in through
 * the six-wheel dialog with turnWheels, and the flip cards are moved with synthetic swipes. The
 * picture chooser, the guide screens and a bound DownloadService have their results handed back by
 * hand. The backend's version entry, CbbConfig.location and LocationManagerProxy.city are shared
 * state, so setUp and tearDown reset or restore them around each test.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.index.guide.HomeGuide2Activity;
import com.pelvevia.android.ui.index.guide.HomeGuideActivity;
import com.pelvevia.android.ui.message.MessageContent;
import com.pelvevia.android.ui.message.WebViewActivity;
import com.pelvevia.android.ui.update.DownloadService;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.view.HoloCircularProgressBar;
import com.pelvevia.android.utils.view.spinnerwheel.AbstractWheel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;

/** The main screen's home and news tabs, the mileage wheels, the car photo, the first-use guide and the update. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Ordered from least to most significant digit: turnWheels sets WHEELS[i] to the 10^i digit.
     */
    private static final int[] WHEELS = { R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5, R.id.s6 };

    private Backend backend;
    private String version;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
        // The version entry is kept as text because the update tests change the seed's object in
        // place; tearDown rebuilds it from this copy.
        version = backend.seed.getJSONObject("version").toString();
        // Cleared so that a location left in this static by an earlier test does not carry over.
        CbbConfig.location = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.seed.put("version", new JSONObject(version));
        // Restores the default city, since one test sets another city before opening the main
        // screen.
        LocationManagerProxy.city = "北京市";
    }

    /** A signed-in user with a car whose mileage was entered as given, who has seen the home guide unless said. */
    private static User driver(String phone, boolean guideSeen, int... mileages) throws Exception {
        // substring(9) of an eleven-digit phone keeps its last two digits, so "13960000001" gives
        // the name suffix "01".
        User user = Harness.signIn(phone, "secret6", "车主" + phone.substring(9));
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", user.getUserId()).put("brandId", 1)
                .put("seriesId", 1).put("specsId", 1).put("brandName", "大众"));
        // Readings are posted in the given order, and the screens show the last one as the stored
        // reading.
        for (int metre : mileages) {
            Harness.post("/mileage/save/3.1", new JSONObject().put("userId", user.getUserId()).put("metre", metre));
        }
        if (guideSeen) {
            // Marking the guide as seen keeps MainActivity from starting HomeGuideActivity. The
            // guide test passes false to get the first-use path.
            new PreferencesManager(RuntimeEnvironment.getApplication()).write("isFirstUseHome3.2", false);
        }
        return user;
    }

    private static Activity main() throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private JSONObject car(User user) {
        // Reads the car row the backend stored for the user, so assertions check what the screen
        // saved and not only what it shows.
        return backend.store.find("userCars", "userId", user.getUserId());
    }

    /** Turns the six wheels to show km. */
    private static void turnWheels(View root, int km) {
        // For 13500, i runs from 5 down to 0 and yields the digits 0, 1, 3, 5, 0, 0, so s6 = 0, s5
        // = 1, s4 = 3, s3 = 5, s2 = 0 and s1 = 0.
        for (int i = WHEELS.length - 1; i >= 0; i--) {
            ((AbstractWheel) root.findViewById(WHEELS[i])).setCurrentItem(km / (int) Math.pow(10, i) % 10);
        }
    }

    /** The progress the download dialog shows, -1 before it shows. */
    private static int progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other latest dialog gives -1, and so does no dialog at all, since instanceof is
        // false for null.
        return dialog instanceof ProgressDialog ? ((ProgressDialog) dialog).getProgress() : -1;
    }

    /** Swipes the flip cards up, as a finger does, to show the next card. */
    private static void swipeUp(View cards) {
        long t = SystemClock.uptimeMillis();
        float[] ys = { 200, 150, 0, 0 };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP };
        for (int i = 0; i < ys.length; i++) {
            // The finger stays at x 10 and goes from y 200 down to 0 over four events 10 ms apart,
            // an upward drag of 200 pixels in 30 ms. The two moves, at 150 and then at 0, let the
            // cards follow the drag before the lift.
            cards.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 10, ys[i], 0));
        }
    }

    @Test
    public void homeShowsTheMileageRingMaintenanceWeatherAndLimitOfTheLocatedCity() throws Exception {
        driver("13960000001", true, 12000);
        // Set before the screen opens, so the weather and limit cards are built for this city.
        LocationManagerProxy.city = "上海市";
        final Activity main = main();
        View pager = main.findViewById(R.id.main_viewPager);
        Harness.waitForText(pager, "12,000KM");
        final HoloCircularProgressBar ring = (HoloCircularProgressBar) main.findViewById(R.id.holoCircularProgressBar);
        // The progress is a float, so it is compared within 0.001 of 0.4 for the 12000 km reading.
        Harness.waitFor(() -> Math.abs(ring.getProgress() - 0.4f) < 0.001f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_baoyangTip).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_addMileage).getVisibility());
        View cards = main.findViewById(R.id.jazzy_pager);
        // The first swipe brings up the weather card and the second the traffic limit card; the
        // texts are read after each swipe.
        swipeUp(cards);
        Harness.waitForText(cards, "12°C");
        assertTrue(Harness.texts(cards).contains("较适宜洗车"));
        swipeUp(cards);
        assertTrue(Harness.texts(cards).contains("不限行"));
        assertTrue(Harness.texts(cards).contains("今日上海限行"));
    }

    @Test
    public void newMileageFromTheWheelsIsSavedAndShown() throws Exception {
        User user = driver("13960000002", true, 12000);
        Activity main = main();
        View pager = main.findViewById(R.id.main_viewPager);
        Harness.waitForText(pager, "12,000KM");
        main.findViewById(R.id.home_addMileage).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        assertTrue(wheels.isShowing());
        // The dialog shows the stored reading, the last one driver posted.
        assertTrue(Harness.texts(wheels.getWindow().getDecorView()).contains("上次更新:12000km."));
        turnWheels(wheels.getWindow().getDecorView(), 13500);
        View ok = wheels.findViewById(R.id.home_dilogOk);
        assertTrue(ok.isEnabled());
        ok.performClick();
        Harness.waitForText(pager, "13,500KM");
        assertFalse(wheels.isShowing());
        // A larger reading is saved at once: mileage becomes 13500, and upperMileage keeps the
        // previous 12000.
        assertEquals(13500, car(user).optInt("mileage"));
        assertEquals(12000, car(user).optInt("upperMileage"));
    }

    @Test
    public void aMileageBelowTheStoredOneIsSavedOnlyAfterConfirming() throws Exception {
        User user = driver("13960000003", true, 12000);
        Activity main = main();
        View pager = main.findViewById(R.id.main_viewPager);
        Harness.waitForText(pager, "12,000KM");
        main.findViewById(R.id.home_addMileage).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        turnWheels(wheels.getWindow().getDecorView(), 9000);
        wheels.findViewById(R.id.home_dilogOk).performClick();
        // 9000 is below the stored 12000, so the first OK shows a second panel instead of saving.
        // Idling lets that panel appear.
        Harness.idle();
        assertEquals(View.VISIBLE, wheels.findViewById(R.id.dialog_content1).getVisibility());
        assertEquals("请再次确认当前输入里程为9000km,系统将为你自动清除大于当前里程值的历史记录!!!",
                ((TextView) wheels.findViewById(R.id.home_dialog_notice)).getText().toString());
        // Nothing is saved before the second confirmation.
        assertEquals(12000, car(user).optInt("mileage"));
        // Only the second panel's OK saves the lower reading, which the pager then shows.
        wheels.findViewById(R.id.home_dilogOk1).performClick();
        Harness.waitForText(pager, "9,000KM");
        assertEquals(9000, car(user).optInt("mileage"));
    }

    @Test
    public void thePickedCarPhotoIsUploadedAndSetOnTheHomeCard() throws Exception {
        User user = driver("13960000004", true, 8000);
        Activity main = main();
        Harness.waitForText(main.findViewById(R.id.main_viewPager), "8,000KM");
        main.findViewById(R.id.home_carImage).performClick();
        // Clicking the car image starts ChoseImageActivity for a result and asks for a width of
        // 150.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChoseImageActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(150, pick.getIntExtra("width", 0));
        // The chooser is opened from the very intent that main sent, so it gets the same extras.
        Activity chooser = Harness.open(pick);
        chooser.findViewById(R.id.chose_usePhotoBtn).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "car.png");
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        // Answering the gallery with the photo's file URI makes the chooser start a crop request
        // next.
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the crop screen writes its 150 x 150 picture where it was asked to
        Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(cropped.getPath()));
        shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, null);
        // The crop result finishes the chooser. Its result code and intent are then handed to main
        // together with the original pick intent, as the platform would deliver them.
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Main uploads the picture and records it on the car, so the test waits until the stored
        // row has an images array.
        Harness.waitFor(() -> car(user).has("images"));
        String url = car(user).getJSONArray("images").getJSONObject(0).getString("url");
        // The upload is stored under a key made of the /pelvevia-car prefix followed by the URL
        // kept on the car.
        assertNotNull(backend.store.find("uploads", "key", "/pelvevia-car" + url));
        final ImageView carImage = (ImageView) main.findViewById(R.id.home_carImage);
        // The home card ends up showing the 150-pixel cropped picture, not the 300-pixel original.
        Harness.waitFor(() -> ((BitmapDrawable) carImage.getDrawable()).getBitmap().getWidth() == 150);
    }

    @Test
    public void theHomeGuideShowsOnceOnTheFirstUseWithACar() throws Exception {
        driver("13960000005", false, 3000);
        Activity main = main();
        Harness.waitForText(main.findViewById(R.id.main_viewPager), "3,000KM");
        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        // Main writes the flag as false when it starts the guide, so the default of true is read
        // back only if nothing was written.
        assertFalse(new PreferencesManager(main).getBoolean("isFirstUseHome3.2", true));
        Activity guide = Harness.open(guideIntent);
        // The guide starts HomeGuide2Activity for a result, and a single touch down on its finger
        // view finishes that overlay.
        Intent overlayIntent = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(HomeGuide2Activity.class.getName(), overlayIntent.getComponent().getClassName());
        Activity overlay = Harness.open(overlayIntent);
        long t = SystemClock.uptimeMillis();
        overlay.findViewById(R.id.fingerFlip).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(overlay.isFinishing());
        // Passing the overlay's result back to the guide makes the guide finish as well.
        shadowOf(guide).receiveResult(overlayIntent, shadowOf(overlay).getResultCode(), null);
        assertTrue(guide.isFinishing());
        // Empties the guide's queue of started intents, so none of them is mistaken for one
        // started by the next main screen.
        while (shadowOf(guide).getNextStartedActivity() != null) {
            // what the guide started is done with
        }
        Activity again = main();
        Harness.waitForText(again.findViewById(R.id.main_viewPager), "3,000KM");
        // With the flag stored, the second main screen starts no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theNewsTabListsTheDailyNewsUnderItsCarouselAndOpensThem() throws Exception {
        Harness.signIn("13960000006", "secret6", "读者");
        Activity main = main();
        ((ViewGroup) main.findViewById(R.id.main_indicator)).getChildAt(0).performClick();
        assertEquals("每日资讯", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        ListView list = (ListView) main.findViewById(R.id.message_list);
        Harness.waitForText(list, "冬季用车保养要点");
        View carousel = main.findViewById(R.id.message_topPager);
        assertTrue(Harness.texts(carousel).contains("冬季用车保养要点"));
        ((ViewGroup) carousel).getChildAt(0).performClick();
        // The carousel's first page opens WebViewActivity for a result, with a page path under the
        // backend's URL.
        Intent web = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(backend.url() + "/wap/news/3.html", web.getStringExtra("webUrl"));
        // Selecting the last row above the footers scrolls to the end of the list, where the next
        // text must appear before the rows are searched.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        Harness.waitForText(list, "新手上路须知");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only a row that has a mainPicArea and the wanted title is clicked, so rows without
            // that view, such as footers, are skipped.
            if (row.findViewById(R.id.mainPicArea) != null && Harness.texts(row).contains("新手上路须知")) {
                row.findViewById(R.id.mainPicArea).performClick();
            }
        }
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageContent.class.getName(), open.getComponent().getClassName());
        // The news item opens MessageContent with its id passed as a string extra.
        assertEquals("1", open.getStringExtra("msgId"));
        Harness.waitForText(Harness.open(open).getWindow().getDecorView(), "新手上路须知");
    }

    @Test
    public void anOlderVersionIsNotOfferedAndAnOptionalUpdateCanBeDeclined() throws Exception {
        // With version 3.1.9 and type 1, the test waits for apkUrl, cleared just below, to be
        // filled, and only then checks that no dialog was shown.
        backend.seed.getJSONObject("version").put("version", "3.1.9").put("type", 1);
        CbbConfig.apkUrl = null;
        main();
        Harness.waitFor(() -> CbbConfig.apkUrl != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same type with version 3.3 brings an offer. Its negative button closes the offer
        // without starting any service.
        backend.seed.getJSONObject("version").put("version", "3.3");
        main();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即更新?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        assertFalse(offer.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aForcedUpdateDownloadsTheNewVersionWithProgress() throws Exception {
        // With type 2 the offer cannot be cancelled and its negative button is hidden.
        backend.seed.getJSONObject("version").put("version", "3.3").put("type", 2);
        // Robolectric creates the real DownloadService, and its binder is registered for that
        // component, so main's bindService connects to this instance.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        main();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即更新!", shadowOf(offer).getMessage().toString());
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app ends the process once the download reports "finish", which comes right after 100 %: the main
        // looper is run one task at a time and stops at 100 %.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop gives up after ten seconds. When the looper is idle it sleeps 10 ms so
        // background work can post the next progress step; otherwise it runs one task at a time so
        // it can stop exactly at 100.
        long end = System.currentTimeMillis() + 10000;
        while (progress() < 100 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // The positive button started DownloadService, and the downloaded file must hold the
        // seed's apkBody as UTF-8 text.
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(100, progress());
        // The service saves the package as pelvevia.apk in its external files directory.
        File apk = new File(service.getExternalFilesDir(null), "pelvevia.apk");
        assertEquals(backend.seed.getString("apkBody"), new String(Files.readAllBytes(apk.toPath()),
                StandardCharsets.UTF_8));
    }
}
