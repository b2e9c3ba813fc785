/*
 * Tests the traffic-violation query form and its result screen. A saved car fills the form when
 * the query is opened from the Mine tab; otherwise the form uses the province and city set on
 * LocationManagerProxy, and the two-step city picker goes province then city. submit expects
 * IllegalShowActivity to be started for a result and opens it, and the result screen's totals and
 * rows are checked as text. The refusal tests check the toast and that nothing was started.
 */
package com.pelvevia.android.ui.illegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Traffic violations: the query form (saved car, city list, location) and the result screen with totals. */
@RunWith(RobolectricTestRunner.class)
public class IllegalQueryTest {

    @Before
    public void setUp() throws Exception {
        // Only the backend needs setting up; no handle is kept because nothing is read back.
        Harness.backend();
    }

    @After
    public void tearDown() {
        LocationManagerProxy.province = "北京市";
        LocationManagerProxy.city = "北京市";
    }

    private static Activity queryScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IllegalQueryActivity.class);
        Activity query = Harness.open(intent);
        // Three entries is the province level of the city picker, the list the form starts with.
        Harness.waitFor(() -> ((ListView) query.findViewById(R.id.mycar_cityList)).getCount() == 3);
        return query;
    }

    /** Taps row `row` of the city list, as the two-step picker shows it. */
    private static void tapCity(Activity query, int row) {
        ListView list = (ListView) query.findViewById(R.id.mycar_cityList);
        // Clicks by position with no view; position and id are passed as the same number.
        list.performItemClick(null, row, row);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Activity submit(Activity query) throws Exception {
        // The submit must start the result screen for a result; otherwise the class check fails.
        query.findViewById(R.id.query_submit).performClick();
        Intent next = shadowOf(query).getNextStartedActivityForResult().intent;
        assertEquals(IllegalShowActivity.class.getName(), next.getComponent().getClassName());
        return Harness.open(next);
    }

    @Test
    public void mySavedCarFromTheMineTabIsQueriedAndItsViolationsListedWithTotals() throws Exception {
        User user = Harness.signIn("13912140001", "secret1", "查违章");
        Harness.post("/userCar/save", new JSONObject().put("userId", user.getUserId()).put("carNum", "京A12345")
                .put("frameNum", "LFV2A21K6A3012345").put("engineNum", "E123456").put("cityId", "110100"));
        // Sets the home first-use preference to false before launching, and InitActivity is then
        // followed to the main screen.
        new PreferencesManager(RuntimeEnvironment.getApplication()).write("isFirstUseHome3.2", false);
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), InitActivity.class);
        Activity main = Harness.follow(Harness.open(launcher));
        ((ViewPager) main.findViewById(R.id.main_viewPager)).setCurrentItem(4);
        Harness.idle();
        main.findViewById(R.id.car_illegal).performClick();
        Activity query = Harness.open(shadowOf(main).getNextStartedActivity());
        // The form is filled from the saved car: the plate shows without its province character,
        // which the spinner holds, and cityId 110100 shows as 北京.
        Harness.waitForText(query.findViewById(R.id.queryCenter), "A12345");
        assertEquals("京", ((Spinner) query.findViewById(R.id.mycar_plate)).getSelectedItem());
        assertEquals("北京", ((TextView) query.findViewById(R.id.mycar_cityNo)).getText().toString());
        // For this city the engine-number field is shown; the located-city test instead expects
        // the chassis field.
        assertEquals(View.VISIBLE, query.findViewById(R.id.mycar_engineView).getVisibility());
        Activity show = submit(query);
        View screen = show.getWindow().getDecorView();
        Harness.waitForText(screen, "违章2次");
        // The summary shows 2 violations, a 350 fine and 3 points, and one row shows -200 and -3.
        assertTrue(Harness.texts(screen).containsAll(Arrays.asList("京A12345  北京", "罚款350元", "扣分3分",
                "北京市朝阳区建国路与东三环路口", "-200", "-3")));
    }

    @Test
    public void withoutASavedCarTheLocatedCityIsUsedAndThePickerStartsAgainAtProvinces() throws Exception {
        Harness.signIn("13912140002", "secret2", "查违章二");
        // With no saved car, the form takes its city and plate prefix from these located values.
        LocationManagerProxy.province = "广东省";
        LocationManagerProxy.city = "深圳市";
        Activity query = queryScreen();
        Harness.waitForText(query.findViewById(R.id.queryCenter), "深圳");
        assertEquals("粤", ((Spinner) query.findViewById(R.id.mycar_plate)).getSelectedItem());
        assertEquals(View.VISIBLE, query.findViewById(R.id.mycar_chassisView).getVisibility());

        // Opens the picker, taps row 2 to enter that province's cities, then presses back;
        // reopening must show the three provinces again, not the cities.
        query.findViewById(R.id.mycar_cityBtn).performClick();
        tapCity(query, 2);
        query.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        query.findViewById(R.id.mycar_cityBtn).performClick();
        Harness.waitForText(query.findViewById(R.id.mycar_cityList), "广东");
        assertEquals(Arrays.asList("北京", "上海", "广东"), Harness.texts(query.findViewById(R.id.mycar_cityList)));
        // Row 1 picks the second province, and row 0 then takes the first city in it.
        tapCity(query, 1);
        tapCity(query, 0);
        // Both the city label and the plate prefix follow the picked province.
        assertEquals("上海", ((TextView) query.findViewById(R.id.mycar_cityNo)).getText().toString());
        assertEquals("沪", ((Spinner) query.findViewById(R.id.mycar_plate)).getSelectedItem());
        type(query, R.id.mycar_number, "B54321");
        type(query, R.id.mycar_chassis, "A00123456");
        type(query, R.id.mycar_engine, "654321");
        // The result summary shows 1 violation, a 100 fine and 2 points.
        Activity show = submit(query);
        View screen = show.getWindow().getDecorView();
        Harness.waitForText(screen, "违章1次");
        assertTrue(Harness.texts(screen).containsAll(Arrays.asList("沪B54321  上海", "罚款100元", "扣分2分",
                "驾驶机动车不按导向车道行驶")));
    }

    @Test
    public void anEmptyPlateNumberIsRefused() throws Exception {
        Harness.signIn("13912140003", "secret3", "查违章三");
        Activity query = queryScreen();
        // An empty plate is refused with a toast, and no result screen is started.
        query.findViewById(R.id.query_submit).performClick();
        assertEquals("车牌号输入不正确", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(query).getNextStartedActivityForResult());
    }

    @Test
    public void aPlateSentBeforeACityIsKnownAsksForTheCity() throws Exception {
        Harness.signIn("13912140004", "secret4", "查违章四");
        // The picker's three provinces do not include this located province, so when a plate is
        // sent the form asks for a city and starts nothing.
        LocationManagerProxy.province = "浙江省";
        LocationManagerProxy.city = "杭州市";
        Activity query = queryScreen();
        type(query, R.id.mycar_number, "A12345");
        query.findViewById(R.id.query_submit).performClick();
        assertEquals("请选择查询城市", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(query).getNextStartedActivityForResult());
    }
}
