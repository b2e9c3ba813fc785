// Stand-in for the Tencent QQ open SDK: callback of a login or API call.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
