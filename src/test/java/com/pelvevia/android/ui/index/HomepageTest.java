/*
 * Tests HomepageActivity against the test backend. Each test signs in through Harness and seeds
 * data, either with posts or with an incoming chat message. It then opens the screen and waits for
 * texts or conditions before acting. Mileage goes in on wheels inside a panel of the screen itself
 * rather than a dialog, and the chat test also walks every entry of the title menu.
 * CbbConfig.drImUser is a static that the chat path fills, so it is cleared before and after each
 * test.
 */
package com.pelvevia.android.ui.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.shared.AdviceActivity;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.setting.SettingActivity;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.view.CircleProgressBar;
import com.pelvevia.android.utils.view.spinnerwheel.AbstractWheel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

/** The older home screen: maintenance notice, news title, its inline mileage wheels, expert chat and menu. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    /**
     * Same digit order as in HomeTest: WHEELS[i] holds the 10^i digit.
     */
    private static final int[] WHEELS = { R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5, R.id.s6 };

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
        CbbConfig.drImUser = null;
    }

    @After
    public void tearDown() {
        CbbConfig.drImUser = null;
    }

    private static Activity homepage() throws Exception {
        return Harness.open(new Intent(RuntimeEnvironment.getApplication(), HomepageActivity.class));
    }

    @Test
    public void theOlderHomeShowsTheMaintenanceNoticeAndNewsAndSavesMileageOnItsWheels() throws Exception {
        User user = Harness.signIn("13960000021", "secret6", "老车主");
        Harness.post("/userCar/updateCarType", new JSONObject().put("userId", user.getUserId()).put("brandId", 1)
                .put("seriesId", 1).put("specsId", 1));
        // Two readings, 10000 then 12000, so the notice counts the 2000 km between them.
        for (int metre : new int[] { 10000, 12000 }) {
            Harness.post("/mileage/save/3.1", new JSONObject().put("userId", user.getUserId()).put("metre", metre));
        }
        final Activity home = homepage();
        final TextView notice = (TextView) home.findViewById(R.id.home_notice);
        Harness.waitFor(() -> "距离上次更新行驶2000km,保养剩余3000km".equals(notice.getText().toString()));
        assertEquals("冬季用车保养要点", ((TextView) home.findViewById(R.id.home_message_title)).getText().toString());
        final CircleProgressBar ring = (CircleProgressBar) home.findViewById(R.id.circleProgressBar);
        // The progress is a float, so it is compared within 0.01 of 40.
        Harness.waitFor(() -> Math.abs(ring.getProgress() - 40f) < 0.01f);
        home.findViewById(R.id.add_mileage).performClick();
        // The add button makes this panel visible; the wheels sit in it and it shows the last
        // reading.
        View panel = home.findViewById(R.id.home_dialog);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(Harness.texts(panel).contains("上次更新:12000km."));
        // For 13000 the loop sets s5 to 1, s4 to 3 and every other wheel to 0.
        for (int i = WHEELS.length - 1; i >= 0; i--) {
            ((AbstractWheel) home.findViewById(WHEELS[i])).setCurrentItem(13000 / (int) Math.pow(10, i) % 10);
        }
        home.findViewById(R.id.home_dilogOk).performClick();
        // Saving hides the panel, and the notice now counts 1000 km from 12000 to 13000, with the
        // remaining figure going from 3000 to 2000.
        Harness.waitFor(() -> "距离上次更新行驶1000km,保养剩余2000km".equals(notice.getText().toString()));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(13000, backend.store.find("userCars", "userId", user.getUserId()).getInt("mileage"));
        // a lower value, confirmed, clears the readings above it: the notice counts from the 10000 kept
        home.findViewById(R.id.add_mileage).performClick();
        ((AbstractWheel) home.findViewById(R.id.s4)).setCurrentItem(1);
        // The test expects the wheels to keep 13000's digits, so turning only s4 gives 11000. That
        // is below the stored 13000, so the save waits for the second OK on dilogOk1.
        home.findViewById(R.id.home_dilogOk).performClick();
        home.findViewById(R.id.home_dilogOk1).performClick();
        // 11000 is 1000 above the 10000 reading that is kept, which gives the notice's first
        // figure.
        Harness.waitFor(() -> "距离上次更新行驶1000km,保养剩余4000km".equals(notice.getText().toString()));
        // the server's picture in the ring
        ImageView pic = (ImageView) home.findViewById(R.id.home_pic);
        // The drawable is checked to be a bitmap one before the server picture's 160-pixel width
        // is read.
        Harness.waitFor(() -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 160);
    }

    @Test
    public void anUnreadChatFindsAnExpertAndTheMenuOpensItsScreens() throws Exception {
        Harness.signIn("13960000022", "secret6", "问问题的");
        // An incoming text from expert1 is handed to the chat manager before the screen opens,
        // leaving an unread conversation for the self-help button.
        EMMessage hello = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        hello.setFrom("expert1");
        hello.addBody(new TextMessageBody("你好"));
        EMChatManager.getInstance().receiveMessage(RuntimeEnvironment.getApplication(), hello);
        try {
            Activity home = homepage();
            home.findViewById(R.id.home_selfHelpBtn).performClick();
            // The test waits for drImUser to be set before reading the started chat.
            Harness.waitFor(() -> CbbConfig.drImUser != null);
            ShadowActivity.IntentForResult chat = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
            // The chat is started for a result with request code 21 and the expert under the user
            // extra, and the expert's name is also written to preferences.
            assertEquals(21, chat.requestCode);
            assertEquals("expert1", ((ImUser) chat.intent.getSerializableExtra("user")).getImUserName());
            assertEquals("expert1", new PreferencesManager(home).getString("imUserName", ""));
            Class<?>[] opened = { MyBobooActivity.class, AdviceActivity.class, SharedActivity.class,
                    SettingActivity.class };
            int[] items = { R.id.menu_my, R.id.menu_suggestion, R.id.menu_shared, R.id.menu_option };
            // Each pass opens the title menu anew and clicks one item. items and opened are paired
            // by index.
            for (int i = 0; i < items.length; i++) {
                home.findViewById(R.id.title_selfBtn).performClick();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                assertTrue(Harness.texts(popup.getContentView()).contains("我的包包"));
                popup.getContentView().findViewById(items[i]).performClick();
                assertEquals(opened[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
            Intent chatMessage = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
            // Exactly one receiver is registered for the new-message broadcast while the screen is
            // open.
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(chatMessage).size());
        } finally {
            // The chat manager is a single shared instance, so the unread count is reset even when
            // an assertion fails, keeping it from reaching later tests.
            EMChatManager.getInstance().getConversation("expert1").resetUnreadMsgCount();
        }
    }
}
