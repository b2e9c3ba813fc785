/*
 * Tests picking a car model through the chooser's three-level list of brand, series and model, and
 * viewing and editing the car on MyCarActivity. The first test starts from the Mine tab, picks a
 * model, expects result code 10 and a userCars record, then feeds the result back and checks that
 * Mine and home show the car. The second seeds a car through the backend, changes the brand, saves
 * a mileage and expects result code 50 carrying the mileage difference. tap finds rows by their
 * text, so the tests do not depend on row positions except where position 0 is tapped on purpose.
 */
package com.pelvevia.android.ui.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.MainActivity;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** The car model: brand, series and model from the bundled car.db (ChoseCarActivity), and my car (MyCarActivity). */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

    /**
     * Replaced in each setUp and used to read stored car records.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
        // each test signs up a new user, who has no mileage yet
        CbbConfig.nowMileage = 0;
    }

    /** Taps the row of the chooser's list that shows name. */
    static void tap(Activity chooser, String name) {
        // Brand, series and model all appear in the same car_list in turn, so one lookup serves
        // each level.
        ListView list = (ListView) chooser.findViewById(R.id.car_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the end of each item's trimmed string form, so a row that adds a prefix
            // before the name still matches; the first match wins, which matters when one name
            // ends another.
            if (String.valueOf(list.getItemAtPosition(i)).trim().endsWith(name)) {
                // The shadow's item click runs the list's item-click listener as a real tap would.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails at once with the missing name instead of letting a later wait time out.
        throw new AssertionError("no " + name + " in the list");
    }

    @Test
    public void aModelChosenFromTheMineTabIsSavedAndShownOnMineAndHome() throws Exception {
        User me = Harness.signIn("13908010101", "pass01", "选车人");
        // Built through an ActivityController rather than Harness.open, so the test can later
        // pause and resume it and make the screen reload.
        ActivityController<MyBobooActivity> mine = Robolectric.buildActivity(MyBobooActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class)).setup();
        // The fan count showing means Mine has finished loading the profile.
        Harness.waitForText(mine.get().findViewById(R.id.myboboo_fansNum), "粉丝 0");
        mine.get().findViewById(R.id.myboboo_car).performClick();
        // Mine starts the chooser for a result, so the intent comes from the for-result queue.
        Intent pick = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
        Activity chooser = Harness.open(pick);
        tap(chooser, "奥迪");
        tap(chooser, "奥迪A4L");
        tap(chooser, "2015款 2.0T 自动 豪华型");
        Harness.waitFor(chooser::isFinishing);
        // Result code 10 means the chooser saved the model; specsId 2 and the factory name are the
        // values stored for the chosen model.
        assertEquals(10, shadowOf(chooser).getResultCode());
        JSONObject car = backend.store.find("userCars", "userId", me.getUserId());
        assertEquals(2, car.getInt("specsId"));
        assertEquals("一汽-大众奥迪", car.getString("factoryName"));
        // The result is delivered by hand, and the pause and resume that follow make Mine refresh
        // the car line.
        shadowOf(mine.get()).receiveResult(pick, 10, null);
        mine.pause().resume();
        // The car line joins brand, factory, series and specs with no separators.
        Harness.waitForText(mine.get().findViewById(R.id.myboboo_car), "奥迪一汽-大众A4L2015款 2.0T 自动 豪华型");
        Activity main = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Home shows the mileage as "0KM", since setUp zeroed nowMileage, and no longer shows the
        // add-car prompt.
        Harness.waitFor(() -> Harness.texts(main.getWindow().getDecorView()).contains("0KM"));
        assertTrue(!Harness.texts(main.getWindow().getDecorView()).contains("点击添加爱车"));
    }

    @Test
    public void myCarShowsTheModelChangesItAndSavesTheMileage() throws Exception {
        User me = Harness.signIn("13908010102", "pass02", "看车人");
        // Seeds the car straight through the backend so the screen opens with a model already set.
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", me.getUserId()).put("brandId", 2)
                .put("seriesId", 211).put("specsId", 5).put("brandName", "本田").put("serieName", "雅阁")
                .put("specsName", "2015款 2.0L 舒适版"));
        Activity myCar = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyCarActivity.class));
        // MyCarActivity shows brand, series and specs separated by single spaces.
        Harness.waitForText(myCar.findViewById(R.id.mycar_name), "本田 雅阁 2015款 2.0L 舒适版");
        myCar.findViewById(R.id.mycar_change).performClick();
        Intent change = shadowOf(myCar).getNextStartedActivityForResult().intent;
        // The change button marks the chooser intent with update=true.
        assertTrue(change.getBooleanExtra("update", false));
        Activity chooser = Harness.open(change);
        tap(chooser, "大众");
        // After the brand is tapped, the first series and the first model are taken by position,
        // since any model will do.
        shadowOf((ListView) chooser.findViewById(R.id.car_list)).performItemClick(0);
        shadowOf((ListView) chooser.findViewById(R.id.car_list)).performItemClick(0);
        Harness.waitFor(chooser::isFinishing);
        // Passes the chooser's own result code back, so MyCarActivity handles whatever the chooser
        // reported.
        shadowOf(myCar).receiveResult(change, shadowOf(chooser).getResultCode(), null);
        Harness.waitFor(() -> ((TextView) myCar.findViewById(R.id.mycar_name)).getText().toString()
                .startsWith("大众 "));
        ((EditText) myCar.findViewById(R.id.mycar_mileage)).setText("1200");
        myCar.findViewById(R.id.mycar_save).performClick();
        Harness.waitFor(myCar::isFinishing);
        // Saving finishes with result code 50; with nowMileage zeroed in setUp, the diff extra is
        // 1200 - 0 = 1200, the same value the backend stores.
        assertEquals(50, shadowOf(myCar).getResultCode());
        assertEquals(1200, shadowOf(myCar).getResultIntent().getIntExtra("diff", 0));
        assertEquals(1200, backend.store.find("userCars", "userId", me.getUserId()).getInt("mileage"));
    }
}
