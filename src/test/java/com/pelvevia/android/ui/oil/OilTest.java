/*
 * Drives the fuel screens end to end under Robolectric against the backend returned by
 * Harness.backend(), checking both what the screens show and the rows the backend stores. Helpers
 * sign a driver in with a car, post refuellings dated relative to today, and move between the
 * detail, add and history screens. When a child screen finishes, the helpers hand its result back
 * to its parent as the framework would. Each test signs in with its own phone number and reads
 * rows back by that user's id. The offline test swaps the shared static CbbConfig.BASE_URL and
 * restores it in a finally block, so later tests still reach the backend.
 */
package com.pelvevia.android.ui.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.OilDBManager;
import com.pelvevia.android.utils.OilSQLOperateImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import backend.Backend;

/** Fuel: consumption and chart for a date range, logging and editing refuellings, the history and offline rows. */
@RunWith(RobolectricTestRunner.class)
public class OilTest {

    /**
     * The current test's backend; its store is read directly to check what the screens saved.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * Signs in with the fixed password and a name built from the phone's characters after index 7,
     * the last four of an eleven-digit number. It then gives the user a car whose series name
     * "本田思域" is what the detail screen's title later shows.
     */
    private static User driver(String phone) throws Exception {
        User user = Harness.signIn(phone, "secret", "车主" + phone.substring(7));
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", user.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3).put("brandName", "本田").put("serieName", "本田思域"));
        return user;
    }

    /** "y-M-d" of today minus days. */
    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.MONTH counts from 0, hence the +1, and no field is zero-padded, so month index
        // 2 and day 5 give "-3-5".
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Posts a full refuelling straight to the backend at a fixed price of 7 per litre, so 40
     * litres make a total of 280. It is dated daysAgo before today through day() and marked as a
     * full tank.
     */
    private static void refuelled(User user, int daysAgo, int mileage, int type, int litres) throws Exception {
        Harness.post("/oilConsumption/add", new JSONObject().put("userId", user.getUserId()).put("mileage", mileage)
                .put("oilType", type).put("oilMeter", litres).put("price", 7).put("totalMoney", litres * 7)
                .put("startTime", day(daysAgo)).put("fillOil", true).put("lampLight", false).put("forget", false));
    }

