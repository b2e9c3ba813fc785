/*
 * Collects static helpers used across the app: date parsing and formatting, relative-time labels,
 * string clean-up, bitmap loading, rotation, rounding and saving, MD5 hashing, URL encoding and
 * request headers. Every date reader goes through the private parse, which accepts only
 * "yyyy-MM-dd HH:mm:ss" and returns null for empty, "null" or malformed text. Each public caller
 * then picks its own fallback. Formatters are created per call, so no SimpleDateFormat is shared
 * between threads.
 */
package com.pelvevia.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具方法
 */
public class Utility {

	private static final String TAG = "Utility";
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 关闭 activity (可为 null) */
	public static void closeActivity(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/** 是否有 SD 卡 */
	public static boolean isHasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 从上传文件名中取图片宽高, 文件名以 "_宽x高" 结尾, 如 "/42_t1_1.png_800x600!crop80x80".
	 * 取不到时返回 {320, 240}.
	 */
	public static float[] getImageSize(String url) {
		float[] size = new float[] { 320F, 240F };
		if (url == null) {
			return size;
		}
		// Each "_WxH" match overwrites the previous one, so the last wins: "a_100x50_800x600"
		// gives {800, 600}.
		Matcher m = Pattern.compile("_(\\d+)x(\\d+)").matcher(url);
		float w = 0, h = 0;
		while (m.find()) {
			w = Float.parseFloat(m.group(1));
			h = Float.parseFloat(m.group(2));
		}
		// A zero width or height, as in "_0x600", keeps the {320, 240} default.
		if (w > 0 && h > 0) {
			size[0] = w;
			size[1] = h;
		}
		return size;
	}

	/** 去掉特殊字符, 中文标点换成英文标点 */
	public static String stringFilter(String str) {
		if (str == null) {
			return "";
		}
		str = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");
		String regEx = "[『』]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/** 全角转半角 */
	public static String ToDBC(String input) {
		if (input == null) {
			return "";
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is the ideographic space U+3000, mapped to an ASCII space.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// 65281 to 65374 is the full-width block U+FF01 to U+FF5E. Subtracting 65248 maps each
			// to ASCII 33 to 126, so full-width 'Ａ' (65313) becomes 'A' (65).
			if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/** 请求头: 会话 cookie */
	public static Map<String, String> setCookie() {
		Map<String, String> headers = new HashMap<String, String>();
		// Without a stored cookie the map is empty, so callers can still pass it as headers.
		if (!TextUtils.isEmpty(CbbConfig.COOKIE)) {
			headers.put("Cookie", CbbConfig.COOKIE);
		}
		return headers;
	}

	/** 应用是否在前台 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String pkg = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only a process named exactly as the package counts as the app.
			if (info.processName.equals(pkg)
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getStringDate() {
		return new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).format(new Date());
	}

	/** 当前时间 yyyyMMddHHmmss, 用作文件名 */
	public static String getStringDate1() {
		return formatDateToString(new Date());
	}

	/** yyyyMMddHHmmss */
	public static String formatDateToString(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(date);
	}

	/** "yyyy-MM-dd HH:mm:ss" 转 Date, 解析失败返回当前时间 */
	public static Date stringToDate(String str) {
		Date date = parse(str);
		// Unparseable or empty text yields the current time rather than null, so callers cannot
		// tell a failure from "now".
		return date == null ? new Date() : date;
	}

	/** 记录时间显示为 yyyy-MM-dd HH:mm */
	public static String formatStringDate(String str) {
		Date date = parse(str);
		if (date == null) {
			// Unparseable text is returned as is, with null or "null" turned into "".
			return checkString(str);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** ISO 时间 (2015-04-10T12:18:44.000Z) 显示为本地 yyyy-MM-dd */
	public static String formatStringDate5(String str) {
		if (TextUtils.isEmpty(str) || "null".equals(str)) {
			return "";
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
		// The trailing 'Z' is matched as a literal, so UTC must be set by hand. The output uses
		// the device zone, so a time late in the UTC day can show as the next local date east of
		// UTC.
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = iso.parse(str);
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
		} catch (ParseException e) {
			// On failure the first ten characters, the date part of such a string, are returned.
			return str.length() >= 10 ? str.substring(0, 10) : str;
		}
	}

	/**
	 * 两个时间 (yyyy-MM-dd HH:mm:ss) 的差 a - b, 单位 "day"(按日历日), "hour", "minute", 其余为秒.
	 */
	public static long calculateDate(String a, String b, String unit) {
		Date da = parse(a);
		Date db = parse(b);
		if (da == null || db == null) {
			return 0;
		}
		if ("day".equals(unit)) {
			// Both times are first moved to local midnight. With a at 00:10 and b at 23:50 the day
			// before, "day" gives 1 while "minute" gives 20.
			return (dayStart(da) - dayStart(db)) / (24L * 3600 * 1000);
		}
		// Division truncates toward zero, so 119 minutes counts as 1 hour.
		long diff = da.getTime() - db.getTime();
		if ("hour".equals(unit)) {
			return diff / (3600L * 1000);
		} else if ("minute".equals(unit)) {
			return diff / (60L * 1000);
		}
		// Any other unit, including null, yields seconds.
		return diff / 1000;
	}

	/** 多久以前: 刚刚 / N分钟前 / N小时前 / N天前 / 日期 */
	public static String getDataCalculate(String createTime, String now) {
		Date c = parse(createTime);
		Date n = parse(now);
		if (c == null || n == null) {
			return checkString(createTime);
		}
		// Works in whole seconds: 5400 gives "1小时前", and a createTime later than now gives a
		// negative value and so "刚刚".
		long diff = (n.getTime() - c.getTime()) / 1000;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 24 * 3600) {
			return diff / 3600 + "小时前";
		} else if (diff < 30L * 24 * 3600) {
			return diff / (24 * 3600) + "天前";
		}
		// At 30 days or more, the creation date itself is shown.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c);
	}

	/** null 或 "null" 转为 "" */
	public static String checkString(String str) {
		if (str == null || "null".equals(str)) {
			return "";
		}
		return str;
	}

	public static int dp2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
		// 1.5 is 4.5, which gives 5 px.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 读取本地图片. compress 为 true 时缩到长边不超过 maxSize (0 时为 1280), 否则不超过 800 (maxSize 为 0 时).
	 */
	public static Bitmap getImage(String path, boolean compress, int maxSize) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		// An explicit maxSize wins; otherwise the limit is 1280 when compress is true and 800 when
		// it is false.
		int max = maxSize > 0 ? maxSize : (compress ? 1280 : 800);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The bounds-only decode reads the size without allocating pixels. For an unreadable file
		// the size is -1, the loop never runs and the full decode returns null.
		BitmapFactory.decodeFile(path, opts);
		int longSide = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// sample doubles only while the next halving still reaches max, so it is always a power of
		// two. A 4000 px long side with max 1280 gives sample 2 and about 2000 px.
		while (longSide / (sample * 2) >= max) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** "CarBrands" -> "carBrands" */
	public static String firstLetterToLower(String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		// Locale.US keeps the result independent of the device language.
		return str.substring(0, 1).toLowerCase(Locale.US) + str.substring(1);
	}

	public static void log(String msg) {
		if (CbbConfig.logEnable) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void log(String tag, String msg) {
		if (CbbConfig.logEnable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	/** 用 Jackson 把对象转为 json 字符串 */
	public static String CreateJson(ObjectMapper mapper, Object obj) throws IOException {
		return mapper.writeValueAsString(obj);
	}

	/** 性别显示 */
	public static String getGender(short gender) {
		if (gender == 0) {
			return "女";
		} else if (gender == 1) {
			return "男";
		}
		return "未设置";
	}

	/** 保留一位小数 */
	public static Double getDouble(double d) {
		// new BigDecimal(double) takes the exact binary value before HALF_UP rounding: 3.14159
		// gives 3.1 and 2.25 gives 2.3.
		return new BigDecimal(d).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** 加载网络图片 */
	public static void getUrlImage(Context context, String url, ImageView iv) {
		ImageLoaderUtil.getUrlImage(url, iv, ImageLoaderUtil.OTHEROPTIONTYPE, 0, 0, 0);
	}

	/** 对地址中的特殊字符编码 (保留 URL 结构字符) */
	public static String mEncodeUrl(String url) {
		if (url == null) {
			return null;
		}
		// The listed characters are kept, so URL structure and existing %XX escapes survive, while
		// spaces and non-ASCII text are percent-encoded.
		return Uri.encode(url, ":/?&=!%#@+,;");
	}

	/** 旋转图片 */
	public static Bitmap mRotaingImageView(int degree, Bitmap bitmap) {
		return rotateBitmapByDegree(bitmap, degree);
	}

	public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
		// For null or 0 degrees the input itself is returned, not a copy.
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new filtered bitmap; 90 or 270 degrees swap width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 读取照片 exif 旋转角度 */
	public static int readPicDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored and transposed orientations fall to 0, so only pure rotations are reported.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** 保存图片为 png */
	public static void saveBmp(Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality 100 has no effect. Write errors are only printed, so
			// the caller gets no failure signal.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 圆角图片 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 lets the area outside the rounded rectangle stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// SRC_IN keeps bitmap pixels only where the black rounded rectangle was drawn, cutting the
		// corners to the given radius.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** md5, 32 位小写 */
	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, so the 16 digest
				// bytes give 32 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, a null input included, surfaces as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private static Date parse(String str) {
		if (TextUtils.isEmpty(str) || "null".equals(str)) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing, and text after a valid date is ignored.
			return new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	private static long dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
