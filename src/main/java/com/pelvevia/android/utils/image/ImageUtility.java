/*
 * Builds a sized image URL for each kind of picture the app shows and hands it to ImageLoaderUtil
 * together with an option type and three drawable ids. Most methods follow the same rule. A URL
 * containing the CDN host string gets a path-style resize suffix. A bare name without "http" is
 * prefixed with a bucket base from CbbConstants and given a "!" style suffix. Any other full URL
 * gets only the "!" suffix. Card images decide by a "qn" prefix instead, and a few methods pass
 * the URL through unchanged. imgUrl must be non-null, because every branch calls a String method
 * on it.
 */
package com.pelvevia.android.utils.image;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoView;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.ImageLoaderUtil;
import com.pelvevia.android.utils.Utility;

/**
 * 图片使用类别:在用图片统一用到此类
 */
public class ImageUtility {
	// 首页车辆图片
	public static void getHomeCarImage(String imgUrl, ImageView iv) {
		// For example, "x.jpg" becomes UpanCarBucket + "x.jpg!150.LL", while a host URL gains
		// "/0/w/150/h/150".
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += "/0/w/150/h/150";
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanCarBucket + imgUrl + "!150.LL";
		else
			imgUrl = imgUrl + "!150.LL";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, R.drawable.home_defautnotcar,
				R.drawable.home_defautnotcar, R.drawable.home_defautnotcar);
	}

	// 获取用户头像(图片大小为80*80)
	public static void getHeadImage(String imgUrl, ImageView iv) {
		// There is no else branch here, so a full URL without the host string is loaded exactly as
		// given.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.Suffix160;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanUserBucket + imgUrl + "!80x80";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.USEROPTIONTYPE, R.drawable.user_default,
				R.drawable.user_default, R.drawable.user_default);
	}

	// 获取用户记录展示图片（宽度320）
	public static void getRecordImage(String imgUrl, ImageView iv, AnimateFirstDisplayListener animateFirstDisplayListener) {
		/* 根据图片的宽高比调整图片在listview中的高度 */
		float[] widthAndHeight = Utility.getImageSize(imgUrl);
		// Scales the height to the screen width while keeping the aspect ratio, e.g. screenWidth
		// 720, image 640x480: 720/320*(320/640*480)=540. A zero image width would make the height
		// infinite.
		float height = CbbConfig.screenWidth / 320F * (320.0F / widthAndHeight[0] * widthAndHeight[1]);
		// Sizing uses imgUrl before any suffix is added below. The row height is fixed before
		// loading starts, so it does not change when the bitmap arrives.
		iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Math.round(height)));
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.SuffixWidth;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanCarBucket + imgUrl + "!width320";
		else
			imgUrl = imgUrl + "!width320";
		// The caller's listener is passed through, so each record image fades in only on its first
		// display.
		ImageLoaderUtil.getUrlImage(imgUrl, iv, animateFirstDisplayListener, ImageLoaderUtil.RECORDOPTIONTYPE, R.drawable.record_picdefaut,
				R.drawable.record_picdefaut, R.drawable.record_picdefaut);

	}

	// 获取用户记录小图（图片大小为80*80）
	public static void getRecordImageSmaill(String imgUrl, ImageView iv) {
		// Host URLs share Suffix160 with head images, while the other two cases use the "!80.LL"
		// suffix.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.Suffix160;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanCarBucket + imgUrl + "!80.LL";
		else
			imgUrl = imgUrl + "!80.LL";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.RECORDOPTIONTYPE, R.drawable.record_picdefaut, R.drawable.record_picdefaut,
				R.drawable.record_picdefaut);

	}

	// 获取用户记录大图（原始图）

	public static void getRecirdImageBig(String imgUrl, PhotoView iv) {
		// Bare names get the bucket prefix but no size suffix, so the full image goes into the
		// zoomable PhotoView. Full URLs without the host string are unchanged.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.SuffixWidth;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanCarBucket + imgUrl;
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.RECORDOPTIONTYPE, R.drawable.loading_grey, R.drawable.record_picdefaut,
				R.drawable.record_picdefaut);
	}

	// 获取帖子图原始图
	public static void getBBsImage(String imgUrl, ImageView iv) {

		// Same rule as the large record image, but bare names use the forum bucket.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.SuffixWidth;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanBbsBucket + imgUrl;

		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.RECORDOPTIONTYPE, R.drawable.loading_grey, R.drawable.ic_default, R.drawable.ic_default);
	}

	// 获取帖子图压缩
	public static void getBBsImageSmaill(String imgUrl, ImageView iv) {

		// Uses BBSOPTIONTYPE and the platform rotate icon as the first drawable. Non-host full
		// URLs get no suffix.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.Suffix160;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanBbsBucket + imgUrl;

		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.BBSOPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

	// 获取帖子图压缩
	public static void getMsgImageSmail(String imgUrl, ImageView iv) {
		// A bare name and a full URL both end with "!crop80x80", while host URLs take Suffix160.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.Suffix160;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanBbsBucket + imgUrl + "!crop80x80";
		else
			imgUrl = imgUrl + "!crop80x80";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

	// 获取帖子大图
	public static void getMsgImage(String imgUrl, ImageView iv) {
		// Host URLs take SuffixW640H300, and every other URL gets the matching 640x300 crop
		// suffix.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += CbbConstants.SuffixW640H300;
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanBbsBucket + imgUrl + "!crop640x300";

		else
			imgUrl = imgUrl + "!crop640x300";

		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

	// 获取卡券切图
	public static void getCardImageSmaill(String imgUrl, ImageView iv) {

		// Both branches prefix CardBucket, so imgUrl here is a name, never a full URL. Names
		// starting with "qn" get "?imageView2" plus Suffix160, and all others get the 80x80 crop
		// suffix.
		if (imgUrl.startsWith("qn"))
			imgUrl = CbbConstants.CardBucket + imgUrl + "?imageView2" + CbbConstants.Suffix160;
		else
			imgUrl = CbbConstants.CardBucket + imgUrl + "!crop80x80";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

	// 获取卡券原图
	public static void getCardImage(String imgUrl, ImageView iv) {

		// Names starting with "qn" get CbbConstants.Suffix. Any other name is loaded from the
		// bucket with no suffix.
		if (imgUrl.startsWith("qn"))
			imgUrl = CbbConstants.CardBucket + imgUrl + CbbConstants.Suffix;
		else
			imgUrl = CbbConstants.CardBucket + imgUrl;

		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

	// 获取车辆图片
	public static void getCarImage(String imgUrl, ImageView iv) {
		// Host URLs resize to a 640x348 path, while the other cases crop to 640x300.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += "/0/w/640/h/348";
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanCarBucket + imgUrl + "!crop640x300";

		else
			imgUrl = imgUrl + "!crop640x300";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, R.drawable.car_picdefault, R.drawable.car_picdefault,
				R.drawable.car_picdefault);
	}

	// 获取我的博博封面原图
	public static void getUserCoverImage(String imgUrl, ImageView iv) {
		// Unlike getCarImage, bare names here use the user bucket and crop to 640x348.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += "/0/w/640/h/348";
		else if (!imgUrl.contains("http"))
			imgUrl = CbbConstants.UpanUserBucket + imgUrl + "!crop640x348";
		else
			imgUrl = imgUrl + "!crop640x348";
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, R.drawable.mybobo_default, R.drawable.mybobo_default,
				R.drawable.mybobo_default);
	}

	// 首页图片
	public static void getHomeImage(String imgUrl, ImageView iv) {
		// Every URL without the host string, bare names included, gets the crop suffix and no
		// bucket prefix.
		if (imgUrl.contains("qiniucdn.com"))
			imgUrl += "/0/w/640/h/596";
		else {
			imgUrl += "!crop640x596";
		}
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, R.drawable.home_pic, R.drawable.home_pic, R.drawable.home_pic);
	}

	// 保养提醒顶部图
	public static void getBbsMainImage(String imgUrl, ImageView iv) {
		// The URL is used as given, with no rewriting.
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, R.drawable.maintcare_icon, R.drawable.maintcare_icon,
				R.drawable.maintcare_icon);
	}

	// 品牌小图（宽度60）
	public static void getBrandImageSmall(String imgUrl, ImageView iv) {
		// Only host URLs are resized. Zero drawable ids are passed for all three images.
		if (imgUrl.contains("qiniucdn.com")) {
			imgUrl += "/0/w/60";
		}
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, 0, 0, 0);

	}

	// 品牌图（宽度150）
	public static void getBrandImage(String imgUrl, ImageView iv) {
		if (imgUrl.contains("qiniucdn.com")) {
			imgUrl += "/0/w/150";
		}
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, 0, 0, 0);
	}

	// 证件
	public static void getImage(String imgUrl, ImageView iv) {
		// "?imageView2" is appended only when missing, so the path follows a single query marker.
		// For example, "<host>/k" becomes "<host>/k?imageView2/0/w/150".
		if (imgUrl.contains("qiniucdn.com")) {
			if (!imgUrl.contains("?imageView2"))
				imgUrl += "?imageView2";
			imgUrl += "/0/w/150";
		}
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, 0, 0, 0);
	}

	// 标签
	public static void getSymptomImage(String imgUrl, ImageView iv) {
		if (imgUrl.contains("qiniucdn.com")) {
			if (!imgUrl.contains("?imageView2"))
				imgUrl += "?imageView2";
			// Same handling as getImage but with the "/1/w/150/h/150" suffix. It also sets the
			// rotate and default drawables instead of zeros.
			imgUrl += "/1/w/150/h/150";
		}
		ImageLoaderUtil.getUrlImage(imgUrl, iv, ImageLoaderUtil.OTHEROPTIONTYPE, android.R.drawable.ic_menu_rotate, R.drawable.ic_default,
				R.drawable.ic_default);
	}

}
