/*
 * Shows a maintenance record's photos full-screen in a swipeable pager, with the record's day,
 * month name and content, plus a menu to add photos, delete the current photo, or share the record
 * to one of two forum types. onCreate parses the "data" extra into the record and its share state
 * before any view is built, and initView creates one page view per record image. Added photos go
 * from onActivityResult through doUploadTask, which recompresses and uploads each one; the upload
 * callbacks count down to a single addImages request. Deleting posts the remaining list. The views
 * list and the record's image list must keep the same length and order, because the adapter
 * indexes both by position.
 */
package com.pelvevia.android.ui.maintenance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.pelvevia.android.R;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoView;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoViewAttacher;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.entity.MainTenance;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.upyun.UploadTask;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.model.images.ImageCacheManager;
import com.pelvevia.android.utils.view.MutipleTouchViewPager;
import com.easemob.cloud.HttpFileManager;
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

/**
 * 维护详情大图展示页面
 */
public class MaintenanceDetailPhotoActivity extends BaseActivity implements View.OnClickListener {
	
	HttpFileManager httpFileMgr;
	private View mainActionBarView;
	

	/**
	 * Forum type ids in the order of the "bbsTypeVos" array. Index 0 is used by sharedToLife and
	 * index 1 by sharedToHelp.
	 */
	private List<Integer> typeIds;
	/**
	 * Keyed by type id; true when the record is already shared to that type. Starts from each
	 * entry's "share" flag and is set true after a successful share.
	 */
	private Map<Integer, Boolean> typeShared;
	private MainTenance mainTenance;
	/**
	 * The batch that postsMessage sends: the uploaded images for an add, or the record's list
	 * minus the current page for a delete.
	 */
	private List<Images> images;
	private LayoutInflater mInflater;
	private MutipleTouchViewPager pager;
	Myadapter myadapter;
	/**
	 * One inflated page per record image, in the same order as mainTenance.getImages(). The
	 * adapter holds this same list, so changes appear after notifyDataSetChanged.
	 */
	ArrayList<View> views;
	/**
	 * Indexed by Calendar.MONTH, which is 0-based, so January gives index 0 and "一月".
	 */
	String[] months = { "一月", "二月", "三月",
            "四月", "五月", "六月", "七月", "八月", "九月",
            "十月", "十一月", "十二月" };
	
	private RelativeLayout menuLayout = null;
	private LinearLayout btnArea = null;
	private Animation animIn = null;
	private Animation animOut = null;
	private Animation slideIn = null;
	private Animation slideOut = null;
	/**
	 * Set in initView to the external storage root when a card is present, otherwise to the app
	 * cache dir. Appending dirName gives the folder for recompressed uploads.
	 */
	private String Save_Path = ""; // 文件保存的路径(最前缀)
	private String dirName = "/pelvevia/UserCard/";
	
