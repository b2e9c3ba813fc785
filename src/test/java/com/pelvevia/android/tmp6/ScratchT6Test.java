package com.pelvevia.android.tmp6;

import com.pelvevia.android.Harness;
import com.pelvevia.android.utils.view.HoloCircularProgressBar;
import com.nineoldandroids.animation.ObjectAnimator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchT6Test {
    @Test
    public void anim() throws Exception {
        final HoloCircularProgressBar ring = new HoloCircularProgressBar(RuntimeEnvironment.getApplication());
        ObjectAnimator a = ObjectAnimator.ofFloat(ring, "progress", 0.5f);
        a.setDuration(100);
        a.start();
        for (int i = 0; i < 20; i++) { Harness.idle(); System.out.println("P " + ring.getProgress() + " " + a.isRunning()); }
        ObjectAnimator b = ObjectAnimator.ofFloat(ring, "progress", 0.4f);
        b.setDuration(100);
        b.reverse();
        b.start();
        for (int i = 0; i < 20; i++) { Harness.idle(); System.out.println("Q " + ring.getProgress() + " " + b.isRunning()); }
    }
}
