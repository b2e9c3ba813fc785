package com.pelvevia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelvevia.android.ui.index.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): Robolectric hosts the app. It starts the stand-in backend, opens InitActivity from the
 * launcher intent, follows the app to the screen where it rests, prints that screen and saves its picture under
 * target/. On a first run that is the guide; leaving the guide as a user does leads to the main screen, which is
 * shown the same way. Run: mvn -q test -Dtest=Launch -Dtest.output.file=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Points the app at the server before any activity reads CbbConfig.
        Harness.backend();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
        Activity screen = Harness.follow(Harness.open(launcher));
        show(screen, "target/start-1.png");
        // A resting screen without guide_start ends the run with one picture.
        View leave = screen.findViewById(R.id.guide_start);
        if (leave != null) {
            leave.performClick();
            // Follows from the same activity, because the click starts the next screen from it.
            show(Harness.follow(screen), "target/start-2.png");
        }
    }

    private static void show(Activity screen, String png) throws Exception {
        // A condition already true runs the looper once. The pause between the two runs gives
        // background work time to post its results.
        Harness.waitFor(() -> true);
        Thread.sleep(500);
        Harness.waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getName());
        for (String text : Harness.texts(root)) {
            System.out.println("   " + text);
        }
        // A screen not yet laid out has zero size, and createBitmap throws on that, so no picture
        // is taken.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File(png).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   picture: " + png);
        }
    }
}
