/*
 * Maps emoticon keys to drawable ids and builds a Spannable in which each known key is covered by
 * an ImageSpan. getSmiledText first rewrites every essence marker into two characters. It then
 * scans the rewritten text for bracket pairs and looks each pair up in the table.
 */
package com.pelvevia.android.ease.chatui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.pelvevia.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情: 文本中的 "[key]" 换成表情图片
 */
public class SmileUtils {

	/** 精华标记, 换成两个字符 (调用方在其上放精华图标) */
	public static final String ESSENCE = "[(jin)]";
	private static final String ESSENCE_TEXT = "精华";

	/**
	 * Insertion-ordered, so iteration follows the order the keys are put in below.
	 */
	private static final Map<String, Integer> emoticons = new LinkedHashMap<String, Integer>();

	static {
		emoticons.put("[):]", R.drawable.ee_1);
		emoticons.put("[:D]", R.drawable.ee_2);
		emoticons.put("[;)]", R.drawable.ee_3);
		emoticons.put("[:-o]", R.drawable.ee_4);
		emoticons.put("[:p]", R.drawable.ee_5);
		emoticons.put("[(H)]", R.drawable.ee_6);
		emoticons.put("[:@]", R.drawable.ee_7);
		emoticons.put("[:s]", R.drawable.ee_8);
		emoticons.put("[:$]", R.drawable.ee_9);
		emoticons.put("[:(]", R.drawable.ee_10);
		emoticons.put("[:'(]", R.drawable.ee_11);
		emoticons.put("[:|]", R.drawable.ee_12);
		emoticons.put("[(a)]", R.drawable.ee_13);
		emoticons.put("[8o|]", R.drawable.ee_14);
		emoticons.put("[8-|]", R.drawable.ee_15);
		emoticons.put("[+o(]", R.drawable.ee_16);
	}

	/** 是否为表情 key, 如 "[:D]" */
	public static boolean containsKey(String key) {
		return emoticons.containsKey(key);
	}

	/** 表情 key 对应的图片资源 id, 不是表情时为 0 */
	public static int getSmiledRecorse(String key) {
		Integer id = emoticons.get(key);
		// Unknown keys return 0 instead of unboxing a null.
		return id == null ? 0 : id;
	}

	/**
	 * 文本中的表情 key 换成图片; 开头的精华标记换成 "精华" 两个字
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
		// Each replacement shortens the text, so the next search starts right after the two
		// inserted characters. Every marker is replaced, wherever it appears.
		int e = sb.toString().indexOf(ESSENCE);
		while (e >= 0) {
			sb.replace(e, e + ESSENCE.length(), ESSENCE_TEXT);
			e = sb.toString().indexOf(ESSENCE, e + ESSENCE_TEXT.length());
		}
		// Spans use positions in this string, taken after the marker rewrite so they match sb.
		String str = sb.toString();
		int start = str.indexOf('[');
		while (start >= 0) {
			int end = str.indexOf(']', start);
			if (end < 0) {
				break;
			}
			String key = str.substring(start, end + 1);
			Integer id = emoticons.get(key);
			// A matched key jumps past its closing bracket, and an unknown one moves on by one
			// character. For example, in "[x[:D]" the first try "[x[:D]" fails, the search
			// restarts at index 2, and "[:D]" is found.
			if (id != null) {
				sb.setSpan(new ImageSpan(context, id), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = str.indexOf('[', end + 1);
			} else {
				start = str.indexOf('[', start + 1);
			}
		}
		return sb;
	}
}
