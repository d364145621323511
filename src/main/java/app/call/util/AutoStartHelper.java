/*
 * Asks the user once to allow auto-start through AutoStartPermissionHelper, but only when the
 * library reports it applies to the device. showAutoStartPrompt builds the dialog; ALLOW runs
 * onAllowClicked, which requests the permission, stores the result and dismisses, and every
 * dismissal runs onDialogDismissed, which reports onEnd or onStart to the callback and clears the
 * stored auto_start flag. The context is cast to Activity, so it has to be one.
 */
package app.call.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.judemanutd.autostarter.AutoStartPermissionHelper;

import com.rallevo.callyzerbiz.Exception.CustomException;

import app.callback.CallbackAdapter;

public class AutoStartHelper {
    private Context context;
    private CallbackAdapter callback;
    /**
     * Set only by onAllowClicked; a dialog closed by back or an outside touch leaves it false, so
     * the callback gets onStart.
     */
    private boolean autoStarted = false;

    public AutoStartHelper(Context context, CallbackAdapter callback) {
        this.context = context;
        this.callback = callback;
        new AppPreferences(this.context).getFlagOrTrue("auto_start");
    }

    private void onDialogDismissed(DialogInterface dialog) {
        if (callback != null) {
            if (autoStarted) {
                callback.onEnd();
            } else {
                callback.onStart();
            }
        }
        new AppPreferences(context).saveBoolean("auto_start", false);
    }

    private void onAllowClicked(DialogInterface dialog, int which) {
        boolean status = false;
        try {
            // getAutoStartPermission may throw; status then stays false, and the dismiss handler
            // takes the onStart path.
            status = AutoStartPermissionHelper.Companion.getInstance().getAutoStartPermission(context, true, true);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ignored) {
                // the exception is only created here, not propagated
            }
        }
        // If the activity is finishing, the result is not recorded and the dialog is not dismissed
        // here.
        if (context != null && !((Activity) context).isFinishing()) {
            autoStarted = status;
            dialog.dismiss();
        }
    }

    //shows the autostart dialog when autostart is applicable
    public void showAutoStartPrompt() {
        try {
            boolean isAutoStartApplicable = AutoStartPermissionHelper.Companion.getInstance().isAutoStartPermissionAvailable(context, false);
            if (isAutoStartApplicable) {
                if (context != null && !((Activity) context).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Enable AutoStart");
                    builder.setMessage("Please allow auto start to run background sync process.");
                    builder.setPositiveButton("ALLOW", this::onAllowClicked);
                    builder.setOnDismissListener(this::onDialogDismissed);
                    Dialog dialog = builder.create();
                    if (context != null && !((Activity) context).isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                    // Set whenever the dialog is built, even when show is skipped.
                    AppPreferences.getInstance(context).saveBoolean("need_tab_anim", true);
                }
            } else {
                // No dialog and no callback call in this case; only the flag is cleared.
                new AppPreferences(context).saveBoolean("auto_start", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception ignored) {
                // the exception is only created here, not propagated
            }
        }
    }
}