	private UploadTask ut = null;
	private Bitmap curImage = null;
	/**
	 * Uploads still outstanding in the current batch. Each success or error callback decrements
	 * it.
	 */
	private int uploads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainten_detail);
		String dataStr = getIntent().getStringExtra("data");
		sPrint(dataStr);
		if(!TextUtils.isEmpty(dataStr)){
			try {
				JSONObject data = new JSONObject(dataStr);
				mainTenance = _mapper.readValue(data.optJSONObject("baoYangRecord").toString(), MainTenance.class);
				typeIds = new ArrayList<Integer>();
				typeShared = new HashMap<Integer, Boolean>();
				JSONArray typeArray = data.optJSONArray("bbsTypeVos");
				for (int i = 0; i < typeArray.length(); i++) {
					// Each entry is re-parsed from its string form. A missing "share" key reads as
					// false.
					JSONObject object = new JSONObject(typeArray.optString(i));
					int typeId = object.optJSONObject("bbsType").optInt("bbsTypeId");
					typeIds.add(typeId);
					typeShared.put(typeId, object.optBoolean("share"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// If the extra is empty, or parsing throws an IOException or JSONException, mainTenance
		// stays null and the activity closes. This must happen before initView, which dereferences
		// the record.
		if(mainTenance == null){
			finish();
			return;
		}
		initView();
		initActionBar();
	}

	private void initView() {
		images = new ArrayList<Images>();
		
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			sPrint("has card Save_Path:" + Save_Path);
		} else {
			Save_Path = getCacheDir().getAbsolutePath();
			sPrint("no card Save_Path:" + Save_Path);
		}

		// mkdirs also creates missing parent folders. Its result is only logged.
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			boolean created = root.mkdirs();
			sPrint("dir make:" + created);
		}
		
		pager = (MutipleTouchViewPager) findViewById(R.id.pager);
		pager.setBackgroundColor(0xff000000);
		views = new ArrayList<View>();
		mInflater = LayoutInflater.from(getApplicationContext());
		// The pages start empty; instantiateItem loads each image when the pager creates that
		// page.
		if(mainTenance != null && mainTenance.getImages() != null){
			for(Images image : mainTenance.getImages()){
				views.add(mInflater.inflate(R.layout.detail_photoitem, null));
			}
		}
		myadapter = new Myadapter(getApplicationContext(), views);
		pager.setAdapter(myadapter);
		
		// The day is padded to two digits by the "00" format, e.g. 5 becomes "05".
		Date date = Utility.stringToDate(mainTenance.getCreateTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		DecimalFormat df = new DecimalFormat("00");
		((TextView)findViewById(R.id.detail_day)).setText(df.format(calendar.get(Calendar.DAY_OF_MONTH)));
		((TextView)findViewById(R.id.detail_month)).setText(months[calendar.get(Calendar.MONTH)]);
		Spannable span = SmileUtils.getSmiledText(getApplicationContext(), mainTenance.getContent().toString());
		((TextView)findViewById(R.id.detail_content)).setText(span);
		
		findViewById(R.id.detail_bottom).setBackgroundColor(0xff000000);
		
		animIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		animOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		slideIn = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		slideOut = AnimationUtils
				.loadAnimation(this, R.anim.abc_slide_out_bottom);
		
		menuLayout = (RelativeLayout) findViewById(R.id.detail_menuLayout);
		// An alpha of 50 out of 255 dims only the overlay's backdrop, not its buttons.
		menuLayout.getBackground().setAlpha(50);
		menuLayout.setOnClickListener(this);

		findViewById(R.id.detail_cancelBtn).setOnClickListener(this);
		findViewById(R.id.addPhotoBtn).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.sharedToLife).setOnClickListener(this);
		findViewById(R.id.sharedToHelp).setOnClickListener(this);
		
		btnArea = (LinearLayout) findViewById(R.id.detail_btnArea);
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
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		
		//右上角菜单按钮
		mainActionBarView.findViewById(R.id.title_menu).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setOnClickListener(this);
		((TextView)mainActionBarView.findViewById(R.id.title_textsRight)).setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("记录详情");
	}
	
	/**
	 * URLs containing "http" are used as given; any other value is treated as a path appended to
	 * CbbConstants.BbsBucket. The view shows loading_grey while loading and ic_default on failure.
	 */
	private void getUrlImage(String url, PhotoView iv) {
		String fullUrl ="";
		if (url.contains("http")) {
			fullUrl = url;
		}else {
			fullUrl = CbbConstants.BbsBucket + url;
		}	
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv,
				R.drawable.loading_grey, R.drawable.ic_default);
		ImageCacheManager.getInstance().getImageLoader()
				.get(fullUrl, listener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("记录详情页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("记录详情页面");
		MobclickAgent.onPause(this);
	}
	
	private void closeMenuLayout() {
		btnArea.setVisibility(View.GONE);
		btnArea.startAnimation(slideOut);
		menuLayout.setVisibility(View.GONE);
		menuLayout.startAnimation(animOut);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code alone picks the branch; the request code is not checked. 2001 carries
		// one photo path: it is scaled, rotated by its stored degree, and written back over the
		// source at quality 100 before uploading. 2002 carries an array of paths that are uploaded
		// as they are.
		if (resultCode == 2001) {
			// 接收，显示，上传
			String SOURCE_FILE = data.getStringExtra("SOURCE_FILE");
			curImage = Utility.getImage(SOURCE_FILE, true, 0);
			// 生成缩放，旋转图片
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
			curImage.compress(Bitmap.CompressFormat.JPEG,100 , out);
			List<String> images = new ArrayList<String>();
			images.add(SOURCE_FILE);
			doUploadTask(images);
		}
		if (resultCode == 2002) {
			// 接收，上传
			List<String> images = Arrays.asList(data
					.getStringArrayExtra("image"));
			doUploadTask(images);
		}

	}
	
	/**
	 * 执行真正的图片上传工作
	 */
	private void doUploadTask(List<String> images){
		mDialog.show();
		// A fresh list per batch: after a delete, images holds the remaining images.
		this.images = new ArrayList<Images>();
		uploads = images.size();
		if (uploads == 0) {

		}
		List<String> imas = new ArrayList<String>();
		for (String item : images) {
			Utility.getStringDate1();
			// The substring keeps the leading slash, e.g. "/sdcard/DCIM/a.jpg" gives "/a.jpg".
			// File(parent, child) still resolves it inside the save folder.
			String curImgName = item.substring(item.lastIndexOf("/"));
			File mTempFile = new File(Save_Path + dirName, curImgName);
			curImage = Utility.getImage(item, true, 0);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mTempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A file that cannot be opened counts as a failed upload, so the countdown in the
				// listener can still reach 0.
				uploadSucListener.handleOnUploadError();
				continue;
			}
			curImage.compress(Bitmap.CompressFormat.JPEG,90 , out);
			item = mTempFile.getAbsolutePath();
			imas.add(item);
		}
		// Starts every task only after all files are written. Each task reports to the shared
		// listener; ut keeps only the last one started. Example: two paths give uploads = 2; one
		// success and one error bring it to 0 with one image, so postsMessage(1) sends that one
		// URL.
		for (String item : imas) {
			String file = item;
			ut = new UploadTask(uploadSucListener);
			String curTime = Utility.getStringDate1();
			ut.setCurTime(curTime);
			ut.setSourceFile(file);
			ut.execute();
		}
	}
	
	private UploadTask.UploadBack uploadSucListener = new UploadTask.UploadBack() {
		
		@Override
		public void handleOnUploadSuccess(String imgUrl) {
			// The error callback also decrements uploads, so the count reaches 0 once every
			// upload has finished either way.
			uploads--;
			Images img = new Images();
			img.setUrl(imgUrl);
			images.add(img);
			if(uploads == 0){
				postsMessage(1);
			}
		}

		@Override
		public void handleOnUploadError() {
			uploads--;
			toast("图片添加失败");
			if(uploads == 0){
				if(images.isEmpty()){
					mDialog.dismiss();
				}else {
					postsMessage(1);
				}
			}
		}
	};
	
	
	
	/**
	 * 提交记录的图片，flag 为 1 时添加图片，为 2 时删除图片
	 * 
	 * @param flag
	 */
	private void postsMessage(final int flag) {
		// A flag of 1 posts to addImages; any other value posts to remove. Both send the user id,
		// the record id and the current images as {"url": ...} objects; for a remove this is the
		// list of images that remain.
		mDialog.show();
		String reqUrl ="";
		if(flag == 1){
			reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/addImages";
		}else {
			reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/remove";
		}
		JSONObject param = new JSONObject();
		JSONArray imagesArray = new JSONArray();
		JSONObject url;
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("userCarBaoYangRecordId", mainTenance.getUserCarBaoYangRecordId());
			for(Images ima : images){
				url = new JSONObject();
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
				// A missing statusCode defaults to 0 and takes the error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					// Result code 2004 tells the calling screen that the record changed.
					setResult(2004);
					if (flag == 1) {
						// Appends a page and a record image for each uploaded image, in the same
						// order, keeping views and the record list aligned.
						for(Images ima : images){
							views.add(mInflater.inflate(R.layout.detail_photoitem, null));
							mainTenance.getImages().add(ima);
						}
						toast("添加成功");
					}
					if (flag == 2) {
						// Removes the page and the record's image at the same position that was
						// removed from the copied list in onClick. The pager must not have moved
						// between the click and this response.
						mainTenance.getImages().remove(pager.getCurrentItem());
						views.remove(pager.getCurrentItem());
						toast("删除成功");
					}
					// Closes the screen once the last photo has been removed.
					if(views.size() == 0){
						finish();
					}
					// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild
					// every page at its new position.
					myadapter.notifyDataSetChanged();
				} else {
					// Shows the server's errorDesp when it is non-blank, otherwise a generic
					// network-error toast.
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
			public void onError() {
				mDialog.dismiss();
			}
		};
		// The tag "addImages" is used for both adding and removing, so cancleRequest cancels
		// either kind.
		HttpUtil.newJsonRequest(getApplicationContext(), Request.Method.POST, reqUrl, param, onBack, "addImages");
	}
	
	/**
	 * 分享图片
	 * @param flag
	 */
	private void sharedMessage(final int flag) {
		mDialog.show();
		String reqUrl ="";
		reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/share";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("userCarBaoYangRecordId", mainTenance.getUserCarBaoYangRecordId());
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
					// Marks the type as shared, so a second tap shows the already-shared toast
					// without sending a request.
					typeShared.put(typeIds.get(flag), true);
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
			public void onError() {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(getApplicationContext(), Request.Method.POST, reqUrl, param, onBack, "sharedImages");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_menuLayout:
		case R.id.detail_cancelBtn:
			closeMenuLayout();
			break;
		case R.id.addPhotoBtn:
			Intent intent = new Intent();
			// Passes the limit of 3 and the current image count to the chooser, which answers with
			// result code 2001 or 2002.
			intent.putExtra("max", 3);
			intent.putExtra("now", mainTenance.getImages().size());
			intent.setClass(this, ChoseAcvivity.class);
			startActivityForResult(intent, 1001);
			closeMenuLayout();
			break;
		case R.id.sharedToLife:
			// The Boolean from the map is unboxed; every id in typeIds was put into typeShared in
			// onCreate.
			if(typeShared.get(typeIds.get(0))){
				toast("你已经分享过了");
			}else {
				sharedMessage(0);
			}
			break;
		case R.id.sharedToHelp:
			if(typeShared.get(typeIds.get(1))){
				toast("你已经分享过了");
			}else {
				sharedMessage(1);
			}
			break;
		case R.id.delete:
			// images is repointed to a copy of the record's list. mainTenance changes only after
			// the server confirms the removal.
			images = new ArrayList<Images>(mainTenance.getImages());
			// remove(int) drops the entry at the current page's position, not a matching object.
			images.remove(pager.getCurrentItem());
			postsMessage(2);
			closeMenuLayout();
			break;
		case R.id.title_menu:
			// Shows the overlay with a fade and the button area with a slide from the bottom.
			// closeMenuLayout reverses both.
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(animIn);
			btnArea.setVisibility(View.VISIBLE);
			btnArea.startAnimation(slideIn);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void cancleRequest() {
		// Cancels pending record-image and share requests by their tags.
		CbbConfig.requestQueue.cancelAll("addImages");
		CbbConfig.requestQueue.cancelAll("sharedImages");
	}
	
	/**
	 * Serves pages from the activity's views list. context and mInflater are only stored.
	 */
	class Myadapter extends PagerAdapter{
		private ArrayList<View> views;
		private Context context;
		private LayoutInflater mInflater;
		public Myadapter(Context c,ArrayList<View> views) {
			this.views = views;
			context = c;
			mInflater = LayoutInflater.from(context); 
		}
		@Override
		public int getCount() {
			return (views != null ? views.size(): 0);
		}
		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone forces a full rebuild on notifyDataSetChanged, so pages
			// after a deleted position reload the correct image.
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
			// Adds the page, makes a tap on the photo close the screen, and loads the record image
			// at the same position; this depends on views and the record list being aligned.
			view.addView(views.get(position));
			PhotoView iv = (PhotoView) views.get(position).findViewById(R.id.image);
			iv.getmAttacher().setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					finish();
				}
			});
			getUrlImage(mainTenance.getImages().get(position).getUrl(), iv);
			return views.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(ViewGroup view, int position, Object object)  {
			// Only detaches the view from the pager; it stays in views and can be added again when
			// the page returns.
			view.removeView(((View)object));
		}
	}

	
}
