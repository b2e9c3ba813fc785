/*
 * Full-screen image gallery opened from a thumbnail. The intent supplies the image URLs, a start
 * index, the thumbnail's on-screen rectangle and its size. initView builds one inflated page per
 * URL and sizes the pager to the screen width with the thumbnail's aspect ratio. The first window
 * focus zooms the pager out of the thumbnail rectangle and then lets it fill its parent. Each page
 * loads its image with a progress bar, and a long press offers to save the bitmap. A tap or the
 * back key plays the reverse zoom and finishes the activity.
 */
package com.pelvevia.android.ui.bbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoView;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoViewAttacher;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.ImageLoaderUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MutipleTouchViewPager;
import com.easemob.cloud.HttpFileManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 查看大图界面
 */
public class PhotoViewPagerActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	private MutipleTouchViewPager pager;
	ArrayList<View> views; // 页卡内容
	private View mainActionBarView;
	/**
	 * Zero-based page shown in the counter as index + 1; if the intent has no "index" extra it
	 * starts at 1, the second image.
	 */
	private int index = 1;
	private TextView numView;
	private ArrayList<String> imgList;
	private ArrayList<String> imgSmallList;
	private HashMap<Integer, int[]> imgeSzes;
	private int imageW;
	private int imageH;
	HttpFileManager httpFileMgr;
	Myadapter myadapter;
	private int bHeight;
	private int bWidth;
	/**
	 * Thumbnail rectangle from the intent: [0] is its top and [1] its left, both compared against
	 * the pager's top and left, and [2] is its width, which sets the zoom factor.
	 */
	private int[] location;
	/**
	 * Root for saved pictures, chosen in initView: external storage when an sdcard is present,
	 * otherwise the app cache directory.
	 */
	private String Save_Path = "";
	private String dirName = "/pelvevia/pic/";
	/**
	 * Cleared once the enter animation starts, so later focus changes do not replay it.
	 */
	private boolean firstAnimation = true;
	private boolean endAnimation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photopager);
		imgList = getIntent().getStringArrayListExtra("data");
		imgSmallList = getIntent().getStringArrayListExtra("dataSmall");
		index = getIntent().getIntExtra("index", 1);
		location = getIntent().getIntArrayExtra("location");
		// bWidth must be nonzero, because initView divides by it with integer division, which
		// throws on zero.
		bWidth = getIntent().getIntExtra("bWidth", 0);
		bHeight = getIntent().getIntExtra("bHeight", 0);
		imgeSzes = new HashMap<Integer, int[]>();
		initView();
	}

	private void initView() {
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			Save_Path = getCacheDir().getAbsolutePath();
		}
		// Created up front so that showSaveDialog can create files inside it without making
		// parents.
		File root = new File(Save_Path + dirName);
		if (!root.exists()) {
			root.mkdirs();
		}
		numView = (TextView) findViewById(R.id.photopager_num);
		pager = (MutipleTouchViewPager) findViewById(R.id.photopager_pager);
		AlphaAnimation anim = new AlphaAnimation(0, 1);

		TextView contetView = ((TextView) findViewById(R.id.photo_view));
		anim.setDuration(1000);
		contetView.setAnimation(anim);
		anim.startNow();
		// Hidden until the enter animation's onAnimationStart shows it, so the image never flashes
		// at full size before the zoom.
		pager.setVisibility(View.INVISIBLE);
		views = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater
				.from(getApplicationContext());
		// Only the count matters here; the URL for each page is read later in instantiateItem by
		// position.
		if (imgList != null && imgList.size() != 0) {
			for (String s : imgList) {
				views.add(mInflater.inflate(R.layout.detail_photoitem, null));
			}
		}
		myadapter = new Myadapter(
				getApplicationContext(), views);
		pager.setAdapter(myadapter);
		pager.setCurrentItem(index);
		// imgList must be non-null here, since size() is called even when the loop above was
		// skipped.
		numView.setText((index + 1) + "/" + imgList.size());
		pager.setOnPageChangeListener(this);
		// Integer division runs before the multiply: with screenWidth 1080, bWidth 200 and bHeight
		// 150, the result is 1080 / 200 = 5, then 5 * 150 = 750.
		int h = CbbConfig.screenWidth / bWidth * bHeight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				CbbConfig.screenWidth, h);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		pager.setLayoutParams(params);
	}

	/**
	 * Serves the pre-inflated page views from the list. instantiateItem attaches a view and
	 * destroyItem detaches it, so the same view can be attached again later, and each attach
	 * reloads its image.
	 */
	class Myadapter extends PagerAdapter {

		private ArrayList<View> views;
		private Context context;
		private LayoutInflater mInflater;

		public Myadapter(Context c, ArrayList<View> views) {
			this.views = views;
			this.context = c;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed and rebuild it on
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		public ArrayList<View> getViews() {
			return views;
		}

		public void setViews(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// This works only because destroyItem removed the view earlier; adding a view that
			// still has a parent would throw.
			view.addView(views.get(position));
			final PhotoView iv = (PhotoView) views.get(position).findViewById(
					R.id.image);
			iv.setDrawingCacheEnabled(true);
			// A single tap on the photo closes the viewer through the shrink-back animation.
			iv.getmAttacher().setOnViewTapListener(
					new PhotoViewAttacher.OnViewTapListener() {

						@Override
						public void onViewTap(View view, float x, float y) {
							runEndAnimation();
						}
					});
			final ProgressBar pb = (ProgressBar) views.get(position)
					.findViewById(R.id.pb_load_local);
			getUrlImage(imgList.get(position), iv, pb);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView((View) object);
		}

	}

	/**
	 * Fades out the text view and shrinks the pager back onto the thumbnail over 300 ms, then
	 * finishes. The scale uses the width ratio on both axes: a 270 px thumbnail over a 1080 px
	 * pager gives 0.25. The default pivot is the top-left corner, so the translation moves that
	 * corner to (location[1], location[0]).
	 */
	protected void runEndAnimation() {
		AlphaAnimation anim = new AlphaAnimation(1, 0);

		TextView contetView = ((TextView) findViewById(R.id.photo_view));
		anim.setDuration(1000);
		contetView.setAnimation(anim);
		anim.startNow();
		float scalx = (float) location[2] / pager.getWidth();
		float f = (float) location[3] / pager.getHeight();
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, scalx, 1,
				scalx);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
				location[1] - pager.getLeft(), Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, location[0] - pager.getTop());
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(300);
		// Fill-after keeps the shrunk frame on screen until finish takes effect, so the full image
		// does not snap back for one frame.
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				pager.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
				// Passing zero resources suppresses the window exit transition, which leaves the
				// zoom as the only visual exit.
				overridePendingTransition(0, 0);
			}
		});
		pager.clearAnimation();
		pager.requestFocus();
		pager.setAnimation(animationSet);
		animationSet.start();
	}

	/**
	 * Window focus arrives after layout, so the pager's width, left and top are real values here
	 * and the scale and offsets come out correct. The enter animation runs from the thumbnail
	 * scale and offset to scale 1 at the pager's own position.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstAnimation) {
			float scalx = (float) location[2] / pager.getWidth();
			float f = (float) location[3] / pager.getHeight();
			ScaleAnimation scaleAnimation = new ScaleAnimation(scalx, 1, scalx,
					1);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.ABSOLUTE, location[1] - pager.getLeft(),
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
					location[0] - pager.getTop(), Animation.RELATIVE_TO_SELF,
					0.0f);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setDuration(300);
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					pager.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the zoom ends, the pager grows from the screen-width by scaled-height
					// box to fill its parent, giving the photo views the whole screen.
					pager.clearAnimation();
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					pager.setLayoutParams(params);
				}
			});
			// the enter animation runs only on the first focus gain
			firstAnimation = false;
			pager.setAnimation(animationSet);
			animationSet.startNow();
		}

	}

	/**
	 * Shows a one-item dialog; choosing position 0 writes the bitmap as a PNG named from
	 * Utility.getStringDate1() under Save_Path + dirName and toasts the full path.
	 */
	private void showSaveDialog(final Bitmap bitmap) {
		ArrayList<Map<String, String>> dialogList = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "保存到手机");
		dialogList.add(map);
		CustomDialog
				.Builder builder = new CustomDialog.Builder(PhotoViewPagerActivity.this)
				.setList(dialogList).setItemClickListener(
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								switch (position) {
								case 0:
									String curImgName = Utility.getStringDate1()
											+ ".png";
									File mTempFile = new File(Save_Path
											+ dirName, curImgName);
									if (!mTempFile.exists()) {
										try {
											// An IOException here is only printed, and saveBmp
											// below still runs on the same file.
											mTempFile.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									Utility.saveBmp(bitmap, mTempFile);
									toast("成功保存到:"
											+ mTempFile.getAbsolutePath());
									break;
								default:
									break;
								}
							}
						});

		builder.create().show();
	}

	/**
	 * Binds one page: a long press saves the cached bitmap, and the loader listener shows the
	 * progress bar from start until the load fails, completes or is cancelled.
	 */
	private void getUrlImage(final String url, final PhotoView iv,
			final ProgressBar pb) {
		iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A null bitmap means the image is not yet available from the loader, so the user
				// gets a failure toast instead of a dialog.
				Bitmap bitmap = ImageLoaderUtil.getImageBitMap(url);
				if (bitmap == null) {
					toast("保存失败");
				} else {
					showSaveDialog(bitmap);
				}
				// Returning false leaves the long press unconsumed, so other handlers still
				// receive it.
				return false;
			}
		});
		ImageLoaderUtil.getUrlImage(url, iv, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				pb.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				pb.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				pb.setVisibility(View.GONE);
			}
		}, ImageLoaderUtil.BBSOPTIONTYPE, R.drawable.loading_grey,
				R.drawable.ic_default, R.drawable.ic_default);
	}

	/**
	 * Back runs the shrink animation instead of closing at once; returning true stops the default
	 * finish, and onAnimationEnd finishes the activity later.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			runEndAnimation();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void cancleRequest() {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Keeps index and the counter text in step with the page swiped to.
	 */
	@Override
	public void onPageSelected(int position) {
		index = position;
		numView.setText((index + 1) + "/" + imgList.size());
	}
}
