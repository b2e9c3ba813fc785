/*
 * Covers the symptom knowledge list, its detail screen with two web views, and posting a comment,
 * against the Harness backend. A user is signed in and given a car type before the list opens.
 * Rows are read through the wrapped adapter, because the outer adapter's last item is the
 * load-more control. The detail's web views are found by walking the view tree, and their last
 * URLs are fetched to check what the backend serves. The second test starts load-more and refresh
 * back to back and checks that the refreshed list is not extended afterwards.
 */
package com.pelvevia.android.ui.symptom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.shared.SharedActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.Backend;

/** The symptom knowledge list, an entry's expert advice and owners' comments, and posting a comment. */
@RunWith(RobolectricTestRunner.class)
public class SymptomTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    private static ListAdapter rows(Activity list) {
        // Unwrapping the HeaderViewListAdapter makes counts and positions cover data rows only.
        // The outer count would also include the load-more footer.
        return ((HeaderViewListAdapter) ((ListView) list.findViewById(R.id.sysmptom_list)).getAdapter())
                .getWrappedAdapter();
    }

    private static View row(Activity list, int i) {
        // Builds a fresh row view from the adapter instead of reading a list child. This works for
        // positions not laid out and reflects the adapter's current data.
        return rows(list).getView(i, null, (ListView) list.findViewById(R.id.sysmptom_list));
    }

    /** The URLs the screen's web views were last told to show. */
    private static List<String> pages(View root) {
        List<String> urls = new ArrayList<String>();
        // Depth-first walk: a WebView adds its last loaded URL, a ViewGroup recurses into each
        // child, and any other view adds nothing. The list order therefore follows child order.
        if (root instanceof WebView) {
            urls.add(shadowOf((WebView) root).getLastLoadedUrl());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                urls.addAll(pages(((ViewGroup) root).getChildAt(i)));
            }
        }
        return urls;
    }

    /** What the stand-in serves at a WAP address, as the web view would show it. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the scanner return the whole stream as one token. An empty
            // body has no token, hence the empty-string fallback.
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void theListLoadsMoreAndAnEntryShowsAdviceAndTakesAComment() throws Exception {
        User me = Harness.signIn("13910100031", "secret", "小王");
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", me.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3));
        Activity symptoms = Harness.open(new Intent(RuntimeEnvironment.getApplication(), SymptomActivity.class));
        // The first page shows five entries. Load-more below brings the total to seven.
        Harness.waitFor(() -> rows(symptoms).getCount() == 5);
        assertTrue(Harness.texts(row(symptoms, 0)).contains("冬季车窗起雾"));
        ListView list = (ListView) symptoms.findViewById(R.id.sysmptom_list);
        // The load-more view is the outer adapter's last item, past the wrapped data rows.
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(Harness.texts(more).contains("查看更多"));
        more.performClick();
        Harness.waitFor(() -> rows(symptoms).getCount() == 7);
        assertTrue(Harness.texts(row(symptoms, 6)).contains("冷车启动转速偏高"));

        row(symptoms, 0).findViewById(R.id.symptomItem_sharedBtn).performClick();
        // The share screen is started for a result, so it is read from the for-result queue and
        // not the plain one.
        Intent share = shadowOf(symptoms).getNextStartedActivityForResult().intent;
        assertEquals(SharedActivity.class.getName(), share.getComponent().getClassName());
        // The shared URL must end with the first entry's id 7, the same id the saved reply is
        // checked against further down.
        assertTrue(share.getStringExtra("url").endsWith("&zhishiku02Id=7"));

        row(symptoms, 0).findViewById(R.id.symptomItem_replyBtn).performClick();
        ShadowActivity.IntentForResult open = shadowOf(symptoms).getNextStartedActivityForResult();
        assertEquals(5, open.requestCode);
        Activity detail = Harness.open(open.intent);
        Harness.waitFor(() -> pages(detail.findViewById(R.id.login_pager)).size() == 2);
        List<String> urls = pages(detail.findViewById(R.id.login_pager));
        // The test does not rely on the order of the two web views. The URL containing /comment is
        // the comments page, and the other one is the advice page.
        String advice = urls.get(0).contains("/comment") ? urls.get(1) : urls.get(0);
        String comments = urls.get(0).contains("/comment") ? urls.get(0) : urls.get(1);
        assertTrue(fetch(advice).contains("打开空调除雾功能并开启外循环即可"));
        assertTrue(fetch(comments).contains("暂无评论"));

        detail.findViewById(R.id.symptomReplyBtn).performClick();
        Activity post = Harness.open(shadowOf(detail).getNextStartedActivityForResult().intent);
        ((EditText) post.findViewById(R.id.symptom_posts_text)).setText("我的车也这样，开外循环就好了");
        post.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(post::isFinishing);
        // The post screen must finish with result code 1. The wait after the store check then
        // expects the list row to show the new comment count.
        assertEquals(1, shadowOf(post).getResultCode());
        assertEquals(7, backend.store.find("symptomReplies", "userId", me.getUserId()).optInt("zhishiku02Id"));
        Harness.waitFor(() -> Harness.texts(row(symptoms, 0)).contains("车友评论(1)"));
        assertTrue(fetch(comments).contains("我的车也这样，开外循环就好了"));
    }

    @Test
    public void aRefreshDropsALoadMoreStillOnItsWay() throws Exception {
        User me = Harness.signIn("13910100093", "secret", "小李");
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", me.getUserId()).put("brandId", 1)
                .put("seriesId", 2).put("specsId", 3));
        SymptomActivity symptoms = (SymptomActivity) Harness.open(new Intent(RuntimeEnvironment.getApplication(),
                SymptomActivity.class));
        Harness.waitFor(() -> rows(symptoms).getCount() == 5);
        // Refresh is started right after load-more, so the load-more response arrives after the
        // refresh has begun.
        symptoms.onLoadMore();
        symptoms.onRefresh();
        Harness.waitFor(() -> rows(symptoms).getCount() == 5);
        // Once the count is back at five, Harness.idle runs every 20 ms for two seconds so that a
        // late load-more response has time to land. The count must still be five afterwards.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Harness.idle();
        }
        assertEquals(5, rows(symptoms).getCount());
    }
}
