/*
 * Shows one diary record passed in as a JSON string: a swipeable pager of its images with a page
 * counter, plus overlays for text, location, type, time and mileage. onCreate parses the record,
 * then initActionBar, initView and initData fill the screen from that JSON. The owner can open a
 * menu to edit the record (in a post screen) or delete it over HTTP. Any user can like, reply or
 * share. Results from child screens are merged into the same recordJson and passed back to the
 * caller through setResult codes.
 */
package com.pelvevia.android.ui.record;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoView;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoViewAttacher;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.ImageLoaderUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MutipleTouchViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordDetailActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Working copy of the record. Edits and likes write into it in place, and
	 * initData/initActionBar re-read it, so it must hold a parsed object before either runs.
	 */
	private JSONObject recordJson;
	private Context context;
	private TextView titleText;
	private Animation animationIn;
	private Animation animationOut;
	private Animation topIn;
	private Animation topOut;
	private View contentView;
	private View barView;
	private TextView content;
	private TextView location;
	private TextView type;
	private TextView time;
	private TextView mil;
	private MutipleTouchViewPager pager;
	/**
	 * Image URLs taken from the record's "images" array. The pager adapter and the page counter
	 * both index into it by pager position.
	 */
	private ArrayList<String> imgList;

	private Animation animIn = null;
	private Animation animOut = null;
	private Animation slideIn = null;
	private Animation slideOut = null;
	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	/**
	 * Base directory for saved pictures, chosen in initView. Images are saved under this path plus
	 * dirName.
	 */
	private String Save_Path = "";
	private String dirName = "/pelvevia/pic/";
	private String typeString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.activity_record_detail);
		try {
			// The "record" extra must be valid JSON. If parsing fails, recordJson stays null and
			// every later read of it depends on that.
			recordJson = new JSONObject(getIntent().getStringExtra("record"));
			typeString = getIntent().getStringExtra("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Order matters here. initActionBar reads recordJson for the owner check and image count,
		// initView binds the widgets, and initData then fills them and builds the pager.
		initActionBar();
		initView();
		initData();
	}

	private void initView() {

		// External storage is used when an SD card is reported, otherwise the app cache directory.
		// The pictures folder is created up front so a later save can create its file directly in
		// it.
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			Save_Path = getCacheDir().getAbsolutePath();
		}
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			root.mkdirs();
		}

		animIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideIn = AnimationUtils
				.loadAnimation(this, R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_out_bottom);
		menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);
		// The alpha values (0–255) make the menu dim layer and the text and bar overlays partly
		// see-through over the black image pager.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);

		findViewById(R.id.changeBtn).setOnClickListener(this);
		findViewById(R.id.delBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);

		btnArea = (LinearLayout) findViewById(R.id.btnArea);

		// These two slide animations, together with topIn/topOut, are used only by hiddenView to
		// toggle the overlays.
		animationIn = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_in_bottom);
		animationOut = AnimationUtils.loadAnimation(this,
				R.anim.abc_slide_out_bottom);

		topIn = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
		topOut = AnimationUtils.loadAnimation(this, R.anim.push_top_out);

		contentView = findViewById(R.id.record_detail_contentView);
		barView = findViewById(R.id.record_detail_bar);
		contentView.getBackground().setAlpha(150);
		barView.getBackground().setAlpha(20);
		content = (TextView) findViewById(R.id.record_detail_content);
		// Lets long diary text scroll inside its own TextView instead of growing the overlay.
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		location = (TextView) findViewById(R.id.record_detail_location);
		type = (TextView) findViewById(R.id.record_detail_type);
		time = (TextView) findViewById(R.id.record_detail_time);
		mil = (TextView) findViewById(R.id.record_detail_mil);

		findViewById(R.id.record_detail_zan).setOnClickListener(this);
		findViewById(R.id.record_detail_reply).setOnClickListener(this);
		findViewById(R.id.record_detail_shared).setOnClickListener(this);

		pager = (MutipleTouchViewPager) findViewById(R.id.record_detail_pic);

		pager.setBackgroundColor(Color.BLACK);
		pager.setOnPageChangeListener(this);

	}

	private void initData() {
		// Turns emoji codes in the text into inline images before display.
		Spannable span = SmileUtils.getSmiledText(context,
				recordJson.optString("content"));

		content.setText(span);

		JSONObject address = recordJson.optJSONObject("address");
		String city = address.optString("city");
		String district = address.optString("district");
		// City and district are joined with no separator. If both are empty, the location text and
		// its row are hidden.
		String locationText = city + district;

		location.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(locationText)) {
			location.setVisibility(View.GONE);
			findViewById(R.id.record_detail_locationView).setVisibility(
					View.GONE);
		}
		location.setText(locationText);
		type.setText(recordJson.optString("recordTypeName"));
		String timeText = recordJson.optString("eventTime");
		// Skips both empty values and the literal text "null" as an event time, so the time field
		// stays blank in those cases.
		if (!TextUtils.isEmpty(timeText) && !timeText.equals("null")) {
			time.setText(Utility.formatStringDate(timeText));
		}

		// A mileage of 0, which is also optInt's default when the key is missing, shows nothing.
		// For example, 120 becomes "120km".
		int mileage = recordJson.optInt("mileage");
		if (mileage != 0) {
			mil.setText(mileage + "km");
		} else {
			mil.setText("");
		}

		// Each info row is hidden only when both of its fields ended up empty. For example, with
		// no time and zero mileage, the whole time row is gone.
		if (TextUtils.isEmpty(location.getText())
				&& TextUtils.isEmpty(type.getText())) {
			findViewById(R.id.record_detail_locView).setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(time.getText())
				&& TextUtils.isEmpty(mil.getText())) {
			findViewById(R.id.record_detail_timeView).setVisibility(View.GONE);
		}

		imgList = new ArrayList<String>();
		JSONArray picArray = recordJson.optJSONArray("images");

		// Collects each image object's "url" in array order, so pager page i shows imgList[i].
		for (int i = 0; i < picArray.length(); i++) {
			imgList.add(picArray.optJSONObject(i).optString("url"));
		}
		ArrayList<View> views = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater
				.from(getApplicationContext());

		// Always at least one page. With no images, one placeholder page is inflated, and
		// instantiateItem gives it the default drawable.
		if (imgList == null || imgList.size() == 0) {
			views.add(mInflater.inflate(R.layout.record_detail_pic, null));
		} else {
			for (String s : imgList) {
				views.add(mInflater.inflate(R.layout.record_detail_pic, null));

			}
		}

		Myadapter pagerAdapter = new Myadapter(context, views);

		pager.setAdapter(pagerAdapter);

		// The like icon shows the filled variant when the record is already marked as praised.
		if (recordJson.optBoolean("praise")) {
			((ImageView) findViewById(R.id.record_detail_zan))
					.setImageResource(R.drawable.record_detail_zans);
		} else {
			((ImageView) findViewById(R.id.record_detail_zan))
					.setImageResource(R.drawable.record_detail_zan);
		}

	}

	private void initActionBar() {
		TextView titleTexts = (TextView) findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.VISIBLE);
		// The edit label is shown first, then hidden again below unless the signed-in user owns
		// the record.
		titleTexts.setText("编辑");
		titleTexts.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);

		// Ownership compares the logged-in user's id with the record's "userId" as a long. With no
		// signed-in user, the edit entry stays hidden.
		if (CbbConfig.user != null
				&& CbbConfig.user.getUserId() == recordJson
						.optLong("userId")) {
			titleTexts.setVisibility(View.VISIBLE);
		} else {
			titleTexts.setVisibility(View.GONE);
		}
		titleText.setVisibility(View.VISIBLE);

		JSONArray picArray = recordJson.optJSONArray("images");
		// The counter appears only with two or more images. For example, 3 images start at "1/3",
		// and onPageSelected updates it while swiping.
		if (picArray.length() > 1) {
			titleText.setText("1/" + picArray.length());
		} else {
			titleText.setText("");
		}

	}

	/**
	 * Pager adapter over pre-inflated page views, one per image or a single placeholder. Each
	 * page's image is loaded when the page is instantiated.
	 */
	class Myadapter extends PagerAdapter {
		private ArrayList<View> views;
		private Context context;
		private LayoutInflater mInflater;

		public Myadapter(Context c, ArrayList<View> views) {
			this.views = views;
			context = c;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed and rebuild them
			// after a data change.
			return POSITION_NONE;
		}

		public ArrayList<View> getViews() {
			return views;
		}

		public void setViews(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The same View instance is both added to the container and returned as the page key.
			// isViewFromObject relies on that identity.
			view.addView(views.get(position));

			PhotoView iv = (PhotoView) views.get(position).findViewById(
					R.id.image);
			// A tap on the photo toggles the text and bar overlays rather than closing the screen.
			iv.getmAttacher().setOnViewTapListener(
					new PhotoViewAttacher.OnViewTapListener() {

						@Override
						public void onViewTap(View view, float x, float y) {
							hiddenView();
						}
					});

			if (imgList == null || imgList.size() == 0) {

				iv.setImageResource(R.drawable.record_picdefaut);
			} else {
				// The position maps directly into imgList, because one page was inflated per URL
				// in initData.
				getUrlImage(imgList.get(position), iv);
			}

			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView((View) object);
		}
	}

	/**
	 * Sets up long-press saving and starts loading the full image into the PhotoView.
	 */
	private void getUrlImage(String url, PhotoView iv) {
		String key = url;
		// Builds the cache key used for the save lookup. URLs containing the CDN host get the
		// width suffix. Paths without "http" get the bucket prefix, so "a/b.jpg" becomes
		// UpanCarBucket + "a/b.jpg". Any other URL is used unchanged.
		if (url.contains("qiniucdn.com")) {
			key = url + CbbConstants.SuffixWidth;
		} else if (!url.contains("http")) {
			key = CbbConstants.UpanCarBucket + url;
		}

		final String finalKey = key;

		iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Saving uses whatever bitmap the image loader already holds under that key.
				// Nothing is downloaded here, so a missing bitmap only shows a failure toast.
				Bitmap bitmap = ImageLoaderUtil.getImageBitMap(finalKey);
				if (bitmap == null) {
					toast("保存失败");
				} else {
					showSaveDialog(bitmap);
				}
				// Returning false leaves the long-click event unconsumed.
				return false;
			}
		});

		// Loading is given the raw url, while the save lookup above uses the derived key.
		ImageUtility.getRecirdImageBig(url, iv);

	}

	private void showSaveDialog(final Bitmap bitmap) {
		// The dialog has one entry, so only position 0 does anything.
		ArrayList<Map<String, String>> dialogList = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "保存到手机");

		dialogList.add(map);

		new CustomDialog.Builder(this).setList(dialogList)
				.setItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							// The file name comes from Utility.getStringDate1() plus ".png", in
							// the pictures folder created by initView.
							String curImgName = Utility.getStringDate1() + ".png";

							File mTempFile = new File(Save_Path + dirName,
									curImgName);
							if (!mTempFile.exists()) {
								try {
									// A failure to create the file is only printed. saveBmp and
									// the success toast still run afterwards.
									mTempFile.createNewFile();

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Utility.saveBmp(bitmap, mTempFile);
							toast("成功保存到:" + mTempFile.getAbsolutePath());
							break;

						default:
							break;
						}
					}

				}).create().show();
	}

	/**
	 * Bar visibility decides the direction, and the content overlay always follows the bar.
	 * Visibility is set first, then the matching animation plays on each view.
	 */
	private void hiddenView() {
		if (barView.getVisibility() == View.VISIBLE) {
			contentView.setVisibility(View.GONE);
			barView.setVisibility(View.GONE);
			contentView.startAnimation(animationOut);
			barView.startAnimation(topIn);
		} else {
			contentView.setVisibility(View.VISIBLE);
			barView.setVisibility(View.VISIBLE);
			contentView.startAnimation(animationIn);
			barView.startAnimation(topOut);
		}
	}

	/**
	 * Hides the button sheet and the dim layer together, each with its own exit animation.
	 */
	private void closeMenuLayout() {
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Opens the owner menu. The dim background fades in and the button area slides up from the
		// bottom.
		case R.id.title_textsRight1:
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);

			break;

		// Tapping the dim area outside the buttons closes the menu the same way Cancel does.
		case R.id.menuLayout:
		case R.id.cancelBtn:
			closeMenuLayout();
			break;

		case R.id.changeBtn:
			Intent intent = new Intent();
			intent.setClass(RecordDetailActivity.this,
					RecordPostActivity.class);
			// The post screen gets the current record and an update flag. Its result comes back
			// through onActivityResult result code 1.
			intent.putExtra("type", typeString);
			intent.putExtra("update", true);
			intent.putExtra("record", recordJson.toString());
			startActivityForResult(intent, 1);
			closeMenuLayout();
			break;

		case R.id.delBtn:
			new CustomDialog.Builder(this).setMessage("删除日记")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doDelete();
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();

			break;

		case R.id.record_detail_zan:

			// 如果没有登录,进行提示是否登录
			if (CbbConfig.user == null) {
				new CustomDialog.Builder(this).setMessage("日记功能需要登录")
						.setNegativeButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										RecordDetailActivity.this,
										LoginRegisterActivity.class);
								startActivityForResult(intent, 101);
							}
						}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				doPraise();
			}
			break;
		case R.id.record_detail_reply:
			Intent intent2 = new Intent();
			intent2.setClass(RecordDetailActivity.this,
					RecordReplyDetailActivity.class);
			// The reply screen needs only the record id. A like made there comes back as result
			// code 2.
			intent2.putExtra("recordId", recordJson.optLong("recordId"));
			startActivityForResult(intent2, 2);
			break;

		case R.id.record_detail_shared:
			Bundle bundle = new Bundle();
			bundle.putString("content", recordJson.optString("content"));
			bundle.putString("title", "【分享】");

			// The share image is the first image, given the bucket prefix when it lacks the CDN
			// host. A record without images shares a bundled drawable instead.
			JSONArray picArray = recordJson.optJSONArray("images");
			if (picArray.length() > 0) {
				String url = picArray.optJSONObject(0).optString("url");
				if (!url.contains("qiniucdn.com")) {
					url = CbbConstants.UpanCarBucket + url;
				}
				bundle.putString("picUrl", url);
			} else {
				bundle.putInt("picId", R.drawable.shared);
			}

			bundle.putString("type", "ShareRecord");
			bundle.putString("url", recordJson.optString("shareUrl"));
			// Request code 3 identifies the share screen. The two animations are its enter and
			// exit transitions.
			ActivityUtil.next(RecordDetailActivity.this, SharedActivity.class,
					bundle, 3, R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;

		}
	}

	/**
	 * Deletes the record on the server. Success ends the screen with result 3, and any other
	 * status stays on this screen with a message.
	 */
	private void doDelete() {
		// The progress dialog is dismissed in both the success and error callbacks.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/record/remove";
		JSONObject param = new JSONObject();

		try {
			// Assumes a signed-in user, which holds because the delete button is only reachable
			// from the owner-only edit menu.
			param.put("userId", CbbConfig.user.getUserId());
			param.put("recordId", recordJson.opt("recordId"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		System.out.println("##" + param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {

				// Only statusCode 1 counts as success. A missing code defaults to 0. Failures show
				// the server's errorDesp when it is non-blank, otherwise a generic network
				// message.
				if (response.optInt("statusCode", 0) == 1) {
					toast("删除成功");
					setResult(3);
					finish();
				} else {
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

		// The tag "delRecord" lets cancleRequest cancel this request.
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"delRecord");

	}

	/**
	 * Sends a like, guarded by the record's local "praise" flag so a second tap only shows a
	 * toast.
	 */
	private void doPraise() {

		if (recordJson.optBoolean("praise")) {
			toast("你已经点过赞了!");
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/record/updatePraiseCount";
			JSONObject param = new JSONObject();

			try {
				param.put("userId", CbbConfig.user.getUserId());
				param.put("recordId", recordJson.opt("recordId"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			System.out.println("##" + param.toString());

			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				@Override
				public void onSuccess(JSONObject response) {

					int statusCode = response.optInt("statusCode", 0);

					if (statusCode == 1) {
						toast("赞赞赞");

						((ImageView) findViewById(R.id.record_detail_zan))
								.setImageResource(R.drawable.record_detail_zans);
						try {
							// Marking the local copy stops repeat likes on this screen. Result 2
							// tells the caller the record is now liked.
							recordJson.put("praise", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						setResult(2);

					} else {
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

			// Tagged "praiseRecord" so cancleRequest can drop it.
			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
					"praiseRecord");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Dispatch is on the result code alone, whatever request started the child screen.
		switch (resultCode) {
		case 1:
			try {
				String record = data.getStringExtra("record");
				JSONObject temp = new JSONObject(record);
				// Only images, type id, content and type name are copied from the edited record.
				// Other fields, such as praise and address, keep their current values.
				this.recordJson.put("images", temp.opt("images"));
				this.recordJson.put("recordTypeId", temp.opt("recordTypeId"));
				this.recordJson.put("content", temp.opt("content"));
				this.recordJson
						.put("recordTypeName", temp.opt("recordTypeName"));

				Intent intent = new Intent();
				intent.putExtra("record", record);
				// Forwards the edited record to this screen's caller, then rebuilds the views from
				// the merged JSON.
				setResult(1, intent);
				initData();
				initActionBar();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		// A like made in a child screen is mirrored here the same way doPraise does it, and
		// reported as result 2.
		case 2:
			((ImageView) findViewById(R.id.record_detail_zan))
					.setImageResource(R.drawable.record_detail_zans);
			try {
				recordJson.put("praise", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setResult(2);
			break;

		case 4:
			// Result 4 and its data are passed straight through to the caller.
			setResult(4, data);
			break;

		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Converts the 0-based page to a 1-based counter. For example, position 2 of 3 images
		// shows "3/3".
		titleText.setText((position + 1) + "/" + imgList.size());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page-level and session analytics are paired across onResume and onPause under the same
		// page name.
		MobclickAgent.onPageStart("日记正文页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("日记正文页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("praiseRecord");
		CbbConfig.requestQueue.cancelAll("delRecord");
	}

}
