// Stand-in for the Tencent QQ open SDK: the error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;
    public String errorDetail;

    /**
     * errorCode is dropped here; the QQ SDK keeps it as a public field.
     */
    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
