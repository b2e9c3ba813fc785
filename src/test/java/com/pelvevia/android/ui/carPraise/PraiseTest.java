/*
 * Tests brand reviews, with reviews seeded through /addPublicPrraise and checked in the
 * publicPraises store. In the first test PraiseActivity's letter index and brand list lead to a
 * model's detail screen, whose official, middling and good tabs each load their own list, and an
 * expert writes a good review. In the second AddPraiseActivity refuses a review that lacks text or
 * a category. In the third PraiseDetailActivity is switched between tabs while a list is still
 * loading. The expert helper signs a user in twice so the app learns of the promoted user type.
 */
package com.pelvevia.android.ui.carPraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Brand reviews: the A–Z brand list, a model's official and user reviews, and an expert writing one. */
@RunWith(RobolectricTestRunner.class)
public class PraiseTest {

    /**
     * Replaced in each setUp and used to seed and read user and review records.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /** A signed-in user the backend knows as an expert (user type 2). */
    private User expert(String phone, String name) throws Exception {
        // Signs in once to create the user, edits the stored record to userType 2, then signs in
        // again so the app receives the new type; the first test checks this through
        // CbbConfig.isDarenUser.
        User user = Harness.signIn(phone, "pass01", name);
        backend.store.find("users", "userId", user.getUserId()).put("userType", 2);
        return Harness.signIn(phone, "pass01", name);
    }

    /** The list row that shows text, once it does. */
    private static View row(ListView list, String text) throws Exception {
        // Rows fill in asynchronously, so it waits first; only visible children are searched, so
        // the text must be on screen.
        Harness.waitForText(list, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void aBrandIsPickedAndAnExpertReadsAndWritesReviewsOfItsModel() throws Exception {
        User other = Harness.signIn("13990000601", "pass01", "车评人");
        // This review goes to sId 11, the model opened below, and shows up under the middling tab
        // with praiseType "3".
        Harness.post("/addPublicPrraise", new JSONObject().put("userId", other.getUserId()).put("author", "车评人")
                .put("content", "中规中矩的一款车").put("title", "").put("praiseType", "3").put("sId", 11));
        User me = expert("13990000602", "达人甲");
        assertTrue(CbbConfig.isDarenUser);
        Activity brands = Harness.open(new Intent(RuntimeEnvironment.getApplication(), PraiseActivity.class)
                .putExtra("isFromAuth", false));
        ViewGroup letters = (ViewGroup) brands.findViewById(R.id.letters);
        // The letter index holds exactly three letters, one for each brand initial present.
        assertEquals("[A, B, D]", Harness.texts(letters).toString());
        // Each letter cell is a third of the index height; touching at y = 2*cell + 2 lands just
        // inside the third cell, e.g. height 90 gives cell 30 and y 62, within 60 to 90, which
        // selects D.
        float cell = (float) letters.getMeasuredHeight() / 3;
        long t = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, cell * 2 + 2, 0));
        assertEquals("D", ((TextView) brands.findViewById(R.id.displayLetter)).getText().toString());

        // Tapping a brand reveals the child area listing its makers' models.
        row((ListView) brands.findViewById(R.id.containerList), "奥迪").findViewById(R.id.brandItem).performClick();
        assertEquals(View.VISIBLE, brands.findViewById(R.id.childArea).getVisibility());
        row((ListView) brands.findViewById(R.id.childList), "一汽-大众奥迪").findViewById(R.id.childItem)
                .performClick();
        // The detail screen is started for a result, so its intent comes from the for-result
        // queue.
        Intent open = shadowOf(brands).getNextStartedActivityForResult().intent;
        Activity detail = Harness.open(open);
        Harness.waitForText(detail.findViewById(R.id.offcialPraiseList), "造型大气，线条流畅，前脸辨识度高。");
        assertEquals("一汽-大众奥迪", ((TextView) detail.findViewById(R.id.carDetailTitle)).getText().toString());
        detail.findViewById(R.id.sosoPraise).performClick();
        Harness.waitForText(detail.findViewById(R.id.sosoPraiseList), "中规中矩的一款车");

        detail.findViewById(R.id.addUserPraise).performClick();
        Intent write = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity add = Harness.open(write);
        // Choosing good and submitting must finish with result code 32, and a review stored with
        // praiseType 2 for sId 11.
        add.findViewById(R.id.goodPraise).performClick();
        ((EditText) add.findViewById(R.id.praiseInfo)).setText("省油又好开");
        add.findViewById(R.id.done).performClick();
        Harness.waitFor(add::isFinishing);
        assertEquals(32, shadowOf(add).getResultCode());
        // The result is handed back by hand so the detail screen refreshes before the good tab is
        // checked.
        shadowOf(detail).receiveResult(write, 32, shadowOf(add).getResultIntent());
        detail.findViewById(R.id.goodPraise).performClick();
        Harness.waitForText(detail.findViewById(R.id.goodPraiseList), "省油又好开");
        JSONObject stored = backend.store.where("publicPraises", "userId", me.getUserId()).get(0);
        assertEquals(11, stored.getLong("sId"));
        assertEquals(2, stored.getInt("praiseType"));
    }

