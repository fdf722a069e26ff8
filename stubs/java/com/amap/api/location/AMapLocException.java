// Stand-in for the AMap location SDK (com.amap.api.location): the error state a fix carries.
package com.amap.api.location;

public class AMapLocException {
    private final int errorCode;

    AMapLocException(int errorCode) {
        this.errorCode = errorCode;
    }

    /** 0 means the fix is good. */
    public int getErrorCode() {
        return errorCode;
    }
}
