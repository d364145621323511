// Stand-in for com.androidnetworking.error.ANError of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): the error a failed request reports.
// Only the members the app uses: errorDetail tells a connection error ("connectionError") from an HTTP error answer
// ("responseFromServerError", with its errorCode and errorBody).
package com.androidnetworking.error;

public class ANError extends Exception {

    private String errorBody;
    private int errorCode = 0;
    private String errorDetail;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable throwable) {
        super(throwable);
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    @Override
    public String toString() {
        return super.toString() + (errorCode != 0 ? " errorCode=" + errorCode + " body=" + errorBody : "");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
