/*
 * Base AppCompatActivity that passes its base context through deviceModel.wrapContext and offers
 * helpers that read running tasks from ActivityManager and check storage permission.
 */
package app.call.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for at most one task and returns its base activity class name when that name contains
     * the app package, otherwise activityName; an empty task list returns the empty string.
     */
    public String getForegroundActivity(String activityName) {
        final int MAX_NUM_TASKS = 1;
        String result = "";
        try {
            List<ActivityManager.RunningTaskInfo> taskInfos = ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(MAX_NUM_TASKS);
            for (ActivityManager.RunningTaskInfo info : taskInfos) {
                if (info.baseActivity.getClassName().contains("com.rallevo.callyzerbiz")) {
                    result = info.baseActivity.getClassName();
                } else
                    result = activityName;
            }
        } catch (Throwable t) {
            // result keeps the last value found before the failure
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context handed to the framework is the one wrapContext returns, so later use of this
        // activity's base context goes through it.
        super.attachBaseContext(deviceModel.wrapContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 24 and below wrapContext is also called on the activity itself, and its return
        // value is discarded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
            deviceModel.wrapContext(this);
    }

    /**
     * Returns the top activity class name of the first task whose base package matches, the empty
     * string when none matches, and the empty string when topActivity is null.
     */
    public String getAppActivityName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task != null && task.baseActivity.getPackageName().equalsIgnoreCase("com.rallevo.callyzerbiz")) {
                    try {
                        return task.topActivity.getClassName();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            }
        }
        return "";
    }

    public final boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
