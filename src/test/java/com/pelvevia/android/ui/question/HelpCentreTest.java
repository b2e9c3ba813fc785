/*
 * Walks the help centre's screens against the backend from Harness.backend() and the chat client
 * behind EMChatManager. It covers the question pages loaded from the WAP site, the login gate in
 * front of asking for help, the history a user or an expert sees, and a question category whose
 * question is sent on to an expert chat. setUp clears the static expert chat user and logs the
 * chat client out, so no chat session carries over between tests. The next helper polls until the
 * screen under test starts another one and returns that intent for the test to open.
 */
package com.pelvevia.android.ui.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.activity.ChatAllHistoryFragment;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.CbbConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

/**
 * The help centre: question pages, help history, the expert's login to their side, question categories and asking
 * an expert from a question.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreTest {

    @Before
    public void setUp() throws Exception {
        Harness.backend();
        CbbConfig.drImUser = null;
        EMChatManager.getInstance().logout(null);
    }

    private static Activity open(Class<?> screen) throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Waits for the screen the activity starts next and returns its intent. */
    static Intent next(final Activity from) throws Exception {
        // The shadow hands out each started intent once, so the lambda keeps the one that ends the
        // wait in a one-element array, a holder a lambda may assign into.
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String get(String url) throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token; an empty body makes next() throw.
        Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        return in.next();
    }

    @Test
    public void commonAndUrgentQuestionsShowTheirWapPagesAndAskingNeedsLoginWhereTheExpertLogsIn() throws Exception {
        Activity help = open(HelpMainActivity.class);
        help.findViewById(R.id.help_commonBtn).performClick();
        // The common-questions button starts a screen whose web view loads CbbConfig.WAP_URL +
        // "/commonQuestion"; fetching that URL directly checks that the page has its content.
        Activity page = Harness.open(next(help));
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(CbbConfig.WAP_URL + "/commonQuestion", url);
        assertTrue(get(url).contains("多久做一次保养？"));
        help.findViewById(R.id.help_urgentBtn).performClick();
        page = Harness.open(next(help));
        url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(CbbConfig.WAP_URL + "/urgentQuestion", url);
        assertTrue(get(url).contains("路上爆胎怎么办？"));

        // With no one signed in, the online button shows a login dialog instead of the chat; its
        // negative-id button leads to the login screen.
        help.findViewById(R.id.help_onlineBtn).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(login.getWindow().getDecorView()).contains("求助功能需要登录"));
        login.findViewById(R.id.custom_dialog_negative).performClick();
        Intent asked = next(help);
        assertEquals(LoginRegisterActivity.class.getName(), asked.getComponent().getClassName());
        // the seed's expert (README) logs in there, and the history is then the expert's conversations
        Activity loginScreen = Harness.open(asked);
        // Field lookups go through the phone field's parent, so the password field and the login
        // button come from the same form.
        View form = (View) loginScreen.findViewById(R.id.loginPhone).getParent();
        ((EditText) form.findViewById(R.id.loginPhone)).setText("13800009999");
        ((EditText) form.findViewById(R.id.loginPwd)).setText("expert01");
        form.findViewById(R.id.loginBtn).performClick();
        Harness.waitFor(loginScreen::isFinishing);
        // With an expert signed in, the history button opens ChatAllHistoryFragment and not the
        // user's help history.
        help.findViewById(R.id.help_historyBtn).performClick();
        assertEquals(ChatAllHistoryFragment.class, Harness.open(next(help)).getClass());
    }

    @Test
    public void historyListsTheHelpRequestsTheUserSent() throws Exception {
        User user = Harness.signIn("13911000002", "secret", "求助人");
        // A help request to user 101979 is posted straight to the backend, so the history has
        // something to list.
        Harness.post("/addUserMsg", new JSONObject().put("fromUserId", user.getUserId())
                .put("toDarenUserId", 101979).put("msgText", "轮胎鼓包还能开吗").put("msgType", 1));
        Activity help = open(HelpMainActivity.class);
        help.findViewById(R.id.help_historyBtn).performClick();
        Activity history = Harness.open(next(help));
        // For this ordinary user the history opens HelpHistoryActivity, whose list shows the
        // message text.
        assertEquals(HelpHistoryActivity.class, history.getClass());
        Harness.waitForText(history.findViewById(R.id.selfhelp_list), "轮胎鼓包还能开吗");
    }

    @Test
    public void aCategoryListsItsQuestionsShowsAnAnswerAndAsksTheExpert() throws Exception {
        Harness.signIn("13911000003", "secret", "提问人");
        Activity classes = open(HelpActivity.class);
        // The empty view hides once the categories have loaded; the fault button then passes its
        // category name "车辆故障" to the question list.
        Harness.waitFor(() -> classes.findViewById(R.id.myEmptyView).getVisibility() == View.GONE);
        classes.findViewById(R.id.fault_btn).performClick();
        Intent toQuestions = next(classes);
        assertEquals("车辆故障", toQuestions.getStringExtra("name"));
        final QuestionActivity questions = (QuestionActivity) Harness.open(toQuestions);
        final ListView list = (ListView) questions.findViewById(R.id.question_list);
        Harness.waitForText(list, "2.发动机故障灯亮了怎么办？");
        // Clicking position 2 shows the answer in the embedded web view, loaded from data rather
        // than a URL.
        list.performItemClick(null, 2, 2);
        final WebView answer = (WebView) questions.findViewById(R.id.question_webView);
        Harness.waitFor(answer::isShown);
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("油箱盖"));

        ((EditText) questions.findViewById(R.id.bottom_sendMessage)).setText("故障灯一直亮");
        // Sending starts ChatActivity and finishes the question screen. Once the chat screen
        // opens, the conversation with "expert1" starts with the typed text, tagged with the
        // category in its "type" attribute.
        questions.findViewById(R.id.bottom_sendBtn).performClick();
        Intent toChat = next(questions);
        assertEquals(ChatActivity.class.getName(), toChat.getComponent().getClassName());
        assertTrue(questions.isFinishing());
        Harness.open(toChat);
        List<EMMessage> sent = EMChatManager.getInstance().getConversation("expert1").getAllMessages();
        assertEquals("故障灯一直亮", ((TextMessageBody) sent.get(0).getBody()).getMessage());
        assertEquals("车辆故障", sent.get(0).getStringAttribute("type", null));
    }
}
