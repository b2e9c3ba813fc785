/*
 * Robolectric tests drive the maintenance screens against the in-process backend that Harness
 * supplies, checking both the widgets and the rows in backend.store. Each test first seeds a
 * signed-in driver with a car and mileage readings through driver(), then adds records through
 * record(). It then opens the record list and follows the activities it starts for result into the
 * detail or photo screen with tapRecord(). back() hands a finished child's result to its parent
 * the way the system would, so the list reloads. driver() also writes the static mileage fields of
 * CbbConfig, so it must run before any screen opens.
 */
package com.pelvevia.android.ui.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** Maintenance records (list, add, detail, photos, share, delete), the older plan screen and the mileage statistics. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * Set afresh in setUp before each test; stored() and the assertions read its store.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Signs in a user whose name ends with the phone from index 7, so "13910100011" gives
     * "车主0011", gives them a car type, then posts each reading in order. At least one reading is
     * needed, because the last one is read without a check.
     */
    private static User driver(String phone, int... readings) throws Exception {
        User user = Harness.signIn(phone, "secret", "车主" + phone.substring(7));
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", user.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3).put("brandName", "丰田").put("serieName", "卡罗拉"));
        for (int metre : readings) {
            Harness.post("/mileage/save/3.1", new JSONObject().put("userId", user.getUserId()).put("metre", metre));
        }
        // The last reading becomes the current mileage, and the window is the 5000 km band that
        // holds it, found by integer division: 12000 gives 10000 to 15000, and the list test
        // expects 15000 with 3000 left.
        int now = readings[readings.length - 1];
        CbbConfig.nowMileage = now;
        CbbConfig.minMileage = now / 5000 * 5000;
        CbbConfig.maxMileage = now / 5000 * 5000 + 5000;
        return user;
    }

    /**
     * Each url becomes one image object with a url key; with no urls the record is posted with an
     * empty image array.
     */
    private static void record(User user, String content, String... urls) throws Exception {
        JSONArray images = new JSONArray();
        for (String url : urls) {
            images.put(new JSONObject().put("url", url));
        }
        Harness.post("/userCarBaoYangRecord/add", new JSONObject().put("userId", user.getUserId())
                .put("content", content).put("images", images));
    }

    /**
     * The first stored record with this content, or null once it is gone, as the delete test
     * asserts.
     */
    private JSONObject stored(String content) {
        return backend.store.find("baoyangRecords", "content", content);
    }

    /**
     * The list wraps its rows with header and footer views, so the wrapped adapter is used to
     * count only the records; the outer adapter's last item is the load-more footer.
     */
    private static ListAdapter rows(Activity records) {
        ListView list = (ListView) records.findViewById(R.id.mainten_list);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Waits until exactly count records are shown, so the first page has loaded before a test taps
     * a row.
     */
    private static Activity records(int count) throws Exception {
        Activity records = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MaintenanceActivity.class));
        Harness.waitFor(() -> rows(records).getCount() == count);
        return records;
    }

    /** Taps row i of the record list and opens what it starts. */
    private static Activity tapRecord(Activity records, int i) throws Exception {
        ListView list = (ListView) records.findViewById(R.id.mainten_list);
        // Builds row i's view straight from the adapter and clicks it, so the row need not be on
        // screen.
        rows(records).getView(i, null, list).performClick();
        // Every record opens with request code 2004; whether it starts the detail or the photo
        // screen depends on whether the record has images.
        ShadowActivity.IntentForResult next = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(2004, next.requestCode);
        return Harness.open(next.intent);
    }

    private static void back(Activity parent, Activity child) {
        // The result goes back under a copy of the child's intent that carries its component, so
        // it matches the intent the parent started for result and reaches onActivityResult with
        // the right request code.
        child.finish();
        shadowOf(parent).receiveResult(new Intent(child.getIntent()).setComponent(child.getComponentName()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Opens the record menu and taps one of its buttons. */
    private static void menu(Activity detail, int button) {
        detail.findViewById(R.id.title_menu).performClick();
        // The title menu shows the button area first; the assertion makes sure it opened before
        // the button is tapped.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_btnArea).getVisibility());
        detail.findViewById(button).performClick();
    }

    /** Picks one new photo in the picker that addPhotoBtn opens. */
    private static void addPhoto(Activity detail) throws Exception {
        menu(detail, R.id.addPhotoBtn);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        // A real 30 by 20 PNG on disk, so the screen has a readable image file to copy for upload.
        File photo = File.createTempFile("record", ".png");
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        // Answers the picker's own intent with result code 2002 and the chosen paths in the
        // "image" string array, as the picker would.
        shadowOf(detail).receiveResult(pick.intent, 2002, new Intent().putExtra("image", new String[] {photo.getPath()}));
    }

    /** The height the pull-refresh header takes above the first row (0 while hidden). */
    private static int header(ListView list) {
        // Scrolls to the top and runs pending work first, so the height is the header's laid-out
        // size rather than a stale one.
        list.setSelection(0);
        Harness.idle();
        return ((View) list.findViewById(R.id.cbb_header_content).getParent()).getHeight();
    }

    /** A finger pulls the list down from its top past the header and lets go; the header shows while it pulls. */
    private static void pullDown(ListView list) {
        // Down at y 10 and a move to y 400 pull 390 px, past the header; the up at the same point
        // releases it and starts the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        assertTrue(header(list) > 0);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void recordsAreListedAddedAndTheRightOneOpensAfterLoadingMore() throws Exception {
        User me = driver("13910100011", 12000);
        for (int i = 1; i <= 5; i++) {
            record(me, "第" + i + "次保养");
        }
        Activity records = records(5);
        // A reading of 12000 puts the window at 10000 to 15000, so the top is 15000 and 15000 −
        // 12000 leaves 3000.
        assertEquals("15000", ((TextView) records.findViewById(R.id.mainten_max)).getText().toString());
        assertEquals("剩余3000", ((TextView) records.findViewById(R.id.mainten_over)).getText().toString());

        // On the list, the title menu opens the new-record screen with request code 2003;
        // submitting finishes that screen with result 2004.
        records.findViewById(R.id.title_menu).performClick();
        ShadowActivity.IntentForResult add = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(2003, add.requestCode);
        Activity post = Harness.open(add.intent);
        ((EditText) post.findViewById(R.id.mainten_posts_text)).setText("更换了雨刮片");
        post.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(post::isFinishing);
        assertEquals(2004, shadowOf(post).getResultCode());
        back(records, post);
        // Six records now exist, but the list still shows five with the new one first: a page
        // holds five, newest first.
        Harness.waitFor(() -> rows(records).getCount() == 5
                && Harness.texts(rows(records).getView(0, null, null)).contains("更换了雨刮片"));

        ListView list = (ListView) records.findViewById(R.id.mainten_list);
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(Harness.texts(more).contains("查看更多"));
        // The footer loads the next page, which brings the sixth and oldest record to index 5.
        more.performClick();
        Harness.waitFor(() -> rows(records).getCount() == 6);
        Activity oldest = tapRecord(records, 5);
        assertEquals("第1次保养", ((TextView) oldest.findViewById(R.id.detail_content)).getText().toString());
    }

    @Test
    public void aRecordWithoutPhotosIsSharedGetsAPhotoAndAnotherIsDeleted() throws Exception {
        User me = driver("13910100012", 6000);
        record(me, "换机油");
        record(me, "补胎");
        Activity records = records(2);
        // "补胎" was added last, so it is row 0; a record without images opens the plain detail
        // screen.
        Activity detail = tapRecord(records, 0);
        assertEquals(MaintenanceDetailActivity.class, detail.getClass());
        assertEquals("补胎", ((TextView) detail.findViewById(R.id.detail_content)).getText().toString());

        menu(detail, R.id.sharedToLife);
        Harness.waitFor(() -> "分享成功".equals(toast()));
        assertEquals(1, backend.store.find("baoyangShares", "content", "补胎").optInt("bbsTypeId"));
        // The second share is refused with no wait: the toast is already there right after the
        // tap.
        detail.findViewById(R.id.sharedToLife).performClick();
        assertEquals("你已经分享过了", toast());

        // Adding the first photo saves it, then closes the detail screen and starts the photo
        // screen, whose data extra carries the stored url.
        addPhoto(detail);
        Harness.waitFor(detail::isFinishing);
        assertEquals(1, stored("补胎").getJSONArray("images").length());
        Intent photos = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MaintenanceDetailPhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getStringExtra("data").contains(stored("补胎").getJSONArray("images").getJSONObject(0)
                .optString("url")));
        back(records, detail);

        Harness.waitFor(() -> rows(records).getCount() == 2);
        // After the reload, "换机油", the older record, is row 1.
        Activity other = tapRecord(records, 1);
        assertEquals("换机油", ((TextView) other.findViewById(R.id.detail_content)).getText().toString());
        menu(other, R.id.delete);
        Harness.waitFor(other::isFinishing);
        assertEquals("删除成功", toast());
        assertNull(stored("换机油"));
    }

    @Test
    public void photosOfARecordAreDeletedAndAddedAgainAndShared() throws Exception {
        User me = driver("13910100013", 7000);
        record(me, "四轮定位", "/record/a.png", "/record/b.png");
        Activity records = records(1);
        Activity detail = tapRecord(records, 0);
        assertEquals(MaintenanceDetailPhotoActivity.class, detail.getClass());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Delete removes the photo on the current page, from the pager and from the stored record
        // alike.
        menu(detail, R.id.delete);
        Harness.waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, stored("四轮定位").getJSONArray("images").length());

        addPhoto(detail);
        Harness.waitFor(() -> "添加成功".equals(toast()));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, stored("四轮定位").getJSONArray("images").length());

        // Sharing to help stores bbsTypeId 2, where sharing to life in the previous test stores 1;
        // the photo screen also sets result 2004 for the list.
        menu(detail, R.id.sharedToHelp);
        Harness.waitFor(() -> "分享成功".equals(toast()));
        assertEquals(2, backend.store.find("baoyangShares", "content", "四轮定位").optInt("bbsTypeId"));
        assertEquals(2004, shadowOf(detail).getResultCode());
    }

    @Test
    public void aRefusedPhotoDeleteKeepsTheRecordsPhotosSoTheLastOneCanStillBeDeleted() throws Exception {
        User me = driver("13910100017", 7000);
        record(me, "换轮胎", "/record/d.png", "/record/e.png");
        Activity detail = tapRecord(records(1), 0);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        JSONObject stored = stored("换轮胎");
        stored.put("userId", 0);	// the server no longer finds the record as mine
        menu(detail, R.id.delete);
        // The refusal leaves both photos in place, so page 1 below still maps to e.png.
        Harness.waitFor(() -> "该记录不存在".equals(toast()));
        stored.put("userId", me.getUserId());

        // Deleting page 1 leaves d.png as the only image, which shows the page index still points
        // at the right photo.
        pager.setCurrentItem(1);
        menu(detail, R.id.delete);
        Harness.waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("/record/d.png", stored.getJSONArray("images").getJSONObject(0).optString("url"));
    }

    @Test
    public void aPhotoThatCannotBeCopiedForUploadIsReportedAndTheScreenStaysUsable() throws Exception {
        User me = driver("13910100016", 8000);
        record(me, "换刹车片", "/record/c.png");
        Activity detail = tapRecord(records(1), 0);
        File photo = File.createTempFile("blocked", ".png");
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        // the upload copy's place is taken by a folder, so the copy cannot be written
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/pelvevia/UserCard/", photo.getName()).mkdirs());
        menu(detail, R.id.addPhotoBtn);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, 2002,
                new Intent().putExtra("image", new String[] {photo.getPath()}));
        assertEquals("图片添加失败", toast());
        // The failure is shown at once and the latest dialog is closed, so nothing blocks the
        // screen; the stored images stay at one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, stored("换刹车片").getJSONArray("images").length());
    }

    @Test
    public void theOlderPlanScreenListsTheContentsDueAtTheEndOfMyWindow() throws Exception {
        // A reading of 9800 puts the window end at 10000, which leaves the 200 km in the header
        // text; the four rows are the items due there.
        driver("13910100014", 9800);
        Activity plan = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MaintenancePlanActivity.class));
        ListView list = (ListView) plan.findViewById(R.id.plan_list);
        Harness.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 4);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("[机油, 更换]", Harness.texts(rows.getView(0, null, list)).toString());
        assertEquals("[空调滤清器, 更换]", Harness.texts(rows.getView(3, null, list)).toString());
        assertEquals("根据厂家规定，距离下次保养还有200km",
                ((TextView) plan.findViewById(R.id.mainten_max)).getText().toString());
    }

    @Test
    public void monthlyMileageStatisticsFromTheMineTabLetAnEntryBeDeleted() throws Exception {
        // With three readings the window is 0 to 5000, and the log holds three entries in one
        // month.
        User me = driver("13910100015", 1000, 1500, 2100);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the list
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class));
        mine.findViewById(R.id.car_count).performClick();
        ShadowActivity.IntentForResult next = shadowOf(mine).getNextStartedActivityForResult();
        // The mask keeps the low 16 bits and drops the fragment index that the support library
        // adds when a fragment starts the request.
        assertEquals(30, next.requestCode & 0xffff);
        Activity count = Harness.open(next.intent);
        ExpandableListView list = (ExpandableListView) count.findViewById(R.id.list);
        Harness.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        ExpandableListAdapter months = list.getExpandableListAdapter();
        assertEquals(3, months.getChildrenCount(0));
        assertEquals(0, header(list));
        pullDown(list);	// refreshes: the months reload and the header hides again
        // The refresh reloads the months, hides the header and expands the first group again.
        Harness.waitFor(() -> header(list) == 0 && list.isGroupExpanded(0) && months.getChildrenCount(0) == 3);
        assertEquals(Color.WHITE, ((TextView) list.findViewById(R.id.count_month)).getCurrentTextColor());
        View newest = months.getChildView(0, 0, false, null, list);
        // The newest entry is the last step, 2100 − 1500 = 600 km.
        assertTrue(Harness.texts(newest).contains("600km"));

        newest.findViewById(R.id.count_itemDel).performClick();
        // The dialog's negative button is the one that confirms the delete here.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> backend.store.where("mileageLogs", "userId", me.getUserId()).size() == 2
                && list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        // With 2100 gone, the screen returns result 30 to the mine tab, the car's mileage falls
        // back to 1500 and the newest entry becomes 1500 − 1000 = 500 km.
        assertEquals(30, shadowOf(count).getResultCode());
        assertEquals(1500, backend.store.find("userCars", "userId", me.getUserId()).optInt("mileage"));
        assertTrue(Harness.texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list))
                .contains("500km"));
        assertEquals(0, header(list));
    }
}
