package com.rallevo.callyzerbiz.Exception;

/**
 * The app's checked exception. Callers throw it and catch it at once to record a failure, so
 * building one records it through ErrorLogger.
 */
public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
        ErrorLogger.logException(this);
    }

    public CustomException(Throwable cause) {
        super(cause);
        ErrorLogger.logException(this);
    }

    public CustomException(String message, Throwable cause) {
        super(message, cause);
        ErrorLogger.logException(this);
    }

    /** Records a caught exception under a key naming the operation that failed. */
    public static void recordError(String key, Exception exception) {
        ErrorLogger.logError(key, exception);
    }
}
