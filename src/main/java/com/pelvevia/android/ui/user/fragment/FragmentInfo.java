/*
 * Shows the signed-in user's nickname, gender and head picture, and lets the user change each one.
 * Nickname edits run in a separate screen and come back with result code 501, which reloads the
 * fields. Gender is picked in a dialog and sent directly to the update request. A new head picture
 * flows from the camera or gallery, through an optional crop, into a file under the app folder. It
 * is then cached, shown, uploaded, and its returned address is saved to the server through the
 * same update request as the other fields.
 */
package com.pelvevia.android.ui.user.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.user.ChangeActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的信息fragment
 */
public class FragmentInfo extends BaseFragment implements
		View.OnClickListener {

	/*** 修改信息的key、value ***/
	public static String FLAG_NAME = "modifyname"; // 修改名字
	public static String FLAG_HEAD_PIC = "modifyheadpic";
	public static String FLAG_CBB_NUM = "modifycbbnum";
	public static String FLAG_GENDER = "modifygender";
	public static String FLAG_AREA = "modifyareainfo";
	public static String FLAG_SIGN = "modifysign";
	public static String FLAG_PHONE = "phone";

	private View contenView;
	private ImageView headView; // 头像
	private TextView nameView; // 昵称
	private TextView sixView; // 性别
	/**
	 * initInfo stores the user's gender plus one, so a gender of -1, 0 or 1 becomes index 0, 1 or
	 * 2 into sixs.
	 */
	private int six; // 性别 0:未设置 1:女 2:男
	private String[] sixs = new String[] { "未设置", "女", "男" };

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	public static final int TAKE_PHOTO = 0x33;
	public static final int USE_PHOTO = 0x34;
	public static final int CROP_PHOTO = 0x35;

	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	private Animation animIn = null;
	private Animation animOut = null;
	private Animation slideIn = null;
	private Animation slideOut = null;

	/**
	 * Root of external storage when a card is present, otherwise the system root directory; the
	 * head picture files go under this path plus dirName.
	 */
	private String Save_Path = "";
	private String dirName = "/pelvevia/";
	/**
	 * Timestamp set by createTempfile; it names the picture file and is handed to the upload task.
	 */
	private String curTime = null;
	private String curImgName = null;
	private UploadTask ut = null;
	private Bitmap curImage = null;

	/**
	 * Shared target file for the camera, the gallery picker and the crop screen, so every step
	 * reads and writes the same picture.
	 */
	private File mTempFile = null;

	private Uri mUri = null;

	public FragmentInfo() {
		super();
	}

	public static FragmentInfo newInstance() {
		FragmentInfo fragmentInfo = new FragmentInfo();
		return fragmentInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contenView = inflater.inflate(R.layout.fragment_myinfo, null);
		initView();
		initInfo();
		intActionBar();
		return contenView;
	}

	/**
	 * The picture folder is created here, before any temp file is made inside it by
	 * createTempfile.
	 */
	private void initView() {
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = Environment.getRootDirectory().getAbsolutePath();
			sPrint("no card Save_Path:" + Save_Path);
		}
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			boolean r = root.mkdirs();
			sPrint("dir make:" + r);
		}

		animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_fade_out);
		slideIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_slide_out_bottom);

		contenView.findViewById(R.id.myinfo_headBtn).setOnClickListener(this);
		contenView.findViewById(R.id.setting_pwd).setOnClickListener(this);
		contenView.findViewById(R.id.myinfo_sixBtn).setOnClickListener(this);
		headView = (ImageView) contenView.findViewById(R.id.myinfo_headPic);
		nameView = (TextView) contenView.findViewById(R.id.myinfo_name);
		sixView = (TextView) contenView.findViewById(R.id.myinfo_six);

		menuLayout = (RelativeLayout) contenView.findViewById(R.id.menuLayout);
		// An alpha of 50 out of 255 leaves the menu backdrop mostly transparent over the page.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		contenView.findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		contenView.findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		contenView.findViewById(R.id.cancelBtn).setOnClickListener(this);
		btnArea = (LinearLayout) contenView.findViewById(R.id.btnArea);
	}

	/**
	 * Runs on creation and again after every successful change, so the displayed fields always
	 * come from CbbConfig.user.
	 */
	private void initInfo() {
		if (CbbConfig.user == null) {
			toast("你还没有登陆");
			// With no signed-in user, the host screen is closed instead of showing empty fields.
			getActivity().finish();
		} else {
			nameView.setText(CbbConfig.user.getUserName());
			six = CbbConfig.user.getGender() + 1;
			// Only indexes 0 to 2 exist in sixs; a larger value leaves the gender text as it was.
			if (six<=2)
			{
				sixView.setText(sixs[six]);	
			}
			// A cached picture, such as one set by setAndUploadHeadPic, takes priority over the
			// default images. Without a cached picture, the default image depends on whether the
			// stored head image address contains "defaultHeadImage".
			if (CbbConfig.headPicCache.containsKey(String.valueOf(CbbConfig.user
					.getUserId()))) {
				BitmapDrawable bd = (BitmapDrawable) CbbConfig.headPicCache
						.get(String.valueOf(CbbConfig.user.getUserId()));
				headView.setImageBitmap(bd.getBitmap());
			}else{
				if(CbbConfig.user.getHeadImage().contains("defaultHeadImage"))
				{
					headView.setImageResource(R.drawable.user_default);
				}else {
					headView.setImageResource(R.drawable.myhead_default);	
				}
			}
		}
	}

	/**
	 * Sends one field change for the current user and, on success, applies it locally. For
	 * example, choosing "男" calls this with key "gender" and value 1. On status 1 the user's
	 * gender becomes 1, and initInfo then shows sixs[2].
	 */
	private void changeInfo(final String key, final Object value) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/update";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put(key, value);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				// A statusCode of 1 means success; a missing code defaults to 0 and is treated as
				// failure.
				if (statusCode == 1) {
					toast("修改成功");
					switch (key) {
					case "gender":
						// The value arrives as the dialog's Integer index and is turned into a
						// short through its decimal text.
						CbbConfig.user.setGender(Short.parseShort(Integer
								.toString((Integer) value)));
						break;
					case "userName":
						CbbConfig.user.setUserName((String) value);
						break;
					case "headImage":
						CbbConfig.user.setHeadImage((String) value);
						break;
					default:
						break;
					}
					// All three fields are written back, whichever key changed, so the saved user
					// object matches CbbConfig.user before it is persisted.
					try {
						CbbConfig.userObj.put("gender",
								CbbConfig.user.getGender());
						CbbConfig.userObj.put("userName",
								CbbConfig.user.getUserName());
						CbbConfig.userObj.put("headImage",
								CbbConfig.user.getHeadImage());
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent("android.intent.action.HomepageActivity");
					intent.putExtra("flag", 0);
					getActivity().sendBroadcast(intent);
					initInfo();
				} else {
					// The server's error text is shown when it is not blank; otherwise a generic
					// network error message appears.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				// The progress dialog is closed on every path: success, server failure and
				// onError.
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), 1,
				reqUrl, param, onBack, "GetMyCar");
	}

	private void intActionBar() {
		View view = getSherlockActivity().getSupportActionBar()
				.getCustomView();
		((TextView) view.findViewById(R.id.title_text)).setText("我的信息");
		view.findViewById(R.id.title_textsRight).setVisibility(View.GONE);
		view.findViewById(R.id.home_messageTip).setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code of 501 reloads the fields, whatever the request code; the nickname
		// screen is started with 501 as its request code.
		if (resultCode == 501) {
			initInfo();
		} else if (requestCode == TAKE_PHOTO) {// 拍照
			if (resultCode == Activity.RESULT_OK) {
				// The crop reads the photo from the temp file and writes the 100 by 100 square
				// back over it, so CROP_PHOTO finds the result in the same file.
				mUri = Uri.fromFile(mTempFile);// 裁剪图片
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mUri, "image/*");// 设置裁剪

				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 100);
				intent.putExtra("outputY", 100);
				intent.putExtra("scale", true);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);// 输出到一个路径
				intent.putExtra("return-data", false);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true);
				startActivityForResult(intent, CROP_PHOTO);
			} else {
				// A cancelled or failed capture deletes the temp file created by createTempfile.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		} else if (requestCode == USE_PHOTO) {// 使用相册
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					mUri = Uri.fromFile(mTempFile);
					Intent intent = new Intent("com.android.camera.action.CROP");
					// The picked image's address is the crop input, and the read grant lets the
					// crop screen open it. The output still goes to mTempFile.
					intent.setDataAndType(data.getData(), "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 100);
					intent.putExtra("outputY", 100);
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					intent.putExtra("return-data", false);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					startActivityForResult(intent, CROP_PHOTO);
				} else {
					// With no address returned, the picker is taken to have written straight to
					// mTempFile, so the file is uploaded without another crop.
					setAndUploadHeadPic();
				}
			} else {
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		} else if (requestCode == CROP_PHOTO) {// 图片裁剪
			if (resultCode == Activity.RESULT_OK) {
				setAndUploadHeadPic();
			}
		}
	}

	/**
	 * The picture is cached under the user id before uploading, so initInfo shows it even before
	 * the server confirms the new address.
	 */
	private void setAndUploadHeadPic() {
		curImage = Utility.getImage(mTempFile.getAbsolutePath(), false, 0);
		CbbConfig.headPicCache.put(String.valueOf(CbbConfig.user.getUserId()),
				new BitmapDrawable(curImage));
		headView.setImageBitmap(curImage);
		mDialog.show();
		doUpload();
	}

	/**
	 * The progress dialog opened by the caller stays up until the upload callback or changeInfo
	 * closes it.
	 */
	private void doUpload() {
		ut = new UploadTask(uplaodSucListener, true);
		ut.setCurTime(curTime);
		ut.setSourceFile(mTempFile.getAbsolutePath());
		ut.setCur_showImg(curImage);
		ut.execute();
	}

	private UploadTask.UploadBack uplaodSucListener = new UploadTask.UploadBack() {

		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			sPrint("upload suc back,imgUrl:" + imgUrl);
			// The uploaded image address becomes the user's new headImage through the normal
			// update request.
			changeInfo("headImage", imgUrl);
		}

		@Override
		public void handleOnUploadError() {
			mDialog.dismiss();
		}
	};

	private void closeMenuLayout() {
		// Views are hidden first, then animated out, so the fade and slide play on views that are
		// already gone from the layout.
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	/**
	 * Each call makes a new file named from the current timestamp with a ".png" extension inside
	 * the picture folder. The file is created empty if it does not already exist.
	 */
	private void createTempfile() {
		curTime = Utility.getStringDate1();
		curImgName = curTime + ".png";
		sPrint("curImgName:" + curImgName);
		mTempFile = new File(Save_Path);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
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
		Intent intent = null;
		switch (v.getId()) {
		case R.id.myinfo_headBtn:// 更换头像
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			break;
		case R.id.menuLayout:
		case R.id.cancelBtn:
			closeMenuLayout();
			break;
		case R.id.takePhotoBtn:// 拍照
			// The temp file must exist before the camera starts, because its address is passed as
			// the output location.
			closeMenuLayout();
			createTempfile();
			Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intents.putExtra("autofocus", true);
			intents.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mTempFile));
			startActivityForResult(intents, TAKE_PHOTO);
			break;
		case R.id.usePhotoBtn:// 手机中选取
			closeMenuLayout();
			createTempfile();
			// The gallery picker is asked to crop to a 100 by 100 square itself. When it returns
			// a content address instead, USE_PHOTO sends that address to the crop request.
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("image/*");
			it.putExtra("crop", "true");
			it.putExtra("aspectX", 1);
			it.putExtra("aspectY", 1);
			it.putExtra("outputX", 100);
			it.putExtra("outputY", 100);
			it.putExtra("scale", true);
			it.putExtra("return-data", false);
			it.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			it.putExtra("noFaceDetection", true);
			it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
			startActivityForResult(
					it,
					USE_PHOTO);
			break;
		case R.id.setting_pwd:
			intent = new Intent();
			intent.setClass(getActivity(), ChangeActivity.class);
			intent.putExtra("key", "userName");
			intent.putExtra("value", CbbConfig.user.getUserName());
			intent.putExtra("title", "更改昵称");
			startActivityForResult(intent,
					501);
			break;
		case R.id.myinfo_sixBtn:
			new AlertDialog.Builder(getActivity())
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
		default:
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
		// Ends the analytics page view begun in onResume; both calls must use the same page name
		// to be paired.
		MobclickAgent.onPageEnd("我的信息页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的信息页面");
	}
}
