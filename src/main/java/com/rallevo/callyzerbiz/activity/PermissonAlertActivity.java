/*
 * Keeps the user on a screen that asks them to grant the app's permissions in system settings.
 * Each onResume, including the return from settings, checks seven permissions; once all of them
 * pass, the screen returns RESULT_OK and closes, and back presses are ignored.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallevo.callyzerbiz.R;

import app.call.util.BaseActivity;

public class PermissonAlertActivity extends BaseActivity {

    Button btnGoToSetting;

    private boolean hasReadCallLogPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCallPhonePermission() {
        return checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED;
    }


    private boolean hasContactsPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Notifications need no runtime grant below Android 13 (TIRAMISU), so older versions count
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadPhoneStatePermission() {
        return checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadStoragePermission() {
        int status;

        // Below Android 13 this checks READ_EXTERNAL_STORAGE; from 13 on, both the audio and the
        // video media permissions must be granted, and video is checked only after audio passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            status = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            status = checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);

            if (status == PackageManager.PERMISSION_GRANTED) {
                status = checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        return status == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteStoragePermission() {
        // From Android 10 (Q) onward, the write permission counts as granted without a check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void onGoToSettingsClicked(View view) {
        openAppSettings();
    }

    /**
     * Opens this app's system details page, addressed by a package URI built from the app's
     * package name, where permissions can be changed.
     */
    private void openAppSettings() {
        Intent intent = new Intent();

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", getPackageName(), null);

        intent.setData(uri);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permisson_alert);

        TextView textView = findViewById(R.id.tv);

        btnGoToSetting = findViewById(R.id.btnGoToSetting);

        btnGoToSetting.setOnClickListener(this::onGoToSettingsClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String contactLog = "contact: " + hasContactsPermission();

        String callLog = "call: " + hasCallPhonePermission();

        String callLogLog = "callLog: " + hasReadCallLogPermission();

        String writeStorageLog = "write storage: " + hasWriteStoragePermission();

        String readStorageLog = "Read storage: " + hasReadStoragePermission();

        String notificationLog = "Notification: " + hasNotificationPermission();

        // All seven checks must pass before the screen reports success; any missing one keeps it
        // open.
        if (hasContactsPermission() && hasReadCallLogPermission() && hasCallPhonePermission() && hasReadStoragePermission() && hasWriteStoragePermission() && hasReadPhoneStatePermission() && hasNotificationPermission()) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Left empty so back presses do not close the screen.
     */
    @Override
    public void onBackPressed() {

    }
}
