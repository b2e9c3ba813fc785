/*
 * Turns the IUiListener callbacks into three protected hooks that do nothing by default, so a
 * subclass overrides only the ones it needs.
 */
package com.pelvevia.android.tencent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUiListener implements IUiListener {

    @Override
	public void onCancel() {
		handleOnCancel();
	}
	@Override
	public void onComplete(Object response) {
        JSONObject rtn = null;

        String resp = response.toString();

        // If the response text is not valid JSON, the stack trace is printed and doComplete still
        // runs, with null.
        try {
			rtn = new JSONObject(resp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        doComplete(rtn);
	}

	@Override
	public void onError(UiError e) {
		handleonError(e);
	}

	protected void handleonError(UiError e) {
	}

	protected void handleOnCancel() {
	}

	protected void doComplete(JSONObject values) {
	}

}