    @Test
    public void aReviewWithoutTextOrTypeIsNotSent() throws Exception {
        User me = expert("13990000603", "达人乙");
        // A Brand with id 21 is passed straight in as the model, skipping the brand list.
        Brand model = new Brand();
        model.setId(21);
        model.setBrandName("广汽本田");
        Activity add = Harness.open(new Intent(RuntimeEnvironment.getApplication(), AddPraiseActivity.class)
                .putExtra("brand", model));
        // A category chosen with no text is refused with the content toast.
        add.findViewById(R.id.badPraise).performClick();
        add.findViewById(R.id.done).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        // A new screen, so no category is chosen and only the text is filled in.
        Activity other = Harness.open(new Intent(RuntimeEnvironment.getApplication(), AddPraiseActivity.class)
                .putExtra("brand", model));
        ((EditText) other.findViewById(R.id.praiseInfo)).setText("没选类别");
        other.findViewById(R.id.done).performClick();
        assertEquals("请选择口碑类别", ShadowToast.getTextOfLatestToast());
        // Runs pending work so that any send that got through would be stored before the checks.
        Harness.idle();
        assertFalse(add.isFinishing() || other.isFinishing());
        assertTrue(backend.store.where("publicPraises", "userId", me.getUserId()).isEmpty());
    }

    @Test
    public void aUserListLeftForTheOfficialTabLoadsOnItsNextVisit() throws Exception {
        User me = Harness.signIn("13990000604", "pass01", "车评人乙");
        // A good review (praiseType "2") for model 21, which the good tab should list later on.
        Harness.post("/addPublicPrraise", new JSONObject().put("userId", me.getUserId()).put("author", "车评人乙")
                .put("content", "后排宽敞好坐").put("title", "").put("praiseType", "2").put("sId", 21));
        Brand model = new Brand();
        model.setId(21);
        model.setBrandName("广汽本田");
        Activity detail = Harness.open(new Intent(RuntimeEnvironment.getApplication(), PraiseDetailActivity.class)
                .putExtra("carInfo", model));
        View official = detail.findViewById(R.id.offcialPraiseList);
        Harness.waitForText(official, "后排腿部空间宽裕，后备箱容积大。");
        // Leaves the good tab for the official tab at once, while the user list may still be
        // loading.
        detail.findViewById(R.id.goodPraise).performClick();
        detail.findViewById(R.id.officialPraise).performClick();
        // A fixed second of idling and sleeping rather than waitFor, because the check is that the
        // empty-list message never shows, so there is no condition to wait for.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            Harness.idle();
            Thread.sleep(20);
        }
        assertFalse(Harness.texts(official).contains("暂无口碑信息"));
        // Coming back to the good tab must still load the seeded review.
        detail.findViewById(R.id.goodPraise).performClick();
        Harness.waitForText(detail.findViewById(R.id.goodPraiseList), "后排宽敞好坐");
    }
}
