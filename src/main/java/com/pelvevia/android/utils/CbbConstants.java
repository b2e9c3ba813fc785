package com.pelvevia.android.utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

/**
 * 常量
 */
public class CbbConstants {

	/** CbbConfig.activities 的键 */
	public static final String key_home = "home";
	public static final String key_personalcenter = "personalcenter";

	/** QQ 互联 appId */
	public static final String TENCENT_APPID = "YOUR_TENCENT_APP_ID";

	/** Volley 请求超时与重试 */
	public static RetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 1,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

	/** 社区板块标签 (最后一项只对有车的登录用户显示); 列表请求以此名取帖 */
	public static final String[] BBSTYPENAME = { "最新", "精华", "待回复", "同车型" };
	public static final String[] BBSTYPENAMENOTICE = { "最新", "精华", "待回复", "同车型" };
	/** 日记页签 */
	public static final String[] RECORDTYPENAME = { "热门", "关注" };

	/** 上传空间 (bucket) */
	public static final String UPYUN_BBS_BUCKET = "pelvevia-bbs";
	public static final String UPYUN_USER_BUCKET = "pelvevia-user";
	public static final String UPYUN_CAR_BUCKET = "pelvevia-car";
	public static final String UPYUN_CARD_BUCKET = "pelvevia-card";

	/** 表单 API 密钥 */
	public static final String UpYun_BBSBucket_secret = "YOUR_BBS_BUCKET_SECRET";
	public static final String UpYun_UserBucket_secret = "YOUR_USER_BUCKET_SECRET";
	public static final String UpYun_CarBucket_secret = "YOUR_CAR_BUCKET_SECRET";
	public static final String UpYun_CardBucket_secret = "YOUR_CARD_BUCKET_SECRET";

	/** 上传目录 (不带斜杠) */
	public static final String UPYUN_DIR_HEAD = "head";
	public static final String UPYUN_DIR_COVER = "cover";
	public static final String UPYUN_DIR_FEEDBACK = "feedback";

	/**
	 * 图片访问地址前缀 (不以 "/" 结尾, 存储路径以 "/" 开头). 由 CbbConfig.UPLOAD_URL 得出,
	 * 在本类第一次使用时计算.
	 */
	public static String UpanBbsBucket = bucketUrl(UPYUN_BBS_BUCKET);
	public static String UpanUserBucket = bucketUrl(UPYUN_USER_BUCKET);
	public static String UpanCarBucket = bucketUrl(UPYUN_CAR_BUCKET);
	public static String CardBucket = bucketUrl(UPYUN_CARD_BUCKET);
	public static String BbsBucket = UpanBbsBucket;
	public static String UserBucket = UpanUserBucket;
	public static String CarBucket = UpanCarBucket;

	/** 七牛 imageView2 参数 */
	public static final String Suffix160 = "/1/w/160/h/160";
	public static final String SuffixWidth = "/2/w/640";
	public static final String SuffixW640H300 = "/1/w/640/h/300";
	public static final String Suffix = "/2/w/640";

	/** 广播 action */
	public static final String handleOnClickNotification = "com.pelvevia.android.action.handleOnClickNotification";
	public static final String updateChatMsgStr = "com.pelvevia.android.action.updateChatMsg";

	/** 空间的访问地址: 上传地址 + "/" + 空间名 */
	public static String bucketUrl(String bucket) {
		return CbbConfig.UPLOAD_URL + "/" + bucket;
	}
}
