/*
 * Shows one maintenance record that arrives as a JSON string extra and lets the user add photos to
 * it, delete it or share it. onCreate parses the record and its forum types, and initData fills
 * the date and content views. Photos picked in another activity are re-encoded into a local folder
 * and uploaded one by one; uploadSucListener counts down the uploads and calls postsMessage(1)
 * once all of them succeed. postsMessage and sharedMessage post JSON to the server, and
 * cancleRequest cancels those requests by tag.
 */
package com.pelvevia.android.ui.maintenance;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.entity.MainTenance;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private View mainActionBarView;
	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	private Animation animIn = null, animOut = null;
	private Animation slideIn = null, slideOut = null;
	private Bitmap curImage = null;
	/**
	 * Indexed by Calendar.MONTH, which runs from 0 to 11, so index 0 is the first month.
	 */
	String[] months = { "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月",
			"九月", "十月", "十一月", "十二月" };

	private MainTenance mainTenance;
	/**
	 * Type ids in the order of the bbsTypeVos array; the share buttons read only index 0 and index
	 * 1.
	 */
	private List<Integer> typeIds;
	/**
	 * Maps each type id to whether the record is already shared there; sharedMessage sets an entry
	 * to true on success.
	 */
	private Map<Integer, Boolean> typeShared;
	/**
	 * URLs to send to the server: those uploaded in this session, or the record's own images when
	 * deleting.
	 */
	private List<Images> images;
	/**
	 * Base folder, set in initView to external storage or the app cache; dirName is appended to
	 * it.
	 */
	private String Save_Path = "";
	private String dirName = "/pelvevia/UserCard/";
	private UploadTask ut = null;
	/**
	 * Number of uploads still pending; doUploadTask sets it and each successful upload lowers it
	 * by one.
	 */
	private int uploads;
	/**
	 * Raw extra kept so that postsMessage can rebuild it with new image URLs for the photo screen.
	 */
	private String mainTenanceObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintendetail);

		// Expects an object holding "baoYangRecord" and a "bbsTypeVos" array; if the extra is
		// empty, nothing is parsed.
		mainTenanceObj = getIntent().getStringExtra("data");
		if (!TextUtils.isEmpty(mainTenanceObj)) {
			try {
				JSONObject data = new JSONObject(mainTenanceObj);
				mainTenance = _mapper.readValue(
						data.optJSONObject("baoYangRecord").toString(),
						MainTenance.class);

				typeIds = new ArrayList<Integer>();
				typeShared = new HashMap<Integer, Boolean>();
				JSONArray typeArray = data.optJSONArray("bbsTypeVos");
				// Each element carries bbsType.bbsTypeId and a "share" flag; optBoolean gives
				// false when "share" is absent.
				for (int i = 0; i < typeArray.length(); i++) {
					JSONObject object = new JSONObject(typeArray.optString(i));
					int typeId = object.optJSONObject("bbsType").optInt(
							"bbsTypeId");
					typeIds.add(typeId);
					typeShared.put(typeId, object.optBoolean("share"));
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// initData reads mainTenance, so the parse above has to finish first.
		initActionBar();
		initView();
		initData();
	}

	private void initView() {
		images = new ArrayList<Images>();
		// Picks external storage when Utility.isHasSdcard reports a card, otherwise the app's
		// cache directory.
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = getCacheDir().getAbsolutePath();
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
		menuLayout = (RelativeLayout) findViewById(R.id.detail_menuLayout);
		// Alpha 50 out of 255 makes the overlay mostly see-through.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);
		findViewById(R.id.detail_cancelBtn).setOnClickListener(this);
		findViewById(R.id.addPhotoBtn).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.sharedToLife).setOnClickListener(this);
		findViewById(R.id.sharedToHelp).setOnClickListener(this);
		btnArea = (LinearLayout) findViewById(R.id.detail_btnArea);
	}

	private void initData() {
		// For example, a createTime on the 5th of March shows "05" and months[2].
		Date date = Utility.stringToDate(mainTenance.getCreateTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		DecimalFormat df = new DecimalFormat("00");
		((TextView) findViewById(R.id.detail_day)).setText(df.format(calendar
				.get(Calendar.DAY_OF_MONTH)));
		((TextView) findViewById(R.id.detail_month)).setText(months[calendar
				.get(Calendar.MONTH)]);
		// Runs the content through SmileUtils so emoticon codes show as image spans.
		Spannable span = SmileUtils.getSmiledText(getApplicationContext(),
				mainTenance.getContent().toString());
		((TextView) findViewById(R.id.detail_content)).setText(span);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));

		mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setOnClickListener(this);
		((TextView) mainActionBarView.findViewById(R.id.title_textsRight))
				.setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("记录详情");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2001 returns one path in SOURCE_FILE; 2002 returns an array of paths in "image".
		if (resultCode == 2001) {
			String SOURCE_FILE = data.getStringExtra("SOURCE_FILE");
			curImage = Utility.getImage(SOURCE_FILE, true, 0);
			// When Utility.readPicDegree reports a non-zero angle, the bitmap is rotated by that
			// angle before it is saved.
			int degree = Utility.readPicDegree(SOURCE_FILE);
			if (degree != 0) {
				curImage = Utility.mRotaingImageView(degree, curImage);
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(new File(SOURCE_FILE));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// Writes the upright image back over the source at quality 100; doUploadTask then
			// encodes it again.
			curImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			List<String> images = new ArrayList<String>();
			images.add(SOURCE_FILE);
			doUploadTask(images);
		}
		if (resultCode == 2002) {
			List<String> images = Arrays.asList(data
					.getStringArrayExtra("image"));
			doUploadTask(images);
		}
	}

	private void doUploadTask(List<String> images) {
		mDialog.show();
		// The server is only contacted once this count reaches zero in handleOnUploadSuccess.
		uploads = images.size();
		if (uploads == 0) {

		}
		List<String> imas = new ArrayList<String>();
		for (String item : images) {
			Utility.getStringDate1();
			// The substring keeps the leading slash, so "/x/y/a.jpg" gives "/a.jpg", and File
			// places it inside the save folder.
			String curImgName = item.substring(item.lastIndexOf("/"));
			File mTempFile = new File(Save_Path + dirName, curImgName);
			curImage = Utility.getImage(item, true, 0);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mTempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				uploadSucListener.handleOnUploadError();
				return;
			}
			// Each picked image is copied as a JPEG at quality 90, and the upload uses the copy,
			// not the original.
			curImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			item = mTempFile.getAbsolutePath();
			imas.add(item);
		}
		// 上传图片
		for (String item : imas) {
			String file = item;
			// Each file gets its own UploadTask, all sharing uploadSucListener, so the successes
			// for one batch decide when postsMessage runs.
			ut = new UploadTask(uploadSucListener);
			String curTime = Utility.getStringDate1();
			ut.setCurTime(curTime);
			ut.setSourceFile(file);
			ut.execute();
		}
	}

	/**
	 * A flag of 1 adds the image URLs to the record; any other value (the menu passes 2) removes
	 * the record.
	 */
	private void postsMessage(final int flag) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/addImages";
		if (flag == 1) {
			reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/addImages";
		} else {
			reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/remove";
		}
		JSONObject param = new JSONObject();
		JSONArray imagesArray = new JSONArray();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("userCarBaoYangRecordId",
					mainTenance.getUserCarBaoYangRecordId());
			// Sends whatever is in images at the time of the call: new uploads for flag 1, the
			// record's images for delete.
			for (Images ima : images) {
				JSONObject url = new JSONObject();
				url.put("url", ima.getUrl());
				imagesArray.put(url);
			}
			param.put("images", imagesArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					// Result code 2004 is set before finish() so the calling screen sees the
					// change.
					setResult(2004);
					if (flag == 1) {
						try {
							// Replaces baoYangRecord.images in the original JSON with the uploaded
							// URLs and opens the photo screen with it.
							JSONObject data = new JSONObject(mainTenanceObj);
							JSONArray imagesArray = new JSONArray();
							for (Images ima : images) {
								JSONObject url = new JSONObject();
								url.put("url", ima.getUrl());
								imagesArray.put(url);
							}
							data.optJSONObject("baoYangRecord").put("images",
									imagesArray);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							intent.setClass(MaintenanceDetailActivity.this,
									MaintenanceDetailPhotoActivity.class);
							bundle.putString("data", data.toString());
							intent.putExtras(bundle);
							startActivityForResult(intent, 2004);
							toast("添加成功");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (flag == 2) {
						toast("删除成功");
					}
					finish();
				} else {
					// Shows the server's errorDesp when it isn't blank, otherwise a generic
					// network error message.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim()))
						toast(errMsg);
					else
						toast("网络错误");
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};
		// Both add and remove requests use the tag "addImages", which cancleRequest cancels.
		HttpUtil.newJsonRequest(getApplicationContext(), 1, reqUrl, param,
				onBack, "addImages");
	}

	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			uploads--;
			Images img = new Images();
			img.setUrl(imgUrl);
			images.add(img);
			if (uploads == 0) {
				postsMessage(1);
			}
		}

		public void handleOnUploadError() {
			// Only hides the dialog and shows a message; uploads is not reset here.
			mDialog.dismiss();
			toast("图片添加失败");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end calls use the same page name, so each onResume is paired with the
		// onPause that follows.
		MobclickAgent.onPageStart("记录详情页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("记录详情页面");
		MobclickAgent.onPause(this);
	}

	/**
	 * Hides the buttons with a slide and the overlay with a fade, reversing what the title_menu
	 * case shows.
	 */
	private void closeMenuLayout() {
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	/**
	 * flag is an index into typeIds, not a type id; index 0 is sharedToLife and index 1 is
	 * sharedToHelp.
	 */
	private void sharedMessage(final int flag) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/share";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("userCarBaoYangRecordId",
					mainTenance.getUserCarBaoYangRecordId());
			param.put("bbsTypeId", typeIds.get(flag));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("分享成功");
					// Marks the type as shared so that a later click only shows the already-shared
					// message.
					typeShared.put(typeIds.get(flag), true);
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim()))
						toast(errMsg);
					else
						toast("网络错误");
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getApplicationContext(), 1, reqUrl, param,
				onBack, "sharedImages");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the dimmed overlay closes the menu the same way the cancel button does.
		case R.id.detail_menuLayout:
		case R.id.detail_cancelBtn:
			closeMenuLayout();
			break;
		case R.id.addPhotoBtn:
			final Intent intent = new Intent();
			// Passes a cap of 3 images and the record's current image count to the chooser, which
			// returns through onActivityResult.
			intent.putExtra("max", 3);
			intent.putExtra("now", mainTenance.getImages().size());
			intent.setClass(this, ChoseAcvivity.class);
			startActivityForResult(intent, 1001);
			closeMenuLayout();
			break;
		case R.id.sharedToLife:
			// Needs typeIds to have at least two entries, with a typeShared value for each.
			if (typeShared.get(typeIds.get(0))) {
				toast("你已经分享过了");
			} else {
				sharedMessage(0);
			}
			break;
		case R.id.sharedToHelp:
			if (typeShared.get(typeIds.get(1))) {
				toast("你已经分享过了");
			} else {
				sharedMessage(1);
			}
			break;
		case R.id.delete:
			// Delete reuses postsMessage, sending the record's existing image URLs together with
			// the remove request.
			images = mainTenance.getImages();
			postsMessage(2);
			closeMenuLayout();
			break;
		case R.id.title_menu:
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			break;
		}
	}

	@Override
	public void cancleRequest() {
		// Cancels by the same tags that postsMessage and sharedMessage pass to
		// HttpUtil.newJsonRequest.
		CbbConfig.requestQueue.cancelAll("addImages");
		CbbConfig.requestQueue.cancelAll("sharedImages");
	}
}
