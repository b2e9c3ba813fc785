package com.pelvevia.android.upyun;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * 表单 API 的 policy 与签名
 */
public class UpYunUtils {

	/**
	 * policy: base64 编码的 {"bucket", "expiration", "save-key"}
	 *
	 * @param saveKey 保存路径, 以 "/" 开头
	 * @param expiration 过期时间, unix 秒
	 */
	public static String makePolicy(String saveKey, long expiration, String bucket)
			throws UpYunException {
		if (saveKey == null || bucket == null) {
			throw new UpYunException(-1, "save-key and bucket are required");
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("save-key", saveKey);
			obj.put("expiration", expiration);
			obj.put("bucket", bucket);
		} catch (JSONException e) {
			throw new UpYunException(-1, e.getMessage());
		}
		try {
			return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new UpYunException(-1, e.getMessage());
		}
	}

	/**
	 * 签名: md5("policy&表单密钥"), 32 位小写
	 */
	public static String signature(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
