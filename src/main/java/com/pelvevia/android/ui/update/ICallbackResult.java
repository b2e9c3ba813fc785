/*
 * Declares a callback that hands one untyped result object to its listener.
 */
package com.pelvevia.android.ui.update;

/**
 * @description 自动更新回调接口
 */
public interface ICallbackResult {
	public void OnBackResult(Object result);
}
