/*
 * All three hooks are empty, so subclasses override only the ones they need.
 */
package app.callback;

public abstract class CallbackAdapter {
    public void onStart() {
    }

    public void onEnd() {
    }
    public void onMessage(String line){

    }
}
