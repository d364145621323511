/*
 * Declares one callback per call state, each passed the call's duration as a whole number of
 * seconds.
 */
package app.callback;

public interface CallStateListener {
    void onOutgoing(int durationInSeconds);

    void onMissed(int durationInSeconds);

    void onRejected(int durationInSeconds);

    void onRinging(int durationInSeconds);

    void onAnswered(int durationInSeconds);

    void onEnded(int durationInSeconds);

    void onRecording(int durationInSeconds);

}
