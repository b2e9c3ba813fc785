/*
 * Walks the profile screens, both InfoActivity and the older personal centre, through their
 * result-based sub-screens. Each change is checked on screen, in the backend's users record, and,
 * where it applies, after a restart in CbbConfig.user or in the saved preferences. A screen
 * started for a result is opened with openStarted. When it finishes, its result code and data are
 * handed back to the starting screen by hand through receiveResult. photo writes a real PNG that
 * MinePagesTest also uses.
 */
package com.pelvevia.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.Harness;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.index.InitActivity;
import com.pelvevia.android.ui.user.act.InfoActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** The profile: head image, nickname and gender (InfoActivity, ChangeActivity) and the older personal centre. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.backend();
    }

    /**
     * The backend record is read fresh on each call, so waitFor loops see updates as they land.
     */
    private JSONObject stored(User user) {
        return backend.store.find("users", "userId", user.getUserId());
    }

    /**
     * Writes a 30 by 30 ARGB bitmap as a PNG at quality 100 into a new temp file; it is
     * package-private so other tests in this package can supply an image.
     */
    static String photo() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(photo));
        return photo.getPath();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen the last click started for a result. */
    private static Activity openStarted(Activity from) throws Exception {
        // getNextStartedActivityForResult returns null when nothing was started for a result, so a
        // click that started no such screen fails here.
        return Harness.open(shadowOf(from).getNextStartedActivityForResult().intent);
    }

    @Test
    public void headGenderAndNicknameAreSavedAndSurviveARestart() throws Exception {
        User me = Harness.signIn("13913030101", "pass31", "旧名字");
        Activity mine = Harness.open(new Intent(RuntimeEnvironment.getApplication(), MyBobooActivity.class));
        Harness.waitForText(mine.findViewById(R.id.myboboo_fansNum), "粉丝 0");
        mine.findViewById(R.id.myboboo_headPic).performClick();
        Activity info = Harness.open(shadowOf(mine).getNextStartedActivity());
        info.findViewById(R.id.myinfo_headBtn).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        // The head picker's answer is faked with result code 9999 and the image path in the "file"
        // extra, the form InfoActivity reads it in.
        shadowOf(info).receiveResult(pick, 9999, new Intent().putExtra("file", photo()));
        // The upload is complete once the backend's headImage starts with /head/.
        Harness.waitFor(() -> stored(me).optString("headImage").startsWith("/head/"));
        // Gender starts as "未设置".
        assertEquals("未设置", text(info, R.id.myinfo_six));
        info.findViewById(R.id.myinfo_sixBtn).performClick();
        // Item 1 of the gender dialog is 男, which is saved as gender 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Harness.waitForText(info.findViewById(R.id.myinfo_six), "男");
        // On this screen setting_pwd opens the nickname editor.
        info.findViewById(R.id.setting_pwd).performClick();
        Activity change = openStarted(info);
        ((EditText) change.findViewById(R.id.change_Edit)).setText("新名字");
        change.findViewById(R.id.title_textsRight1).performClick();
        Harness.waitFor(change::isFinishing);
        // The change screen's own intent serves as the request, because receiveResult matches a
        // result to the intent that started it.
        shadowOf(info).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), null);
        assertEquals("新名字", text(info, R.id.myinfo_name));
        assertEquals("新名字", stored(me).optString("userName"));
        assertEquals(1, stored(me).optInt("gender"));

        // Clearing the in-memory user and starting again from the launcher makes the app rebuild
        // CbbConfig.user, so the checks below show what survived the restart.
        CbbConfig.user = null;
        Harness.follow(Harness.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class)));
        assertEquals("新名字", CbbConfig.user.getUserName());
        assertEquals(1, CbbConfig.user.getGender());
        assertEquals(stored(me).optString("headImage"), CbbConfig.user.getHeadImage());
    }

    @Test
    public void anEmptyNicknameIsRefusedAndNothingChanges() throws Exception {
        User me = Harness.signIn("13913030102", "pass32", "留着");
        Activity info = Harness.open(new Intent(RuntimeEnvironment.getApplication(),
                InfoActivity.class));
        info.findViewById(R.id.setting_pwd).performClick();
        Activity change = openStarted(info);
        ((EditText) change.findViewById(R.id.change_Edit)).setText("");
        change.findViewById(R.id.title_textsRight1).performClick();
        // The refusal is checked at once, without waiting on the backend.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // Idling runs any pending work first, so a late finish would still be caught.
        Harness.idle();
        assertFalse(change.isFinishing());
        assertEquals("留着", stored(me).optString("userName"));
        assertEquals("留着", CbbConfig.user.getUserName());
    }

    @Test
    public void theOlderPersonalCentreChangesNameAndArea() throws Exception {
        User me = Harness.signIn("13913030103", "pass33", "老中心");
        Harness.follow(Harness.open(new Intent(RuntimeEnvironment.getApplication(), InitActivity.class)));
        Activity centre = Harness.open(new Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity.class));
        assertEquals("老中心", text(centre, R.id.nickName));
        centre.findViewById(R.id.personalInfo).performClick();
        Activity info = openStarted(centre);
        info.findViewById(R.id.modifyNickName).performClick();
        Activity edit = openStarted(info);
        ((EditText) edit.findViewById(R.id.mName)).setText("新中心");
        edit.findViewById(R.id.c_txt_btn).performClick();
        Harness.waitFor(edit::isFinishing);
        // This result carries data, so the result intent is passed back along with the code.
        shadowOf(info).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("新中心", text(info, R.id.piNickName));
        assertEquals("新中心", stored(me).optString("userName"));

        info.findViewById(R.id.modifyArea).performClick();
        Activity area = openStarted(info);
        ListView provinces = (ListView) area.findViewById(R.id.provinceList);
        Harness.idle();
        // First province 北京市, then its first city 北京; choosing a city finishes the area screen.
        provinces.performItemClick(null, 0, 0);
        ListView cities = (ListView) area.findViewById(R.id.cityList);
        Harness.idle();
        cities.performItemClick(null, 0, 0);
        Harness.waitFor(area::isFinishing);
        shadowOf(info).receiveResult(area.getIntent(), shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        assertEquals("北京市 北京", text(info, R.id.piArea).trim());
        // Province and city are saved as region ids 110000 and 110100.
        assertEquals(110000, stored(me).optInt("provinceId"));
        assertEquals(110100, stored(me).optInt("cityId"));
    }

    @Test
    public void theOlderAccountPageChecksTheOldPasswordAndKeepsTheNewOne() throws Exception {
        User me = Harness.signIn("13913030104", "pass34", "改密码");
        // The handleFlag extra chooses which part of the edit screen is used; this test and the
        // next use FLAG_CBB_NUM for the password and QQ rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditUserInfoActivity.class)
                .putExtra("handleFlag", PersonalInfoActivity.FLAG_CBB_NUM);
        Activity edit = Harness.open(intent);
        edit.findViewById(R.id.container_singlePwd).performClick();
        ((EditText) edit.findViewById(R.id.lastPwd)).setText("wrong");
        edit.findViewById(R.id.btnSure).performClick();
        // The old password must match before new ones can be entered.
        assertEquals("您输入的密码不正确，请重试", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.lastPwd)).setText("pass34");
        edit.findViewById(R.id.btnSure).performClick();
        ((EditText) edit.findViewById(R.id.loginPwd)).setText("newpass");
        ((EditText) edit.findViewById(R.id.loginPwd_)).setText("newpass");
        edit.findViewById(R.id.sureSetPwdBtn).performClick();
        // The backend keeps the new password as sent, while the saved cbbUser preference holds its
        // MD5, so each is waited on separately.
        Harness.waitFor(() -> "newpass".equals(stored(me).optString("passWord")));
        Harness.waitFor(() -> new PreferencesManager(edit).getString("cbbUser", "")
                .contains(Utility.md5("newpass")));
        assertEquals(Utility.md5("newpass"), new JSONObject(new PreferencesManager(edit).getString("cbbUser", ""))
                .getString("passWord"));
    }

    @Test
    public void theOlderAccountPageBindsQq() throws Exception {
        User me = Harness.signIn("13913030105", "pass35", "绑QQ");
        Activity edit = Harness.open(new Intent(RuntimeEnvironment.getApplication(), EditUserInfoActivity.class)
                .putExtra("handleFlag", PersonalInfoActivity.FLAG_CBB_NUM));
        // A fresh account shows "未绑定" until the QQ row is clicked.
        assertEquals("未绑定", text(edit, R.id.qqNum));
        edit.findViewById(R.id.container_qqNo).performClick();
        Harness.waitForText(edit.findViewById(R.id.qqNum), "已绑定");
        // The bind must also reach the backend record as a non-empty qq value.
        assertFalse(stored(me).optString("qq").isEmpty());
    }
}
