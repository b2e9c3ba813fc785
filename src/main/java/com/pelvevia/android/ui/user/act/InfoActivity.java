/*
 * Shows the signed-in user's profile screen and lets them change nickname, gender and head
 * picture. Head-picture changes run: pick and crop an image in another screen, get back a file
 * path, upload it with UploadTask, then send the returned URL to the server through changeInfo.
 * Gender goes straight to changeInfo from a dialog, and nickname is edited in ChangeActivity.
 * Every successful update is written into both CbbConfig.user and CbbConfig.userObj, saved,
 * broadcast, and then the views are redrawn from CbbConfig.user.
 */
package com.pelvevia.android.ui.user.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.user.ChangeActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity implements View.OnClickListener {
	public static String FLAG_NAME = "modifyname";
	public static String FLAG_HEAD_PIC = "modifyheadpic";
	public static String FLAG_CBB_NUM = "modifycbbnum";
	public static String FLAG_GENDER = "modifygender";
	public static String FLAG_AREA = "modifyareainfo";
	public static String FLAG_SIGN = "modifysign";
	public static String FLAG_PHONE = "phone";

	public static InfoActivity newInstance() {
		InfoActivity imf = new InfoActivity();
		return imf;
	}

	public static final int TAKE_PHOTO = 51;
	public static final int USE_PHOTO = 52;
	public static final int CROP_PHOTO = 53;

	private ImageView headView;
	private TextView nameView;

	/**
	 * Labels indexed by gender + 1, so stored gender 0 shows index 1 and 1 shows index 2; index 0
	 * is the not-set label.
	 */
	private String[] sixs = { "未设置", "女", "男" };
	private TextView sixView;

	/**
	 * Holds gender + 1 as computed in initInfo; the gender dialog subtracts 1 again to pick its
	 * pre-checked row.
	 */
	private int six;
	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;

	private Animation animIn = null;
	private Animation animOut = null;
	private Animation slideIn = null;
	private Animation slideOut = null;
	/**
	 * Base storage path; set once in initView and used by createTempfile, so initView must run
	 * first.
	 */
	private String Save_Path = "";

	private String dirName = "/pelvevia/";
	private String curTime = null;
	private Bitmap curImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_myinfo);

		initView();
		initInfo();
		intActionBar();
	}

	private void initView() {
		// Uses external storage when Utility reports a card, otherwise the system root directory;
		// dirName is then created beneath whichever was chosen.
		if (Utility.isHasSdcard()) {
			Save_Path = android.os.Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = android.os.Environment.getRootDirectory()
					.getAbsolutePath();
			sPrint("no card Save_Path:" + Save_Path);
		}

		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			boolean r = root.mkdirs();
			sPrint("dir make:" + r);
		}

		animIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideIn = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_out_bottom);

		findViewById(R.id.myinfo_headBtn).setOnClickListener(this);
		findViewById(R.id.setting_pwd).setOnClickListener(this);
		findViewById(R.id.myinfo_sixBtn).setOnClickListener(this);

		headView = (ImageView) findViewById(R.id.myinfo_headPic);
		nameView = (TextView) findViewById(R.id.myinfo_name);
		sixView = (TextView) findViewById(R.id.myinfo_six);
		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
		// Alpha 50 out of 255 makes the menu's dimming background mostly transparent.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		btnArea = (LinearLayout) findViewById(R.id.btnArea);
	}

	/**
	 * Called from onCreate and again after each successful update or nickname change, so it must
	 * redraw every field from CbbConfig.user. With no signed-in user it shows a toast and finishes
	 * the activity.
	 */
	private void initInfo() {
		if (CbbConfig.user == null) {
			toast("你还没有登陆");
			finish();
		} else {
			nameView.setText(CbbConfig.user.getUserName());
			six = CbbConfig.user.getGender() + 1;
			// Only indexes 0 to 2 exist in sixs; a larger stored gender leaves the label
			// unchanged.
			if (six <= 2) {
				sixView.setText(sixs[six]);
			}

			String url = CbbConfig.user.getHeadImage();
			if (TextUtils.isEmpty(url)) {
				headView.setImageResource(R.drawable.user_default);
			} else {
				// The server's default-avatar URL is shown with the bundled drawable instead of
				// being downloaded.
				if (url.contains("/headImage/defaultHeadImage_97x97.png")) {
					headView.setImageResource(R.drawable.user_default);
				} else {
					ImageUtility.getHeadImage(url, headView);
				}
			}
		}
	}

	/**
	 * Posts userId plus one key/value pair to /user/update while the progress dialog is shown.
	 * Callers use keys "gender" (value must be an Integer), "userName" (a String) and "headImage"
	 * (an uploaded URL). The dialog is dismissed in both callbacks.
	 */
	private void changeInfo(final String key, final Object value) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/update";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put(key, value);
			// Head-image updates also tell the server which storage bucket holds the uploaded
			// file.
			if (key.equals("headImage")) {
				param.put("bucketHeadImage", CbbConstants.UPYUN_USER_BUCKET);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode reads as 0 and is treated as failure; only 1 counts as
				// success.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("修改成功");

					switch (key) {
					case "gender":
						// The Integer is turned into text and parsed as a short, e.g. 1 becomes
						// "1" and then (short) 1.
						CbbConfig.user.setGender(Short.parseShort(Integer
								.toString((Integer) value)));
						break;
					case "userName":
						CbbConfig.user.setUserName((String) value);
						break;
					case "headImage":
						// The local head image comes from the server's reply rather than from the
						// uploaded URL, so a reply without a data object leaves it unchanged.
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							String headimage = data.optString("headImage");
							CbbConfig.user.setHeadImage(headimage);
						}
						break;
					}

					// All three fields are copied into userObj whatever key changed, so the saved
					// JSON always matches the in-memory user.
					try {
						CbbConfig.userObj.put("gender",
								CbbConfig.user.getGender());
						CbbConfig.userObj.put("userName",
								CbbConfig.user.getUserName());
						CbbConfig.userObj.put("headImage",
								CbbConfig.user.getHeadImage());
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (JSONException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Broadcast with flag 0 so a receiver listening for this action can refresh
					// its copy of the user.
					Intent intent = new Intent("android.intent.action.fragmentMain");
					intent.putExtra("flag", 0);
					sendBroadcast(intent);
					
					initInfo();
				} else {
					// A blank or whitespace-only errorDesp falls back to the generic network-error
					// toast.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
			}

		};
		// The request tag must match the one passed to cancelAll in cancleRequest, or pending
		// updates cannot be cancelled.
		HttpUtil.newJsonRequest(this, Request.Method.POST,
				reqUrl, param, onBack, "GetMyCar");
	}

	private void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);

		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		((TextView) mainActionBarView.findViewById(R.id.title_text))
				.setText("我的信息");
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(
				View.GONE);
		mainActionBarView.findViewById(R.id.home_messageTip).setVisibility(
				View.GONE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 501 as a result code refreshes the views whatever the request code was; ChangeActivity
		// is started with request code 501.
		if (resultCode == 501) {
			initInfo();
		} else if (requestCode == 9999 && resultCode == 9999) {
			String file = data.getStringExtra("file");
			curImage = Utility.getImage(file, false, 0);
			doUpload(file);
		}
	}

	/**
	 * Upload success goes on to the server update; on upload error only the dialog is dismissed,
	 * so no profile change is sent.
	 */
	private UploadTask.UploadBack uplaodSucListener = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			sPrint("upload suc back,imgUrl:" + imgUrl);
			changeInfo("headImage", imgUrl);
		}

		@Override
		public void handleOnUploadError() {
			mDialog.dismiss();
		}
	};

	private void doUpload(String file) {
		UploadTask ut = new UploadTask(this, uplaodSucListener,
				CbbConstants.UPYUN_USER_BUCKET, null);
		// Uploads go into the head-image folder of the user bucket, with a trailing separator
		// appended to the folder name.
		ut.setImagePath(file, CbbConstants.UPYUN_DIR_HEAD + File.separator);
		ut.updateTack();
	}

	/**
	 * Hides both layers and plays their exit animations: slide-out for the button strip, fade-out
	 * for the dimmed backdrop.
	 */
	private void closeMenuLayout() {
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	private File mTempFile = null;

	/**
	 * Builds a timestamp-named .png file under Save_Path plus dirName, creating it if absent.
	 */
	private void createTempfile() {
		curTime = Utility.getStringDate1();
		String curImgName = curTime + ".png";
		sPrint("curImgName:" + curImgName);

		mTempFile = new File(Save_Path);
		if (!mTempFile.exists())
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		mTempFile = new File(Save_Path + dirName, curImgName);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_headBtn:
			Bundle bundle = new Bundle();
			// Asks the chooser to crop to 100 by 100; the result comes back through
			// onActivityResult with code 9999.
			bundle.putInt("width", 100);
			bundle.putInt("height", 100);
			bundle.putBoolean("isCrop", true);
			Intent intent = new Intent(this, ChoseImageActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 9999);

			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		case R.id.setting_pwd:
			intent = new Intent();
			intent.setClass(this, ChangeActivity.class);
			intent.putExtra("key", "userName");
			intent.putExtra("value", CbbConfig.user.getUserName());
			intent.putExtra("title", "更改昵称");
			// ChangeActivity receives the key, the current value and a title; returning result 501
			// triggers initInfo.
			startActivityForResult(intent, 501);
			break;
		case R.id.myinfo_sixBtn:
			new AlertDialog.Builder(this)
					.setTitle("性别")
					.setSingleChoiceItems(new String[] { "女", "男" }, six - 1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									changeInfo("gender", which);
								}
							}).setNegativeButton("取消", null).show();
			break;

		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page-view record and pauses the analytics session; onResume starts them again
		// with the same page name.
		MobclickAgent.onPageEnd("我的信息页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的信息页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void cancleRequest() {
		// Cancels any profile update still queued under the tag used by changeInfo.
		CbbConfig.requestQueue.cancelAll("GetMyCar");

	}
}
