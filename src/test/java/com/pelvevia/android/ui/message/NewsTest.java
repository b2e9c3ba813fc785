/*
 * Robolectric tests open the news screens against Harness's backend, find a row by its text, click
 * it, and follow the intent it starts into the item or the web page. Collecting is checked both on
 * the button text and in the collects rows of backend.store. Sharing is checked through the share
 * screen the item starts for result.
 */
package com.pelvevia.android.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.shared.SharedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The daily news (MessageActivity, MessageContent: read, collect, uncollect, share) and the older news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Set afresh in setUp for each test; the collect assertions read its store.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /** The list row that shows text, once it does. */
    static View row(ListView list, String text) throws Exception {
        Harness.waitForText(list, text);
        // Once the text appears anywhere in the list, finds which attached child shows it; rows
        // outside the attached children are never matched, and a miss throws with the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void aNewsItemIsReadCollectedUncollectedAndShared() throws Exception {
        User me = Harness.signIn("13990000401", "pass01", "读资讯");
        Activity news = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
        row((ListView) news.findViewById(R.id.message_list), "雨天行车安全提示").findViewById(R.id.mainPicArea)
                .performClick();
        Intent open = shadowOf(news).getNextStartedActivity();
        // The row passes the news id as a string extra, "2" here.
        assertEquals("2", open.getStringExtra("msgId"));
        Activity item = Harness.open(open);
        TextView collect = (TextView) item.findViewById(R.id.message_collect);
        Harness.waitForText(item.findViewById(R.id.message_title), "雨天行车安全提示");
        assertEquals("收藏", collect.getText().toString());
        // The body goes into the WebView as data rather than as a url.
        assertTrue(shadowOf((WebView) item.findViewById(R.id.message)).getLastLoadDataWithBaseURL().data
                .contains("涉水前观察水深"));

        collect.performClick();
        Harness.waitForText(collect, "取消收藏");
        // Collecting stores news id 2 for this user; the second tap removes that row again.
        assertEquals(2, backend.store.where("collects", "userId", me.getUserId()).get(0).getLong("msgId"));
        collect.performClick();
        Harness.waitForText(collect, "收藏");
        assertTrue(backend.store.where("collects", "userId", me.getUserId()).isEmpty());

        item.findViewById(R.id.title_menu1).performClick();
        // Share starts the share screen for result, with type broadcastMsgShare and the title as
        // content; picking one target finishes it.
        Intent share = shadowOf(item).getNextStartedActivityForResult().intent;
        assertEquals(SharedActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("broadcastMsgShare", share.getStringExtra("type"));
        assertEquals("雨天行车安全提示", share.getStringExtra("content"));
        Activity shared = Harness.open(share);
        shared.findViewById(R.id.shareWxCircle).performClick();
        Harness.waitFor(shared::isFinishing);
    }

    @Test
    public void aSavedItemUncollectedElsewhereOpensWithoutContentAndIgnoresShareAndCollect() throws Exception {
        Harness.signIn("13990000402", "pass02", "读旧藏");
        // flag 1 opens a saved item by id; 999 is not saved, so the screen reports this and then
        // ignores share and collect: nothing starts and the screen stays open.
        Activity item = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MessageContent.class)
                .putExtra("msgId", "999").putExtra("flag", 1));
        Harness.waitFor(() -> "该收藏已取消".equals(ShadowToast.getTextOfLatestToast()));
        item.findViewById(R.id.title_menu1).performClick();
        item.findViewById(R.id.message_collect).performClick();
        assertNull(shadowOf(item).getNextStartedActivity());
        assertFalse(item.isFinishing());
    }

    @Test
    public void theOlderNewsListOpensAnItemsPageInTheWebView() throws Exception {
        Activity news = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class));
        View row = row((ListView) news.findViewById(R.id.messageListView), "冬季用车保养要点");
        row.findViewById(R.id.mainPicArea).performClick();
        Intent open = shadowOf(news).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        // The older list points the web screen at the item's page on the backend instead of
        // loading its body as data.
        String url = backend.url() + "/wap/news/3.html";
        assertEquals(url, open.getStringExtra("webUrl"));
        Activity page = Harness.open(open);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(Harness.texts(page.getWindow().getDecorView()).contains("资讯详情"));
    }
}
