/*
 * Robolectric tests that drive the warnings hub, fault feedback, reminder hub with its coin
 * screen, and maintenance plan screens, then check both the views and the rows the screens wrote
 * to the backend's store. Each test first calls driver(), which posts a car type and odometer
 * readings for a new user and sets the static CbbConfig mileage fields that the screens read. So
 * driver() must run before any screen opens. startFor() and back() stand in for the system's
 * start-for-result handoff: a parent opens a child by request code, and the child's result code
 * and intent are delivered back to the parent.
 */
package com.pelvevia.android.ui.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import backend.Backend;

/** Today's warnings, fault feedback, the reminder hub with its daily coin, and the maintenance plan and log. */
@RunWith(RobolectricTestRunner.class)
public class FaultTest {

    /**
     * Assertions query this backend's store for the rows the screens posted, such as userFaults,
     * abnormals, uploads and baoyangLogs.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Set before each test so every test reads the backend through the same field.
        backend = Harness.backend();
    }

    /** A signed-in user whose car has the given odometer readings, as the home screen last loaded them. */
    private static User driver(String phone, int... readings) throws Exception {
        // The nickname takes the phone from index 7 on, so "13910100001" gives "车主0001"; a phone
        // shorter than eight characters would throw.
        User user = Harness.signIn(phone, "secret", "车主" + phone.substring(7));
        // The prompt screen later shows factoryName, serieName and specsName joined with no
        // separator, "大众一汽速腾1.6L 手动".
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", user.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3).put("brandName", "大众").put("factoryName", "大众一汽")
                .put("serieName", "速腾").put("specsName", "1.6L 手动"));
        // Each reading is posted once, in order, so three readings make three updates today, which
        // the reminder hub shows as "今日更新3次".
        for (int metre : readings) {
            Harness.post("/mileage/save/3.1", new JSONObject().put("userId", user.getUserId()).put("metre", metre));
        }
        // The last reading is the current mileage; an empty readings array would throw
        // ArrayIndexOutOfBoundsException here.
        int now = readings[readings.length - 1];
        CbbConfig.nowMileage = now;
        // Integer division rounds down to the 5000 km band: 12000 gives 10000 to 15000, 9800 gives
        // 5000 to 10000, and 4300 gives 0 to 5000.
        CbbConfig.minMileage = now / 5000 * 5000;
        CbbConfig.maxMileage = now / 5000 * 5000 + 5000;
        // These are static fields that outlive a single test, so every driver() call overwrites
        // all of them rather than relying on earlier values.
        CbbConfig.mileageTime = 9999;
        CbbConfig.methodString = null;
        return user;
    }

    /**
     * Fails unless the next activity started for a result used requestCode, then opens that intent
     * as the child screen.
     */
    private static Activity startFor(Activity from, int requestCode) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return Harness.open(next.intent);
    }

    /** Finishes child and hands its result back to parent, as the system does. */
    private static void back(Activity parent, Activity child, int requestCode) {
        // The child is finished first, and the result goes to the parent under a copy of the
        // child's intent carrying the child's component, so the parent sees the result code and
        // intent that the child set.
        child.finish();
        Intent started = new Intent(child.getIntent());
        shadowOf(parent).receiveResult(started.setComponent(child.getComponentName()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void clickPopup(int id) {
        // Takes the latest popup in the application and fails unless it is still showing before
        // clicking a view inside it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
    }

    private static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void warningsHubShowsMyCarAndTheFaultAndSymptomTipsAreAnswered() throws Exception {
        User me = driver("13910100001", 12000);
        // Both extras are 1, and with them the test expects the fault warning tip to be visible
        // before anything is answered.
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), PromptActivity.class)
                .putExtra("faultToday", 1).putExtra("symptomToday", 1);
        Activity prompt = Harness.open(hub);
        Harness.waitForText(prompt.findViewById(R.id.prompt_carText), "大众一汽速腾1.6L 手动");
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.fault_warningTip).getVisibility());

        // The warning button opens the fault screen under request code 1, and the prompt button
        // below opens the symptom screen under code 2.
        prompt.findViewById(R.id.warning_btn).performClick();
        Activity fault = startFor(prompt, 1);
        Harness.waitForText(fault.findViewById(R.id.fault_title), "空调出风有异味");
        // Choosing "appear" sets the result code to 1 and stores state 1 in the user's first
        // userFaults row; "not appear" below gives result 2 and state 2.
        clickPopup(R.id.fault_appear);
        Harness.waitFor(() -> shadowOf(fault).getResultCode() == 1);
        assertEquals(1, backend.store.where("userFaults", "userId", me.getUserId()).get(0).optInt("state"));
        // Only after the result is handed back does the matching tip on the hub turn GONE.
        back(prompt, fault, 1);
        assertEquals(View.GONE, prompt.findViewById(R.id.fault_warningTip).getVisibility());

        prompt.findViewById(R.id.prompt_btn).performClick();
        Activity symptom = startFor(prompt, 2);
        Harness.waitForText(symptom.findViewById(R.id.fault_title), "排气管滴水");
        clickPopup(R.id.fault_notAppear);
        Harness.waitFor(() -> shadowOf(symptom).getResultCode() == 2);
        assertEquals(2, backend.store.where("userSymptoms", "userId", me.getUserId()).get(0).optInt("state"));
        back(prompt, symptom, 2);
        assertEquals(View.GONE, prompt.findViewById(R.id.fault_promptTip).getVisibility());
    }

    @Test
    public void aFaultIsReportedWithTextAndTwoPhotosForCoins() throws Exception {
        User me = driver("13910100002", 3000);
        // External storage is reported as mounted before the feedback screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity prompt = Harness.open(new Intent(RuntimeEnvironment.getApplication(), PromptActivity.class));
        prompt.findViewById(R.id.feedback_btn).performClick();
        Activity feedback = Harness.open(shadowOf(prompt).getNextStartedActivity());
        ((EditText) feedback.findViewById(R.id.feedback_posts_text)).setText("仪表盘机油灯偶尔闪烁");
        android.widget.GridView pics = (android.widget.GridView) feedback.findViewById(R.id.feedback_posts_picGrid);
        // Clicking the image view in the grid's first cell starts a picker for result, with "max"
        // set to 3.
        pics.getAdapter().getView(0, null, pics).findViewById(R.id.bbs_postitemPic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(3, pick.intent.getIntExtra("max", 0));
        String[] photos = new String[2];
        for (int i = 0; i < photos.length; i++) {
            File photo = File.createTempFile("dash", ".png");
            // The widths differ, 40 and 60 pixels, so the two PNG files differ in content and the
            // check at the end can tell whether each stored upload kept its own picture.
            Bitmap.createBitmap(40 + i * 20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                    new FileOutputStream(photo));
            photos[i] = photo.getPath();
        }
        // The picker answers with code 2002 and an "image" array of two paths; afterwards the
        // adapter counts 3, one more than the photos chosen.
        shadowOf(feedback).receiveResult(pick.intent, 2002, new Intent().putExtra("image", photos));
        assertEquals(3, pics.getAdapter().getCount());

        // The right title text submits the post; the test waits for the screen to finish before
        // reading the store.
        feedback.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(feedback::isFinishing);
        List<JSONObject> rows = backend.store.where("abnormals", "userId", me.getUserId());
        assertEquals("仪表盘机油灯偶尔闪烁", rows.get(0).optString("description"));
        String[] stored = new String[2];
        for (int i = 0; i < stored.length; i++) {
            String url = rows.get(0).getJSONArray("images").getJSONObject(i).optString("url");
            // Each upload is stored under "/" plus the BBS bucket name plus the image URL saved in
            // the abnormals row.
            stored[i] = backend.store.find("uploads", "key", "/" + com.pelvevia.android.utils.CbbConstants.UPYUN_BBS_BUCKET
                    + url).optString("bytes");
        }
        assertFalse("each photo keeps its own picture", stored[0].equals(stored[1]));
        // A successful report rewards 5 coins, as the toast states.
        assertEquals("提交成功:+5包币", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFeedbackWhoseDialogIsClosedDuringItsUploadIsNotSentUntilSubmittedAgain() throws Exception {
        User me = driver("13910100004", 3000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity feedback = Harness.open(new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class));
        ((EditText) feedback.findViewById(R.id.feedback_posts_text)).setText("雨刮器不回位");
        File photo = File.createTempFile("wiper", ".png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        android.widget.GridView pics = (android.widget.GridView) feedback.findViewById(R.id.feedback_posts_picGrid);
        pics.getAdapter().getView(0, null, pics).findViewById(R.id.bbs_postitemPic).performClick();
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, 2002,
                new Intent().putExtra("image", new String[] {photo.getPath()}));
        // Closing the dialog while the upload runs leaves no abnormals row, and the later explicit
        // submit creates exactly one.
        Harness.submitAndCloseTheDialogDuringUploads(feedback.findViewById(R.id.title_textsRight1));
        assertTrue(backend.store.where("abnormals", "userId", me.getUserId()).isEmpty());

        feedback.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(feedback::isFinishing);
        assertEquals(1, backend.store.where("abnormals", "userId", me.getUserId()).size());
    }

    @Test
    public void theReminderHubCountsTodaysUpdatesAndTheDailyCoinIsClaimedOnce() throws Exception {
        User me = driver("13910100003", 4100, 4200, 4300);
        // The score is read before the claim so the +5 can be checked against it afterwards.
        int before = backend.store.find("users", "userId", me.getUserId()).optInt("score");
        Intent hub = new Intent(RuntimeEnvironment.getApplication(), RemindActivity.class)
                .putExtra("baoyangOper", false).putExtra("mileageOper", true);
        Activity remind = Harness.open(hub);
        Harness.waitForText(remind.findViewById(R.id.mileage_notice), "今日更新3次");
        // 700 is the band top of 5000 minus the current 4300 that driver() set.
        assertEquals("距离下次保养还有700km", text(remind, R.id.baoyang_notice).getText().toString());

        // The mileage button opens the coin screen under request code 1.
        remind.findViewById(R.id.mileage_Btn).performClick();
        Activity coin = startFor(remind, 1);
        Harness.waitForText(coin.findViewById(R.id.mileage_remind_notice), "每日更新3次,即可领取包币+5");
        View claim = coin.findViewById(R.id.mileage_remind_submit);
        assertTrue(claim.isEnabled());
        claim.performClick();
        // Disabling the claim button marks the claim as done; the toast and the score are checked
        // only after that.
        Harness.waitFor(() -> !claim.isEnabled());
        assertEquals("领取成功:+5包币", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 5, backend.store.find("users", "userId", me.getUserId()).optInt("score"));
        back(remind, coin, 1);
        // Once the result comes back, the hub hides its mileage tip.
        assertEquals(View.GONE, remind.findViewById(R.id.mileage_Tip).getVisibility());

        // Opening the coin screen again shows the claim button disabled, so the daily coin can
        // only be taken once.
        Activity again = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MileageRemindActivity.class));
        Harness.waitForText(again.findViewById(R.id.mileage_remind_notice), "每日更新3次,即可领取包币+5");
        assertFalse(again.findViewById(R.id.mileage_remind_submit).isEnabled());
    }

    /** The plan screen as the home tab opens it, loaded. */
    private static Activity plan() throws Exception {
        // The plan is ready once its list holds four items; the tests below index into those rows.
        Activity plan = Harness.open(new Intent(RuntimeEnvironment.getApplication(), BaoYangRemindActivity.class));
        Harness.waitFor(() -> ((ListView) plan.findViewById(R.id.plan_list)).getCount() == 4);
        return plan;
    }

    private static void choose(int row) {
        // Clicks a row in the latest dialog's list, then confirms with the dialog's negative
        // button, which these dialogs use to accept.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list);
        list.performItemClick(null, row, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
    }

    private static void enterMileage(Activity plan, String mileage) {
        plan.findViewById(R.id.baoyang_mileageBtn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_pass)).setText(mileage);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
    }

    @Test
    public void thePlanForMyMileageTakesAMethodPerItemAndADoneMaintenanceIsRecorded() throws Exception {
        User me = driver("13910100004", 9800);
        Activity plan = plan();
        ListView items = (ListView) plan.findViewById(R.id.plan_list);
        // Row 2 of the plan is the air filter item.
        assertTrue(Harness.texts(items.getAdapter().getView(2, null, items)).contains("空气滤清器"));
        items.performItemClick(null, 2, 2);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list);
        List<String> methods = new java.util.ArrayList<String>();
        for (int i = 0; i < options.getCount(); i++) {
            methods.add(String.valueOf(options.getItemAtPosition(i)));
        }
        // The first method offered is the recommended replacement; the test picks "清洗" by its
        // index rather than by position.
        assertEquals("更换(建议)", methods.get(0));
        choose(methods.indexOf("清洗"));
        assertTrue(Harness.texts(items.getAdapter().getView(2, null, items)).contains("清洗"));
        // The chosen method is already kept in preferences under userId + "_baoyang" before
        // anything is saved.
        assertTrue(new PreferencesManager(plan).getString(me.getUserId() + "_baoyang", "").contains("清洗"));

        // Submitting moves to the second page, where the type defaults to the factory-recommended
        // major service.
        plan.findViewById(R.id.baoyang_remind_submit).performClick();
        assertEquals(View.VISIBLE, plan.findViewById(R.id.baoyang_page2).getVisibility());
        assertEquals("大保养(原厂推荐)", text(plan, R.id.baoyang_type).getText().toString());
        // 9900 is above the current 9800, so it is refused with a toast containing "矛盾" and the
        // field stays empty; the dialog left open is dismissed before retrying.
        enterMileage(plan, "9900");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("矛盾"));
        assertEquals("", text(plan, R.id.baoyang_mileage).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // 9500 is not above the current 9800 and is accepted.
        enterMileage(plan, "9500");
        assertEquals("9500", text(plan, R.id.baoyang_mileage).getText().toString());
        plan.findViewById(R.id.baoyang_remind_save).performClick();
        Harness.waitFor(plan::isFinishing);
        // Saving finishes the screen with result code 3 and writes a log in which the cleaning
        // choice appears as doMethods 3.
        assertEquals(3, shadowOf(plan).getResultCode());
        JSONObject log = backend.store.where("baoyangLogs", "userId", me.getUserId()).get(0);
        assertEquals(9500, log.optInt("baoYangMileage"));
        assertEquals("大保养", log.optString("itemName"));
        assertTrue(log.getJSONArray("contents").toString().contains("\"doMethods\":3"));
        // After a save, the draft kept in preferences is removed.
        assertFalse(new PreferencesManager(plan).contains(me.getUserId() + "_baoyang"));
    }

    @Test
    public void aMaintenanceDatedInTheFutureIsRefused() throws Exception {
        User me = driver("13910100005", 9800);
        Activity plan = plan();
        plan.findViewById(R.id.baoyang_remind_submit).performClick();
        // 9000 is below the current 9800, so the mileage is accepted and only the date is under
        // test.
        enterMileage(plan, "9000");
        plan.findViewById(R.id.baoyang_timeBtn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        int nextYear = today.get(Calendar.YEAR) + 1;
        // The picker caps the date at today, so asking for next year shows today's date with an
        // unpadded month, plus one because Calendar months start at 0.
        picker.updateDate(nextYear, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        String shown = today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/"
                + today.get(Calendar.DAY_OF_MONTH);
        assertEquals("the picker stops at today", shown, text(plan, R.id.baoyang_time).getText().toString());

        // a date that gets past the picker is refused by the server, and the record is not kept
        DatePicker any = picker.getDatePicker();
        // Calling the listener directly skips the picker's cap; month 0 is shown as "1".
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(any, nextYear, 0, 15);
        assertEquals(nextYear + "/1/15", text(plan, R.id.baoyang_time).getText().toString());
        plan.findViewById(R.id.baoyang_remind_save).performClick();
        // The server refuses the future date with this toast, so the screen stays open and no log
        // row is stored.
        Harness.waitFor(() -> "保养时间不能晚于今天".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(plan.isFinishing());
        assertTrue(backend.store.where("baoyangLogs", "userId", me.getUserId()).isEmpty());
    }
}
