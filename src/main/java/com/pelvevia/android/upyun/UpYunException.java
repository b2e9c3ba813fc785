package com.pelvevia.android.upyun;

/**
 * 上传失败
 */
public class UpYunException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int code;

	public UpYunException(int code, String message) {
		super(message);
		this.code = code;
	}
}
