/*
 * Receives integer progress updates, a completion signal, or the exception an operation failed
 * with.
 */
package app.callback;

public interface OperationListener {
    void onProgress(int progress);
    void onComplete();
    void onError(Exception ex);
}