    /**
     * Takes the activity started for a result, checks its request code so the parent will route
     * the answer, and opens it.
     */
    private static Activity next(Activity from, int requestCode) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return Harness.open(next.intent);
    }

    private static void back(Activity parent, Activity child) {
        child.finish();
        // The result goes back under a copy of the child's own intent with its component set, so
        // the shadow can match it to the request the parent made. The result code and data are
        // whatever the child set before finishing.
        shadowOf(parent).receiveResult(new Intent(child.getIntent()).setComponent(child.getComponentName()),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Waits until the fuel-type label is filled, so typing and assertions act on a loaded form;
     * for a new refuelling the label reads "92号汽油".
     */
    private static Activity addScreen(Intent intent) throws Exception {
        Activity add = Harness.open(intent);
        Harness.waitFor(() -> ((TextView) add.findViewById(R.id.oiladd_type)).getText().length() > 0);
        return add;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListAdapter rows(Activity history) {
        // The list view's adapter wraps the data adapter; unwrapping it gives a count without
        // header or footer views.
        return ((HeaderViewListAdapter) ((ListView) history.findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
    }

    private List<JSONObject> stored(User user) {
        // The user's refuellings as the backend holds them, read from the store rather than
        // through the app.
        return backend.store.where("oilConsumptions", "userId", user.getUserId());
    }

    @Test
    public void aLoggedRefuellingGivesTheConsumptionAndChartOfTheDateRange() throws Exception {
        User me = driver("13910100021");
        refuelled(me, 10, 10000, 1, 40);
        Activity detail = Harness.open(new Intent(RuntimeEnvironment.getApplication(), OilDetailActivity.class));
        // Waiting for the car title makes sure the detail screen has loaded; with a single
        // refuelling the consumption reads "— —".
        Harness.waitForText(detail.findViewById(R.id.car_title), "本田思域");
        assertEquals("— —", text(detail, R.id.oildetail_nowPrice));

        // The add button starts the add screen for a result with request code 1.
        detail.findViewById(R.id.oildetail_addBtn).performClick();
        ShadowActivity.IntentForResult adding = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1, adding.requestCode);
        Activity add = addScreen(adding.intent);
        assertEquals("92号汽油", text(add, R.id.oiladd_type));
        type(add, R.id.oiladd_mil, "10500");
        type(add, R.id.oiladd_price, "7.5");
        type(add, R.id.oiladd_money, "300");
        // The volume is derived from amount and price: 300 / 7.5 = 40.
        assertEquals("40", text(add, R.id.oiladd_meter));
        // The type button opens a list dialog; item 1 selects "95号汽油", which is saved as oilType
        // 2.
        add.findViewById(R.id.oiladd_typeBtn).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list)).performItemClick(null, 1, 1);
        assertEquals("95号汽油", text(add, R.id.oiladd_type));
        ((CheckBox) add.findViewById(R.id.oiladd_fillOil)).setChecked(true);
        add.findViewById(R.id.oiladd_save).performClick();
        Harness.waitFor(add::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved row keeps the type picked in the dialog and the derived volume, neither of
        // which was typed in.
        JSONObject saved = backend.store.find("oilConsumptions", "mileage", 10500.0);
        assertEquals(2, saved.optInt("oilType"));
        assertEquals(40.0, saved.optDouble("oilMeter"), 0.001);

        // Handing the add screen's result back makes the detail screen reload. 40 litres over
        // 10500 − 10000 = 500 km give 8 litres per 100 km, shown as normal and as the chart's
        // single point.
        back(detail, add);
        Harness.waitForText(detail.findViewById(R.id.oildetail_nowPrice), "8升/每百公里");
        assertEquals("正常", text(detail, R.id.oildetail_priceNotice));
        LineData chart = ((LineChart) detail.findViewById(R.id.oildetail_chat)).getData();
        assertEquals(1, chart.getDataSets().get(0).getEntryCount());
        assertEquals(8f, chart.getDataSets().get(0).getYVals().get(0).getVal(), 0.001);

        // Moving the end date to yesterday leaves out the refuelling just logged. The text then
        // returns to "— —", the no-data view shows and the chart's data set is empty.
        detail.findViewById(R.id.oildetail_endTime).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // DatePickerDialog months count from 0 like Calendar's, so the fields pass straight
        // through.
        end.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        end.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Harness.waitForText(detail.findViewById(R.id.oildetail_nowPrice), "— —");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.chatNodata).getVisibility());
        assertEquals(0, ((LineChart) detail.findViewById(R.id.oildetail_chat)).getData().getDataSets().get(0)
                .getEntryCount());
    }

    @Test
    public void theHistoryEditsARefuellingKeepingItsFuelTypeAndDeletesOne() throws Exception {
        User me = driver("13910100022");
        // Two refuellings 600 km apart with different fuel types, so the edit can show that type 2
        // survives.
        refuelled(me, 20, 20000, 1, 35);
        refuelled(me, 5, 20600, 2, 45);
        Activity detail = Harness.open(new Intent(RuntimeEnvironment.getApplication(), OilDetailActivity.class));
        // The second title button opens the history for a result with request code 2.
        detail.findViewById(R.id.title_menu2).performClick();
        Activity history = next(detail, 2);
        Harness.waitFor(() -> rows(history).getCount() == 2);
        ListView list = (ListView) history.findViewById(R.id.list);

        // Clicking position 1 selects the refuelling at 20600 km, as the edit screen then shows,
        // and reveals the edit button in the title bar.
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, history.findViewById(R.id.title_textsRight1).getVisibility());
        history.findViewById(R.id.title_textsRight1).performClick();
        // The edit screen uses the add layout filled from the selected row, so the same field ids
        // and waits apply.
        Activity edit = Harness.open(shadowOf(history).getNextStartedActivityForResult().intent);
        Harness.waitFor(() -> text(edit, R.id.oiladd_mil).equals("20600"));
        assertEquals("95号汽油", text(edit, R.id.oiladd_type));
        // Only the amount changes; the saved row must still carry oilType 2 and not the add
        // screen's default "92号汽油".
        type(edit, R.id.oiladd_money, "333");
        edit.findViewById(R.id.oiladd_save).performClick();
        Harness.waitFor(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        JSONObject edited = backend.store.find("oilConsumptions", "mileage", 20600.0);
        assertEquals(333.0, edited.optDouble("totalMoney"), 0.001);
        assertEquals(2, edited.optInt("oilType"));
        back(history, edit);
        // After a successful edit the history sets result code 1 for whatever opened it.
        assertEquals(1, shadowOf(history).getResultCode());

        // The history reloads after the edit, and waiting for two rows again keeps the next click
        // off a list being refilled.
        Harness.waitFor(() -> rows(history).getCount() == 2);
        // Position 2 selects the refuelling at 20000 km, and the second title button asks for
        // confirmation. In that dialog, the negative-id button is the one that deletes.
        list.performItemClick(null, 2, 2);
        history.findViewById(R.id.title_textsRight2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(() -> rows(history).getCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Both the list and the backend drop to one row, and the one removed is the 20000 km
        // refuelling.
        assertEquals(1, stored(me).size());
        assertNull(backend.store.find("oilConsumptions", "mileage", 20000.0));
    }

    @Test
    public void offlineARefuellingIsKeptLocallyAndUploadedFromTheHistory() throws Exception {
        User me = driver("13910100023");
        Activity add = addScreen(new Intent(RuntimeEnvironment.getApplication(), OilAddactivity.class));
        type(add, R.id.oiladd_mil, "3300");
        type(add, R.id.oiladd_price, "8");
        type(add, R.id.oiladd_money, "240");
        String online = CbbConfig.BASE_URL;
        // Port 1 on the loopback address refuses connections, so the save request fails and the
        // screen keeps the refuelling locally; the URL is restored even if the wait throws.
        CbbConfig.BASE_URL = "http://127.0.0.1:1/rest";
        try {
            add.findViewById(R.id.oiladd_save).performClick();
            Harness.waitFor(add::isFinishing);
        } finally {
            CbbConfig.BASE_URL = online;
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到本地"));
        assertTrue(stored(me).isEmpty());

        Activity history = Harness.open(new Intent(RuntimeEnvironment.getApplication(), OilHistoryActivity.class));
        ListView list = (ListView) history.findViewById(R.id.list);
        Harness.waitFor(() -> rows(history).getCount() == 1);
        // The row view is built from the adapter to reach its upload button, which is visible for
        // a row that exists only locally.
        View row = rows(history).getView(0, null, list);
        View upload = row.findViewById(R.id.oilhistory_itemSave);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // Uploading sends the kept row with the volume derived on the add screen, 240 / 8 = 30
        // litres.
        Harness.waitFor(() -> stored(me).size() == 1);
        assertEquals(30.0, stored(me).get(0).optDouble("oilMeter"), 0.001);
        // After the upload the list still holds one row, now without the upload button.
        Harness.waitFor(() -> rows(history).getCount() == 1
                && rows(history).getView(0, null, list).findViewById(R.id.oilhistory_itemSave).getVisibility() == View.GONE);
        // The local table, read through the app's own helpers, is empty, so an uploaded refuelling
        // is not kept twice.
        OilDBManager db = new OilDBManager(history);
        db.openDatabase();
        SQLiteDatabase sql = db.getDatabase();
        assertTrue(new OilSQLOperateImpl().getOilList(sql).isEmpty());
        db.closeDatabase();
    }

    @Test
    public void aPriceOrAmountTypedFromItsDecimalPointGivesTheVolume() throws Exception {
        driver("13910100025");
        Activity add = addScreen(new Intent(RuntimeEnvironment.getApplication(), OilAddactivity.class));
        // A lone "." is typed first, as a user would before the digit, and the next value must
        // still be derived: 300 / 0.5 = 600.
        type(add, R.id.oiladd_money, "300");
        type(add, R.id.oiladd_price, ".");
        type(add, R.id.oiladd_price, ".5");
        assertEquals("600", text(add, R.id.oiladd_meter));
        // Changing the amount rederives the volume too: 0.3 / 0.5 = 0.6, shown without trailing
        // zeros.
        type(add, R.id.oiladd_money, ".");
        type(add, R.id.oiladd_money, ".3");
        assertEquals("0.6", text(add, R.id.oiladd_meter));
    }

    @Test
    public void aRefuellingWithoutAnAmountIsRefused() throws Exception {
        User me = driver("13910100024");
        Activity add = addScreen(new Intent(RuntimeEnvironment.getApplication(), OilAddactivity.class));
        type(add, R.id.oiladd_mil, "5000");
        type(add, R.id.oiladd_price, "7");
        add.findViewById(R.id.oiladd_save).performClick();
        // Lets the click's posted work run before the checks.
        Harness.idle();
        // With no amount the save is refused with a toast, focus moves to the amount field, the
        // screen stays open and nothing is stored.
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertTrue(add.findViewById(R.id.oiladd_money).hasFocus());
        assertFalse(add.isFinishing());
        assertTrue(stored(me).isEmpty());
    }
}
