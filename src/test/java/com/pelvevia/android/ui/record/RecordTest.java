/*
 * Robolectric tests that drive the diary screens end to end against the backend that Harness
 * provides. Each test signs in its own user and seeds diaries through the same save request the
 * write screen sends. It then opens a screen and waits for its data to load. Activities started
 * for a result are taken from the shadow's next started intent and opened by hand, and their
 * results are handed back with receiveResult, so each screen-to-screen step is driven explicitly
 * in the order a user would cause it. Outcomes are checked both on the screens and directly in the
 * backend's store.
 */
package com.pelvevia.android.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.bbs.VoyeurRecordActivity;
import com.pelvevia.android.utils.CbbConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** Diaries: a user's list (RecordActivity), the hot and followed lists, writing, reading and commenting. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Set before each test; assertions read its store directly to see what the app persisted,
     * apart from what the screens display.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /** A diary stored as the app's write screen stores it. */
    private static long diary(User user, int typeId, String content, String... photos) throws Exception {
        // Each photo path becomes one image entry tagged with the car bucket; with no photos the
        // request still carries an empty images array.
        JSONArray images = new JSONArray();
        for (String photo : photos) {
            images.put(new JSONObject().put("url", photo).put("bucketImage", CbbConstants.UPYUN_CAR_BUCKET));
        }
        // The new record's id is read from data.recordVo.recordId of the reply, and callers use it
        // to look up the stored record or to match the id a screen passes on.
        return Harness.post("/record/save", new JSONObject().put("userId", user.getUserId()).put("content", content)
                .put("recordTypeId", typeId).put("images", images)).getJSONObject("data")
                .getJSONObject("recordVo").getLong("recordId");
    }

    /**
     * Writes a real PNG of the given size to a temporary file and returns its path, so a picker
     * result can carry a file the write screen is able to read and upload.
     */
    private static String png(int width, int height) throws Exception {
        File photo = File.createTempFile("diary", ".png");
        // Only the bitmap's width and height matter to the tests, not its pixels.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        return photo.getPath();
    }

    /** One user's diary list, as "mine" and the user pages open it, loaded. */
    private static Activity diaries(User owner) throws Exception {
        // The userId extra chooses whose diaries are listed.
        Activity list = Harness.open(new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("userId", owner.getUserId()));
        // The screen counts as loaded once its type grid has at least one entry; the diary rows
        // may still arrive later, so tests wait again on the list itself.
        Harness.waitFor(() -> ((GridView) list.findViewById(R.id.record_grid)).getCount() > 0);
        return list;
    }

    /**
     * Looks a view up from the window's root view; used for the title-bar buttons and title text.
     */
    private static View bar(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Reads the texts Harness finds in the list view, so it reflects what is rendered, unlike
     * listed, which reads the adapter.
     */
    private static List<String> shown(Activity activity) {
        return Harness.texts(activity.findViewById(R.id.record_list));
    }

    /** The diaries a list holds, in its order (rows below the screen included). */
    private static List<String> listed(ListView list) throws Exception {
        // Rows come from the adapter rather than from child views, so rows scrolled off screen
        // still count.
        List<String> out = new ArrayList<String>();
        ListAdapter rows = list.getAdapter();
        // A list with no adapter yet yields an empty result instead of failing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Only JSON object rows and String rows are treated as diaries; any other row type is
            // skipped. Each kept row is reparsed from its text and reduced to its content field,
            // so a String row that is not JSON would throw.
            if (row instanceof JSONObject || row instanceof String) {
                out.add(new JSONObject(row.toString()).getString("content"));
            }
        }
        return out;
    }

    /**
     * The list screens keep their diaries in the record_list view.
     */
    private static List<String> listed(Activity activity) throws Exception {
        return listed((ListView) activity.findViewById(R.id.record_list));
    }

    /**
     * Three diaries of types 1, 2 and 1 are saved in that order, so the default order, newest
     * first, is 第二次保养, 第一次加油, 第一次保养, and the sort button turns it into saving order. Tapping the
     * type grid's second entry leaves only the type 2 diary and puts that type's name, 加油, in the
     * title.
     */
    @Test
    public void oneUsersDiariesAreFilteredByTypeAndSorted() throws Exception {
        User me = Harness.signIn("13908020101", "pass01", "记日记");
        diary(me, 1, "第一次保养");
        diary(me, 2, "第一次加油");
        diary(me, 1, "第二次保养");
        Activity list = diaries(me);
        Harness.waitFor(() -> listed(list).equals(Arrays.asList("第二次保养", "第一次加油", "第一次保养")));
        list.findViewById(R.id.record_sortZheng).performClick();
        Harness.waitFor(() -> listed(list).equals(Arrays.asList("第一次保养", "第一次加油", "第二次保养")));
        // The title text button reveals the type grid before an entry can be tapped.
        bar(list, R.id.title_textBtn).performClick();
        GridView types = (GridView) list.findViewById(R.id.record_grid);
        assertEquals(View.VISIBLE, types.getVisibility());
        shadowOf(types).performItemClick(1);
        Harness.waitFor(() -> listed(list).equals(Arrays.asList("第一次加油")));
        assertEquals("加油", ((TextView) bar(list, R.id.title_text)).getText().toString());
    }

    @Test
    public void aLinkWithoutAUserIdOpensTheDiariesOfTheUserPassedAlong() throws Exception {
        User me = Harness.signIn("13908020193", "pass01", "看链接");
        diary(me, 1, "从链接打开");
        Activity list = Harness.open(new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("userId", me.getUserId()).setData(Uri.parse("pelvevia://record")));
        Harness.waitFor(() -> listed(list).equals(Arrays.asList("从链接打开")));
    }

    /**
     * The star saves a type 5 diary and the fan, who signs in last, follows the star through the
     * attention request. The pager's first page only has to contain that diary, while the second
     * page, reached through the title's right button, must hold exactly that one.
     */
    @Test
    public void hotDiariesAndThoseOfFollowedUsers() throws Exception {
        User star = Harness.signIn("13908020201", "pass01", "日记达人");
        diary(star, 5, "周末自驾去海边");
        User fan = Harness.signIn("13908020202", "pass02", "追日记");
        Harness.post("/fans/attention", new JSONObject().put("fromUserId", fan.getUserId())
                .put("toUserId", star.getUserId()));
        Activity voyeur = Harness.open(new Intent(RuntimeEnvironment.getApplication(), VoyeurRecordActivity.class));
        ViewPager pager = (ViewPager) voyeur.findViewById(R.id.bbs_pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        Harness.waitFor(() -> listed(page(pages, 0)).contains("周末自驾去海边"));
        bar(voyeur, R.id.title_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        Harness.waitFor(() -> listed(page(pages, 1)).equals(Arrays.asList("周末自驾去海边")));
        // Besides the adapter, the text must also appear in the rendered rows of the followed
        // page.
        Harness.waitForText(page(pages, 1), "周末自驾去海边");
    }

    /**
     * Reaches the list inside the fragment the adapter returns for position i; that fragment's
     * view must already exist.
     */
    private static ListView page(FragmentPagerAdapter pages, int i) {
        return (ListView) pages.getItem(i).getView().findViewById(R.id.record_list);
    }

    /**
     * The qualifiers make the screen 360 dp wide at mdpi, which is 360 pixels, the width the final
     * size check relies on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aNewDiaryWithAPhotoAndATypeIsStoredAndListed() throws Exception {
        User me = Harness.signIn("13908020301", "pass01", "写日记");
        Activity list = diaries(me);
        bar(list, R.id.title_menu1).performClick();
        // The write screen is started for a result; its intent is kept so that result can later be
        // delivered against the same request.
        Intent write = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity post = Harness.open(write);
        ((Spinner) post.findViewById(R.id.record_post_type)).setSelection(1);
        ((EditText) post.findViewById(R.id.record_post_text)).setText("今天加满了油");
        // With spinner position 1 chosen and text entered, adding a photo must start the image
        // picker, ChoseAcvivity.
        post.findViewById(R.id.record_post_addPic).performClick();
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(ChoseAcvivity.class.getName(), pick.getComponent().getClassName());
        // The picker's answer is delivered with result code 2002 and the chosen file paths in the
        // image string array extra.
        shadowOf(post).receiveResult(pick, 2002, new Intent().putExtra("image", new String[] {png(64, 48)}));
        // Submitting uploads the photo and saves the diary; the screen then finishes with result
        // code 1.
        bar(post, R.id.title_textsRight1).performClick();
        Harness.waitFor(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        // Spinner position 1 is stored as recordTypeId 2.
        JSONObject stored = backend.store.where("records", "userId", me.getUserId()).get(0);
        assertEquals(2, stored.getInt("recordTypeId"));
        String url = stored.getJSONArray("images").getJSONObject(0).getString("url");
        // the list shows diary photos from the car bucket
        assertTrue(backend.store.find("uploads", "key", "/" + CbbConstants.UPYUN_CAR_BUCKET + url) != null);
        // The list gets the write screen's result on the original request intent, then shows the
        // new diary with its type name.
        shadowOf(list).receiveResult(write, 1, shadowOf(post).getResultIntent());
        Harness.waitForText(list.findViewById(R.id.record_list), "今天加满了油");
        assertTrue(shown(list).contains("加油"));
        // The stored photo url carries the image size as _WIDTHxHEIGHT; for example _64x48 gives
        // an expected height of 360 × 48 / 64 = 270 pixels.
        Matcher size = Pattern.compile("_(\\d+)x(\\d+)").matcher(url);
        assertTrue(size.find());
        // the photo spans the 360 px wide screen and keeps its shape
        assertEquals(Math.round(360F * Integer.parseInt(size.group(2)) / Integer.parseInt(size.group(1))),
                list.findViewById(R.id.record_item_pic).getLayoutParams().height);
    }

    /**
     * Harness closes the dialog shown while uploading before the upload ends; the diary must then
     * never reach the store and the write screen must stay open.
     */
    @Test
    public void aDiaryWhoseDialogIsClosedDuringItsUploadIsNotStored() throws Exception {
        User me = Harness.signIn("13908020402", "pass01", "关对话框");
        Activity list = diaries(me);
        bar(list, R.id.title_menu1).performClick();
        Activity post = Harness.open(shadowOf(list).getNextStartedActivityForResult().intent);
        ((EditText) post.findViewById(R.id.record_post_text)).setText("换了雨刮");
        post.findViewById(R.id.record_post_addPic).performClick();
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        shadowOf(post).receiveResult(pick, 2002, new Intent().putExtra("image", new String[] {png(64, 48)}));
        Harness.submitAndCloseTheDialogDuringUploads(bar(post, R.id.title_textsRight1));
        assertTrue(backend.store.where("records", "userId", me.getUserId()).isEmpty());
        assertFalse(post.isFinishing());
    }

    /**
     * Submitting an untouched form with neither text nor photo must only show the empty-content
     * toast, keep the screen open and store nothing.
     */
    @Test
    public void aDiaryWithNoTextAndNoPhotoIsRefused() throws Exception {
        User me = Harness.signIn("13908020401", "pass01", "空日记");
        Activity list = diaries(me);
        bar(list, R.id.title_menu1).performClick();
        Activity post = Harness.open(shadowOf(list).getNextStartedActivityForResult().intent);
        bar(post, R.id.title_textsRight1).performClick();
        Harness.idle();
        assertEquals("内容不能为空!!", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        assertTrue(backend.store.where("records", "userId", me.getUserId()).isEmpty());
    }

    /**
     * The edit path runs from the list to the diary page, then to the form and back. The page's
     * right title button is pressed before changeBtn, and the edit intent carries update true. The
     * form opens with the current text. After saving, the page shows the new text and returns
     * result code 1. In the store only the content changes; the photo url stays as saved.
     */
    @Test
    public void myDiaryIsEditedFromItsPage() throws Exception {
        User me = Harness.signIn("13908020501", "pass01", "改日记");
        long id = diary(me, 3, "换了刹车片", "/old_64x48.png");
        Activity list = diaries(me);
        Harness.waitForText(list.findViewById(R.id.record_list), "换了刹车片");
        // Tapping a row's photo opens that diary's page.
        list.findViewById(R.id.record_item_pic).performClick();
        Activity detail = Harness.open(shadowOf(list).getNextStartedActivityForResult().intent);
        bar(detail, R.id.title_textsRight1).performClick();
        detail.findViewById(R.id.changeBtn).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("update", false));
        Activity post = Harness.open(edit);
        EditText text = (EditText) post.findViewById(R.id.record_post_text);
        assertEquals("换了刹车片", text.getText().toString());
        text.setText("换了前后刹车片");
        bar(post, R.id.title_textsRight1).performClick();
        Harness.waitFor(post::isFinishing);
        // The page is handed the form's own result code and data, exactly as the form finished.
        shadowOf(detail).receiveResult(edit, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals("换了前后刹车片", ((TextView) detail.findViewById(R.id.record_detail_content)).getText()
                .toString());
        assertEquals(1, shadowOf(detail).getResultCode());
        JSONObject stored = backend.store.find("records", "recordId", id);
        assertEquals("换了前后刹车片", stored.getString("content"));
        assertEquals("/old_64x48.png", stored.getJSONArray("images").getJSONObject(0).getString("url"));
    }

    /**
     * Two photos make the page title 1/2, and type 4 shows as 洗车. A first praise raises
     * praiseCount to 1 and sets the page's result code to 2; a second one is refused with a toast.
     * Sharing starts SharedActivity with the first photo's address under the bucket prefix and the
     * diary's web page address built from its id.
     */
    @Test
    public void aDiaryPageShowsPhotosAndIsPraisedSharedAndDeleted() throws Exception {
        User me = Harness.signIn("13908020601", "pass01", "看日记");
        long id = diary(me, 4, "洗得锃亮", "/a_64x48.png", "/b_64x48.png");
        Activity list = diaries(me);
        Harness.waitForText(list.findViewById(R.id.record_list), "洗得锃亮");
        list.findViewById(R.id.record_item_pic).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity detail = Harness.open(open);
        assertEquals("1/2", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        assertEquals("洗车", ((TextView) detail.findViewById(R.id.record_detail_type)).getText().toString());
        detail.findViewById(R.id.record_detail_zan).performClick();
        Harness.waitFor(() -> backend.store.find("records", "recordId", id).getInt("praiseCount") == 1);
        Harness.waitFor(() -> shadowOf(detail).getResultCode() == 2);
        detail.findViewById(R.id.record_detail_zan).performClick();
        assertEquals("你已经点过赞了!", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.record_detail_shared).performClick();
        Intent share = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(SharedActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("ShareRecord", share.getStringExtra("type"));
        assertEquals(CbbConstants.UpanCarBucket + "/a_64x48.png", share.getStringExtra("picUrl"));
        assertEquals(backend.url() + "/wap/record/" + id + ".html", share.getStringExtra("url"));
        // Deleting asks for confirmation, and here the dialog's negative button confirms it; the
        // page then finishes with result code 3 and the record is gone from the store.
        detail.findViewById(R.id.delBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        Harness.waitFor(detail::isFinishing);
        assertEquals(3, shadowOf(detail).getResultCode());
        assertNull(backend.store.find("records", "recordId", id));
        // Result code 3 with no data is enough for the list to drop the deleted row.
        shadowOf(list).receiveResult(open, 3, null);
        assertFalse(shown(list).contains("洗得锃亮"));
    }

    /**
     * The author saves the diary and a second user signs in last to comment on it. Tapping the
     * row's content opens the reply screen with the diary's id. After sending, the comment is
     * listed and stored under that id. The screen's result, code 4, carries the diary as JSON with
     * commentCount 1.
     */
    @Test
    public void aCommentIsSentAndListedUnderTheDiary() throws Exception {
        User author = Harness.signIn("13908020701", "pass01", "写日记的");
        long id = diary(author, 6, "新装了行车记录仪");
        Harness.signIn("13908020702", "pass02", "评论的");
        Activity list = diaries(author);
        Harness.waitForText(list.findViewById(R.id.record_list), "新装了行车记录仪");
        list.findViewById(R.id.record_item_contentView).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        // A missing extra would read as 0 and fail against the real id.
        assertEquals(id, open.getLongExtra("recordId", 0));
        Activity replies = Harness.open(open);
        ListView comments = (ListView) replies.findViewById(R.id.record_reply_list);
        // The reply screen shows the diary's content before a comment is written.
        Harness.waitForText(replies.findViewById(R.id.record_reply_content), "新装了行车记录仪");
        ((EditText) replies.findViewById(R.id.record_reply_edit)).setText("哪个牌子的?");
        replies.findViewById(R.id.record_reply_send).performClick();
        Harness.waitForText(comments, "哪个牌子的?");
        assertEquals("哪个牌子的?", backend.store.where("recordReplies", "recordId", id).get(0).getString("content"));
        assertEquals(4, shadowOf(replies).getResultCode());
        assertEquals(1, new JSONObject(shadowOf(replies).getResultIntent().getStringExtra("record"))
                .getInt("commentCount"));
    }
}
