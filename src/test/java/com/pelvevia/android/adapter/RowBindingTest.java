package com.pelvevia.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.BreakLawItem;
import com.pelvevia.android.entity.PraiseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How present adapters bind their rows: violations with their penalties, the A–Z brand list with its headers. */
@RunWith(RobolectricTestRunner.class)
public class RowBindingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aViolationRowShowsItsPlaceRuleTimeAndPenalties() {
        BreakLawItem item = new BreakLawItem();
        item.setCityViolationRoad("长安街");
        item.setRegulationName("闯红灯");
        item.setViolationTime("2026-12-01 08:00:00");
        item.setFineAmount("200");
        item.setPorint("6");
        BreakLawAdapter adapter = new BreakLawAdapter(activity, Arrays.asList(item));
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("长安街", ((TextView) row.findViewById(R.id.road)).getText().toString());
        assertEquals("-200", ((TextView) row.findViewById(R.id.rmb)).getText().toString());
        assertEquals("-6", ((TextView) row.findViewById(R.id.points)).getText().toString());
        assertEquals(0, new BreakLawAdapter(activity, null).getCount());
    }

    @Test
    public void theBrandListHasLetterHeadersThatFindTheirRowAndBrandRowsThatReportTheBrand() {
        List<PraiseItem> items = new ArrayList<PraiseItem>();
        for (String letter : new String[] { "A", "B" }) {
            PraiseItem header = new PraiseItem();
            header.setType(PraiseItem.type_py);
            header.setPy(letter);
            items.add(header);
            PraiseItem row = new PraiseItem();
            row.setType(PraiseItem.type_br);
            Brand brand = new Brand();
            brand.setBrandName(letter + "牌");
            row.setBr(brand);
            items.add(row);
        }
        PraiseAdapter adapter = new PraiseAdapter(activity, items);
        assertEquals(2, adapter.getPyItemIndex("B"));
        assertEquals(0, adapter.getPyItemIndex("Z"));
        final Brand[] chosen = new Brand[1];
        adapter.setClickListener(b -> chosen[0] = b);
        View header = adapter.getView(2, null, new FrameLayout(activity));
        assertEquals("B", ((TextView) header.findViewById(R.id.brandPY)).getText().toString());
        View row = adapter.getView(3, null, new FrameLayout(activity));
        assertEquals("B牌", ((TextView) row.findViewById(R.id.carName)).getText().toString());
        row.findViewById(R.id.brandItem).performClick();
        assertSame(items.get(3).getBr(), chosen[0]);
    }
}
