/*
 * Opens the car-friends circle home, checks that its list holds exactly the two seeded circles
 * with a post's text, checks that back finishes it, and then opens the circle screen and checks
 * its title.
 */
package com.pelvevia.android.ui.carFriendsCircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The car-friends circle home (CarFriendsCircleActivity) with its circles, and the circle placeholder screen. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    @Before
    public void setUp() throws Exception {
        // Only the backend needs setting up; the test reads nothing back from it, but the circle
        // list loads from it.
        Harness.backend();
    }

    @Test
    public void theCircleHomeListsTheCirclesAndTheCircleScreenOpens() throws Exception {
        Activity home = Harness.open(new Intent(RuntimeEnvironment.getApplication(), CarFriendsCircleActivity.class));
        ListView circles = (ListView) home.findViewById(R.id.circleList);
        Harness.waitForText(circles, "同城车友圈");
        assertTrue(Harness.texts(circles).contains("周末一起去郊外自驾吧"));
        assertTrue(Harness.texts(circles).contains("保养心得圈"));
        // Exactly two rows, so no circle beyond the two named above is listed.
        assertEquals(2, circles.getCount());
        // The back button finishes the home screen directly.
        home.findViewById(R.id.c_back).performClick();
        assertTrue(home.isFinishing());

        Activity circle = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MCircleActivity.class));
        assertTrue(Harness.texts(circle.getWindow().getDecorView()).contains("车友圈"));
    }
}
