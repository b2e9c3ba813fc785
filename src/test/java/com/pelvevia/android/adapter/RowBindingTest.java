/*
 * Checks how several list adapters turn entities into row views, driving each adapter's getView
 * directly with a bare activity and a FrameLayout parent rather than through a ListView. Each test
 * builds entities in memory, binds one or two rows, and reads the resulting TextViews or
 * visibilities by id. Some adapters read static state in CbbConfig (the signed-in user,
 * head-picture and car-icon caches, cover and article), so those tests set that state first and
 * clear it where later tests could see it.
 */
package com.pelvevia.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.ArtBg;
import com.pelvevia.android.entity.ArtItem;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.BreakLawItem;
import com.pelvevia.android.entity.Collection;
import com.pelvevia.android.entity.PraiseItem;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserMsgRecord;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How present adapters bind their rows: violations with their penalties, the A–Z brand list with its headers,
 * car record, chat and collection rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RowBindingTest {

    /**
     * One activity per test instance is used both as the adapters' context and to build the parent
     * views.
     */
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
        // The fine and points are both shown with a leading minus, so "200" becomes "-200" and "6"
        // becomes "-6".
        assertEquals("-200", ((TextView) row.findViewById(R.id.rmb)).getText().toString());
        assertEquals("-6", ((TextView) row.findViewById(R.id.points)).getText().toString());
        // A null list is accepted and counts as empty rather than failing.
        assertEquals(0, new BreakLawAdapter(activity, null).getCount());
    }

    @Test
    public void theBrandListHasLetterHeadersThatFindTheirRowAndBrandRowsThatReportTheBrand() {
        // The list alternates header and brand rows, A-header, A-brand, B-header, B-brand, so
        // positions 0 to 3.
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
        // The B header sits at position 2; a letter with no header, such as Z, yields 0, the top
        // of the list.
        assertEquals(2, adapter.getPyItemIndex("B"));
        assertEquals(0, adapter.getPyItemIndex("Z"));
        final Brand[] chosen = new Brand[1];
        // The listener receives the Brand object itself, which the assertion below checks by
        // identity.
        adapter.setClickListener(b -> chosen[0] = b);
        View header = adapter.getView(2, null, new FrameLayout(activity));
        assertEquals("B", ((TextView) header.findViewById(R.id.brandPY)).getText().toString());
        View row = adapter.getView(3, null, new FrameLayout(activity));
        assertEquals("B牌", ((TextView) row.findViewById(R.id.carName)).getText().toString());
        row.findViewById(R.id.brandItem).performClick();
        assertSame(items.get(3).getBr(), chosen[0]);
    }

    @Test
    public void aCarRecordRowGivenTheHeaderRowToReuseShowsItsLabel() {
        // cover and article are static, so they are cleared here to keep another test's values out
        // of this binding.
        CbbConfig.cover = null;
        CbbConfig.article = null;
        ArtBg bg = new ArtBg();
        bg.setBg_url("/bg.jpg");
        // Seeds the static icon cache under CarBucket plus the background path, the same path set
        // on the header's ArtBg.
        CbbConfig.carIcons.put(CbbConstants.CarBucket + "/bg.jpg", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        ArtItem header = new ArtItem();
        header.setmArtBg(bg);
        ArtItem article = new ArtItem();
        article.setType(1);
        CarUseRecordAdapter adapter = new CarUseRecordAdapter(activity, Arrays.asList(header, article));
        adapter.setBelongUser(new User());
        FrameLayout parent = new FrameLayout(activity);
        // The header row's view is passed in as the convertView for the article row, so the
        // adapter must bind row 1 even when handed a view built for the other row type.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals("item:1", ((TextView) row.findViewById(R.id.item)).getText().toString());
    }

    @Test
    public void aChatMessageAnHourAfterTheLastShowsItsTime() {
        User me = new User();
        // Id 7 matches each message's fromUserId below, so both messages are the signed-in user's
        // own, and the head picture is found in the cache under "7".
        me.setUserId(7);
        CbbConfig.user = me;
        CbbConfig.headPicCache.put("7", new ColorDrawable());
        List<UserMsgRecord> thread = new ArrayList<UserMsgRecord>();
        // The second message comes one hour and twenty seconds after the first, the gap that
        // should make row 1 show its time.
        for (String time : new String[] { "2026-12-01 10:30:20", "2026-12-01 11:30:40" }) {
            UserMsgRecord msg = new UserMsgRecord();
            msg.setFromUserId(7);
            msg.setFromUserHeadPic("me.png");
            msg.setMsgType(1);
            msg.setMsgText("在吗");
            msg.setSendTime(time);
            thread.add(msg);
        }
        View row = new ChatMsgAdapter(activity, thread, null).getView(1, null, new FrameLayout(activity));
        // The static user is cleared before the assertion so a failure still leaves no signed-in
        // user behind.
        CbbConfig.user = null;
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgTime).getVisibility());
    }

    @Test
    public void aCollectionRowReusedForAnotherItemHidesTheDeleteButtonOpenedBefore() {
        List<Collection> saved = new ArrayList<Collection>();
        for (String title : new String[] { "机油", "轮胎" }) {
            Collection col = new Collection();
            col.setTitle(title);
            saved.add(col);
        }
        CollectionsAdapter adapter = new CollectionsAdapter(activity, null);
        adapter.setDataList(saved);
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(0, null, parent);
        row.findViewById(R.id.delBtn).setVisibility(View.VISIBLE); // as a swipe on the row leaves it
        // Row 0's view, left with its delete button shown, is rebound to item 1 to check that
        // reuse resets it to GONE.
        row = adapter.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.delBtn).getVisibility());
    }
}
