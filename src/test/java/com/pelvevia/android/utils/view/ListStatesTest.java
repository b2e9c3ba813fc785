/*
 * Robolectric tests for two list views. The first drives MyListView's empty view through its
 * loading, empty, network-fault and server-fault texts, then taps it to retry. The second checks
 * that AlignTextView paints each match of its search text in the red colour resource.
 */
package com.pelvevia.android.utils.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The empty, loading and fault states every list screen shows through MyListView; search matches in list text. */
@RunWith(RobolectricTestRunner.class)
public class ListStatesTest {

    @Test
    public void anEmptyListShowsLoadingThenEmptyThenFaultsAndRetriesOnATap() {
        // The list is given a RelativeLayout parent and the activity its content before
        // initEmptyView runs, so the empty view is created for a list that is already on screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        MyListView list = new MyListView(activity);
        parent.addView(list);
        activity.setContentView(parent);
        list.initEmptyView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>()));
        // A one-slot array holds the count because the lambda can only capture effectively final
        // locals, and each run of the listener adds one to it.
        final int[] retries = new int[1];
        list.setEmptyOnClickListener(() -> retries[0]++);
        // Both views are looked up inside list.emptyView, the same object that getEmptyView is
        // later asserted to return.
        TextView text = (TextView) list.emptyView.findViewById(R.id.list_emptyTextView);
        ImageView image = (ImageView) list.emptyView.findViewById(R.id.list_emptyImageView);

        list.showLoadingView();
        // While loading, the text view shows an empty string.
        assertEquals("", text.getText().toString());
        list.stopLoadingView();
        assertEquals(activity.getString(R.string.no_empty), text.getText().toString());
        list.showFaultView();
        assertEquals(activity.getString(R.string.net_fault), text.getText().toString());
        list.showServerFaultView();
        assertEquals(activity.getString(R.string.server_fault), text.getText().toString());
        assertTrue(list.getEmptyView() == list.emptyView);
        // Tapping the image must run the listener registered above exactly once.
        image.performClick();
        assertEquals(1, retries[0]);
    }

    @Test
    public void everyMatchOfTheSearchTextOnALineIsDrawnRed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is measured at exactly 400 pixels wide with unbounded height, then laid out at
        // the measured height. This gives it lines to draw before draw is called.
        AlignTextView text = new AlignTextView(activity);
        text.setText("机油和机油");
        text.setSearchText("机油");
        text.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 400, text.getMeasuredHeight());
        final int red = activity.getResources().getColor(R.color.red);
        final StringBuilder shownRed = new StringBuilder();
        // The canvas subclass overrides only drawText(String, float, float, Paint) and keeps a
        // string only when its paint colour equals the red resource. For "机油和机油" the expected
        // result is both matches joined, "机油机油", with "和" left out.
        text.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                if (paint.getColor() == red) {
                    shownRed.append(s);
                }
            }
        });
        assertEquals("机油机油", shownRed.toString());
    }
}
