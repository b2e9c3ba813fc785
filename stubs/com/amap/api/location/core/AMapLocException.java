// Stand-in for the AMap location SDK: the error state of a fix (code 0 = success).
package com.amap.api.location.core;

public class AMapLocException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_SUCCESS = 0;

    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
