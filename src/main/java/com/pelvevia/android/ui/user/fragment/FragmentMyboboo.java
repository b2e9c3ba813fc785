/*
 * Shows the logged-in user's profile page inside a pull-to-zoom scroll view, with a header, a
 * zoomable cover image and a centre content area. Profile counts come from a POST to
 * /statistics/selfInfo, and the stored-card count and lock flag come from the local SQLite
 * database. The cover can be replaced from the camera or the gallery: the image is decoded,
 * rewritten as JPEG, sent through UploadTask, and the returned URL is posted to
 * /user/updateUserCover. onCreateView builds the views before initView looks them up, and the
 * stats callback runs later, after initView and intActionBar have set the views it writes. The
 * fields curImage, SOURCE_FILE and mTempFile carry the picture across startActivityForResult,
 * onActivityResult and the upload callback, while CbbConfig.user, score and isLock are shared
 * globals.
 */
package com.pelvevia.android.ui.user.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.ImageLoader;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.entity.UserCard;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.record.RecordActivity;
import com.pelvevia.android.ui.user.MyFansActivity;
import com.pelvevia.android.ui.user.NewMsgActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.model.images.ImageCacheManager;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyViewPager;
import com.pelvevia.android.utils.view.PullToZoomScrollViewEx;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyboboo extends BaseFragment implements View.OnClickListener {

	/**
	 * When true, onResume fetches the stats and card count again. A successful stats parse or any
	 * click sets it true; the two photo buttons set it back to false, so returning from the camera
	 * or gallery does not trigger a refresh.
	 */
	private boolean isRusme = false;

	private RelativeLayout menuLayout = null;

	private LinearLayout btnArea = null;

	private Animation animIn = null;

	private Animation animOut = null;

	private Animation slideIn = null;

	private Animation slideOut = null;

	private PullToZoomScrollViewEx scrollView;

	private View contentView;

	private TextView card;

	private MyViewPager pager;

	/**
	 * Absolute path of the image file handed to UploadTask. Either onActivityResult (camera) or
	 * sendPicture (gallery) sets it.
	 */
	private String SOURCE_FILE;

	/**
	 * Root directory for temporary images. initView sets it to external storage when Utility
	 * reports a card, and to the app cache directory otherwise.
	 */
	private String Save_Path = "";

	private String dirName = "/pelvevia/";

	private EditText text;

	private ImageView headPic, carPic;

	private TextView fansView, attentionView, carView, gold, collect, record;

	private String curTime = null;

	private String curImgName = null;

	private UploadTask ut = null;

	/**
	 * Bitmap decoded from the chosen photo. After the server accepts the new cover URL it is shown
	 * directly in carPic, with no reload from the URL.
	 */
	private Bitmap curImage = null;

	/**
	 * File the camera writes into through EXTRA_OUTPUT. It is deleted in onActivityResult when
	 * either picker is cancelled.
	 */
	private File mTempFile = null;

	/**
	 * Comes from the action bar's custom view in intActionBar, not from the fragment layout.
	 */
	private View msgTip;

	public static FragmentMyboboo newInstance() {
		FragmentMyboboo fragment = new FragmentMyboboo();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_myboboo, null);
		loadViewForCode();
		initScore();
		initView();
		initMyCrad();
		initUser();
		intActionBar();
		return contentView;
	}

	/**
	 * 设置滚动视图
	 */
	private void loadViewForCode() {
		scrollView = (PullToZoomScrollViewEx) contentView.findViewById(R.id.scroll_view);
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.myboboo_headerview, null, false);
		View zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.myboboo_zoomview, null, false);
		View centerview = LayoutInflater.from(getActivity()).inflate(R.layout.myboboo_centerview, null, false);
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(centerview);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int mScreenHeight = displayMetrics.heightPixels;
		int mScreenWidth = displayMetrics.widthPixels;
		// Header height is two fifths of the screen height; a 1920-pixel-tall screen gives a
		// 768-pixel header at full width.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 2 / 5);
		scrollView.setHeaderLayoutParams(headerParams);
	}

	/**
	 * 获取包币
	 */
	private void initScore() {
		// Without a logged-in user no request is sent and the progress dialog is never shown.
		if (CbbConfig.user != null) {
			mDialog.show();
			final String reqUrl = CbbConfig.BASE_URL + "/statistics/selfInfo";
			JSONObject object = new JSONObject();
			try {
				object.put("userId", CbbConfig.user.getUserId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			sPrint(object.toString());

			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					sPrint(response.toString());
					// A missing statusCode reads as 0 and falls into the error branch.
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						try {
							JSONObject data = response.optJSONObject("data");
							// getInt throws JSONException when the key is absent, which skips all
							// the view updates below; the dialog is still dismissed after the try
							// block.
							CbbConfig.score = data.getInt("sorce");
							if (gold == null) {
								gold = (TextView) contentView
										.findViewById(R.id.my_gold);
							}
							gold.setText(CbbConfig.score + "包币");
							fansView.setText("粉丝 " + data.optString("fansNum"));
							attentionView.setText("关注 "
									+ data.optString("attentionNum"));
							record.setText(data.optString("recordNum") + "篇");
							collect.setText(data.optString("broadcastMsgNum")
									+ "篇");
							if (!TextUtils.isEmpty(data.optString("userCover"))) {
								getUrlImage(data.optString("userCover"),carPic);
							}
							JSONObject userCar = data
									.optJSONObject("userCarDetailVo");
							if (userCar != null) {
								UserCar car = _mapper.readValue(userCar
										.optJSONObject("userCar")
										.toString(), UserCar.class);
								String brandName = userCar.optString("brandName");
								String factoryName = userCar
										.optString("factoryName");
								String serieName = userCar
										.optString("serieName");
								String specsName = userCar
										.optString("specsName");
								// Each name has the less specific names removed so the
								// concatenation does not repeat them. With brand "Foo" and factory
								// "Foo Motors", factory becomes " Motors"; series "Foo Motors Z"
								// then loses " Motors" and "Foo", leaving " Z". The order matters
								// because factoryName is already stripped before it is used on
								// serieName.
								factoryName = factoryName.replace(brandName, "");
								serieName = serieName.replace(factoryName, "").replace(brandName, "");
								specsName = specsName.replace(serieName, "").replace(factoryName, "").replace(brandName, "");
								carView.setText(Utility.checkString(brandName)
										+ Utility.checkString(factoryName)
										+ Utility.checkString(serieName)
										+ Utility.checkString(specsName));
							} else {
								carView.setText("");
							}
							// The tip is hidden first, so a tip left from an earlier response
							// disappears unless this response sets "message" to true.
							msgTip.setVisibility(View.GONE);
							//是否有新消息
							if(data.optBoolean("message")){
								msgTip.setVisibility(View.VISIBLE);
							}
							
							// Set only after a full parse, so a failed first load leaves onResume
							// from retrying until something else sets the flag.
							isRusme = true;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// A blank or whitespace-only errorDesp falls back to the generic
						// network-failure message.
						String errMsg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
						} else {
							toast("网络连接失败");
						}
					}
					mDialog.dismiss();
				}

				@Override
				public void onError() {
					toast("网络连接失败");
					mDialog.dismiss();
				}
			};
			HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl,
					object, onBack, "getMyGold");
		}
	}

	private void getUrlImage(String url, ImageView iv) {
		// A bare storage key gets the bucket prefix and a crop suffix, so "a/b.jpg" becomes
		// UserBucket + "a/b.jpg!crop640x348". A value containing "http" or "!car" is used
		// unchanged. The listener shows mybobo_default while loading and on error.
		if (!url.contains("http") && !url.contains("!car")) {
			url = CbbConstants.UserBucket + url + "!crop640x348";
		}
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv,
				R.drawable.mybobo_default, R.drawable.mybobo_default);
		ImageCacheManager.getInstance().getImageLoader().get(url, listener);
	}

	private void initMyCrad() {
		// A fresh DBManager is opened on every call, and it is closed only when getDatabase
		// returned a database.
		DBManager dbm = new DBManager(getActivity());
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			if (CbbConfig.user != null) {
				// Writes the global lock flag. initView and onResume read it to pick the lock
				// icon, and onClick reads it to decide whether the card page needs a password.
				CbbConfig.isLock = sqlo.isLock(sql, CbbConfig.user.getUserId());
				List<UserCard> mDataList = sqlo.findCards(sql,
						CbbConfig.user.getUserId());
				card.setText(mDataList.size() + "张");
			}
			dbm.closeDatabase();
		}
	}

	/**
	 * actionbar
	 */
	public void intActionBar() {
		// Requires the host to be a Sherlock activity with a custom action bar view containing
		// these ids.
		View view = getSherlockActivity().getSupportActionBar()
				.getCustomView();
		TextView title = (TextView) view.findViewById(R.id.title_text);
		title.setText("我的包包");
		TextView titleTexts = (TextView) view
				.findViewById(R.id.title_textsRight);
		// 右边的消息按钮
		titleTexts.setVisibility(View.VISIBLE);
		titleTexts.setText("消息");
		titleTexts.setOnClickListener(this);
		msgTip = view.findViewById(R.id.home_messageTip);
	}

	/**
	 * 初始化控制器
	 */
	private void initView() {
		// Reads views from the header, zoom and content views that loadViewForCode installed, so
		// it must run after that method.
		headPic = (ImageView) scrollView.getHeaderView().findViewById(
				R.id.myboboo_headPic);
		carView = (TextView) scrollView.getHeaderView().findViewById(
				R.id.myboboo_car);
		attentionView = (TextView) scrollView.getHeaderView().findViewById(
				R.id.myboboo_attentionNum);
		carPic = (ImageView) scrollView.getZoomView().findViewById(
				R.id.myboboo_pic);
		fansView = (TextView) scrollView.getHeaderView().findViewById(
				R.id.myboboo_fansNum);

		// 点击事件
		fansView.setOnClickListener(this);
		attentionView.setOnClickListener(this);
		carPic.setOnClickListener(this);
		headPic.setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(
				R.id.myboboo_collectBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(
				R.id.myboboo_recordBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(
				R.id.myboboo_cardBtn).setOnClickListener(this);
		((ScrollView) scrollView.getPullRootView()).findViewById(
				R.id.myboboo_gold).setOnClickListener(this);

		gold = (TextView) scrollView.getPullRootView().findViewById(
				R.id.my_gold);
		record = (TextView) scrollView.getPullRootView().findViewById(
				R.id.my_record);
		collect = (TextView) scrollView.getPullRootView().findViewById(
				R.id.my_collect);
		card = (TextView) scrollView.getPullRootView()
				.findViewById(R.id.my_card);
		// The pager is looked up in the host activity rather than this fragment's layout. onClick
		// switches it to pages 1 through 4.
		pager = (MyViewPager) getActivity().findViewById(R.id.login_pager);
		// In onCreateView this runs before initMyCrad refreshes isLock, so the icon shows the
		// previous flag until onResume redraws it.
		if (CbbConfig.isLock) {
			((ImageView) scrollView.getPullRootView().findViewById(
					R.id.lock_icon)).setImageResource(R.drawable.phone_lock);
		} else {
			((ImageView) scrollView.getPullRootView().findViewById(
					R.id.lock_icon)).setImageResource(R.drawable.allow_icon);
		}
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();// 保存到SD卡
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = getActivity().getCacheDir().getAbsolutePath();// 保存到cache目录下
			sPrint("no card Save_Path:" + Save_Path);
		}
		// The temporary image files from createTempfile and sendPicture live in this directory.
		// mkdirs failure is only logged.
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			boolean r = root.mkdirs();
			sPrint("dir make:" + r);
		}

		animIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_fade_out);
		slideIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.abc_slide_out_bottom);

		menuLayout = (RelativeLayout) contentView
				.findViewById(R.id.menuLayout);
		// An alpha of 50 out of 255 makes the menu backdrop mostly transparent.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		contentView.findViewById(R.id.takePhotoBtn).setOnClickListener(this);
		contentView.findViewById(R.id.usePhotoBtn).setOnClickListener(this);
		contentView.findViewById(R.id.cancelBtn).setOnClickListener(this);
		contentView.setOnClickListener(this);
		btnArea = (LinearLayout) contentView.findViewById(R.id.btnArea);
	}

	private void initUser() {
		initScore();
		// Without a logged-in user the host activity is closed after the toast.
		if (CbbConfig.user == null) {
			toast("你还没有登陆");
			getActivity().finish();
		} else if (CbbConfig.headPicCache.containsKey(String
				.valueOf(CbbConfig.user.getUserId()))) {
			// Cached head pictures are keyed by the user id as a string and are assumed to be
			// BitmapDrawable.
			BitmapDrawable bd = (BitmapDrawable) CbbConfig.headPicCache
					.get(String.valueOf(CbbConfig.user.getUserId()));
			headPic.setImageBitmap(bd.getBitmap());
		} else {
			if (CbbConfig.user.getHeadImage().contains("defaultHeadImage")) {
				headPic.setImageResource(R.drawable.user_default);
			}
			headPic.setImageResource(R.drawable.myboboouser_default);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sPrint("onDestroy");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs every view lookup, listener, animation load and save-directory check again each
		// time the fragment pauses.
		initView();
		MobclickAgent.onPageEnd("我的主页");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the refresh right after a photo pick, since the photo buttons clear isRusme before
		// leaving.
		if (isRusme) {
			initScore();
			initMyCrad();
		}
		// Redraws the lock icon from the flag, which initMyCrad may have just updated.
		if (CbbConfig.isLock) {
			((ImageView) scrollView.getPullRootView().findViewById(
					R.id.lock_icon)).setImageResource(R.drawable.phone_lock);
		} else {
			((ImageView) scrollView.getPullRootView().findViewById(
					R.id.lock_icon)).setImageResource(R.drawable.allow_icon);
		}
		MobclickAgent.onPageStart("我的主页");
	}

	/**
	 * 验证登录密码
	 * 
	 * @param pass
	 */
	private void verifyPassword(final String pass, final DialogInterface dialog) {
		// On empty input the password dialog stays open and no request is sent.
		if (TextUtils.isEmpty(pass)) {
			toast("请填写所有信息");
			return;
		}
		mDialog.show();
		final String reqUrl = CbbConfig.BASE_URL + "/user/verifyPassword";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("password", pass);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					// On success the password dialog closes and the pager goes to the same card
					// page the unlocked path uses.
					dialog.dismiss();
					pager.setCurrentItem(3);
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						// Clears the password field only when the server reports a reason.
						text.setText("");
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param,
				onBack, "verifyPassword");
	}

	@Override
	public void onClick(View v) {
		// Every click marks the page for a refresh on the next resume; the photo cases below
		// override this.
		isRusme = true;
		switch (v.getId()) {
		case R.id.menuLayout:
		case R.id.cancelBtn:
			closeMenuLayout();
			break;
		case R.id.title_textsRight: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewMsgActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.takePhotoBtn: {
			isRusme = false;
			closeMenuLayout();
			// The file must exist before the camera starts, because its URI is passed as
			// EXTRA_OUTPUT.
			createTempfile();
			Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intents.putExtra("autofocus", true);// 自动对焦
			intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
			startActivityForResult(intents, TAKE_PHOTO);
			break;
		}
		case R.id.usePhotoBtn: {
			isRusme = false;
			closeMenuLayout();
			// The gallery path creates the timestamped file too, so a cancelled pick can delete it
			// in onActivityResult; a successful pick writes a separate .jpg in sendPicture.
			createTempfile();
			Intent intent;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else {
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			startActivityForResult(intent, USE_PHOTO);
			break;
		}
		case R.id.myboboo_recordBtn: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), RecordActivity.class);
			intent.putExtra("userId", CbbConfig.user.getUserId());
			startActivity(intent);
			break;
		}
		case R.id.myboboo_collectBtn:
			pager.setCurrentItem(2);
			break;
		case R.id.myboboo_cardBtn:
			// When the card list is locked, a password dialog must pass verifyPassword before the
			// pager moves to page 3.
			if (CbbConfig.isLock) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						getActivity());
				builder.setMessage("请输入登录密码");
				builder.setShowPass(true);
				builder.setNegativeButton(
						"确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Reads text when clicked; text is assigned from the builder's
								// password view just after show, before any click can happen.
								verifyPassword(text.getText().toString(), dialog);
							}
						});
				builder.setPositiveButton(
						"取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				text = builder.getPassView();
			} else {
				pager.setCurrentItem(3);
			}
			break;
		case R.id.myboboo_gold:
			pager.setCurrentItem(4);
			break;
		case R.id.myboboo_attentionNum: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MyFansActivity.class);
			intent.putExtra("isFans", false);
			startActivity(intent);
			break;
		}
		case R.id.myboboo_fansNum: {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MyFansActivity.class);
			intent.putExtra("isFans", true);
			startActivity(intent);
			break;
		}
		case R.id.myboboo_headPic:
			pager.setCurrentItem(1);
			break;
		case R.id.myboboo_pic:
			// Opens the cover-photo menu with a fade on the backdrop and a slide-up on the
			// buttons; closeMenuLayout reverses both.
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			break;
		default:
			break;
		}
	}

	private void closeMenuLayout() {
		// Visibility is set to GONE before each out animation starts.
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	/**
	 * 创建临时图片文件
	 */
	private void createTempfile() {
		// The file name comes from a timestamp string. If a file with that name already exists, it
		// is reused rather than recreated.
		curTime = Utility.getStringDate1();
		curImgName = curTime + ".png";
		mTempFile = new File(Save_Path + dirName, curImgName);
		if (!mTempFile.exists()) {
			try {
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	public static final int TAKE_PHOTO = 51;

	public static final int USE_PHOTO = 52;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera has written into mTempFile. The image is decoded, rotated by the
				// angle Utility reads from the file, and written back over the same path as JPEG
				// at quality 100 before uploading.
				SOURCE_FILE = mTempFile.getAbsolutePath();
				curImage = Utility.getImage(SOURCE_FILE, true, 0);
				int degree = Utility.readPicDegree(SOURCE_FILE);// 获取当前旋转角度
				if (degree != 0) {
					curImage = Utility.mRotaingImageView(degree, curImage);
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(SOURCE_FILE));
					curImage.compress(Bitmap.CompressFormat.JPEG, 100, out);// 保存到本地
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					toast("图片添加失败");
					return;
				}
				doUploadTask();
			} else {
				// A cancelled capture leaves an empty file, so it is removed here.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		} else if (requestCode == USE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData(); // 照片路径
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			} else {
				// A cancelled pick removes the file created for this request in onClick.
				if (mTempFile.exists()) {
					mTempFile.delete();
				}
			}
		}
	}

	// 适用于sdcard及相册
	private void sendPicByUri(Uri selectedImage) {
		// Content URIs are resolved through the DATA column. A missing row, a missing column, a
		// null value or the literal string "null" all end in the not-found toast. A null cursor is
		// handled by treating the URI's path as a file path.
		Cursor cursor = getActivity().getContentResolver().query(selectedImage,
				null, null, null, null);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (picturePath != null && !picturePath.equals("null")) {
				sendPicture(picturePath);
			} else {
				toast("找不到图片");
			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				toast("找不到图片");
				return;
			}
			sendPicture(file.getAbsolutePath());
		}
	}

	/**
	 * Re-encodes the picked image as a new timestamped .jpg at quality 90 in the save directory.
	 * The locals shadow the fields of the same names, so the mTempFile field still points at the
	 * file from onClick.
	 */
	private void sendPicture(String path) {
		String curTime = Utility.getStringDate1();
		String curImgName = curTime + ".jpg";
		File mTempFile = new File(Save_Path + dirName, curImgName);
		curImage = Utility.getImage(path, true, 0);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(mTempFile);
			curImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			toast("图片添加失败");
			return;
		}
		SOURCE_FILE = mTempFile.getAbsolutePath();
		doUploadTask();
	}

	private void doUploadTask() {
		mDialog.show();
		// A new task is built for each upload and receives the shared callback below, plus the
		// time, bitmap and file path it needs before execute.
		ut = new UploadTask(uploadSucListener, false);
		curTime = Utility.getStringDate1();
		ut.setCurTime(curTime);
		ut.setCur_showImg(curImage);
		ut.setSourceFile(SOURCE_FILE);
		ut.execute();
	}

	/**
	 * 图片上传回调
	 */
	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {

		@Override
		public void handleOnUploadSuccess(String url) {
			// A successful upload only returns the URL; the cover is not changed on the server
			// until saveUserCover's request succeeds.
			saveUserCover(url);
			mDialog.dismiss();
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			mDialog.dismiss();
		}
	};

	/**
	 * 保存封面图
	 */
	private void saveUserCover(String url) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/updateUserCover";
		JSONObject params = new JSONObject();
		try {
			params.put("userCover", url);
			params.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					// Shows the local bitmap from the upload rather than fetching the saved URL
					// again.
					carPic.setImageBitmap(curImage);
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络连接失败");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, params,
				onBack, "saveUserCover");
	}
}
