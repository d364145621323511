/*
 * Runs as a scheduled job that emails the app's log file together with device and account details.
 * onStartJob reloads the connected SIMs into MainActivity.userList. If LOGS.txt in the external
 * files directory has content, it builds a subject from the connected users and a body from
 * package, device, standby-bucket and feature information, then sends both through MaildroidX with
 * the file attached. While the mail is being sent the job reports itself as running, and the mail
 * callbacks end it with jobFinished.
 */
package com.rallevo.callyzerbiz.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;

import app.call.util.CallUtils;
import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.SimDetails;

import java.io.File;
import java.util.List;

public class FileUploadService extends JobService {
    String TAG = "FileUploadService";
    Context context;

    AppPreferences prefs;
    /**
     * Both are created fresh only when the log file has content. summaryBuilder becomes the mail
     * subject and logBuilder becomes the mail body.
     */
    StringBuilder logBuilder, summaryBuilder;


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // This becomes true only after sender.mail() has been called. As the return value, it
        // tells the scheduler whether the job is still working.
        boolean mailing = false;
        try {
            context = getApplicationContext();
            prefs = new AppPreferences(context);

            // This overwrites the shared static list that MainActivity also reads, so the activity
            // sees the SIMs loaded here.
            MainActivity.userList = CallLogDbHelper.getInstance(context).getConnectedSims();
            final File logFile = new File(context.getExternalFilesDir(null), "LOGS.txt");
            // Nothing is mailed when the file is missing or has length zero. The job then returns
            // false and is treated as finished.
            if (logFile.exists() && logFile.length() > 0) {
                logBuilder = new StringBuilder();
                summaryBuilder = new StringBuilder();

                try {
                    logBuilder.append("<----- Device Information -----> \n");
                    // The package is looked up by a fixed name. If it is not found, the device
                    // section stops after its header line and the run continues.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.rallevo.callyzerbiz", 0);
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;

                    logBuilder.append("Version Name: ").append(versionName).append("\n");
                    logBuilder.append("Version Code: ").append(versionCode).append("\n");

                    logBuilder.append("Model :").append(Build.MODEL).append("\n");
                    logBuilder.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
                    logBuilder.append("Board: ").append(Build.BOARD).append("\n");
                    logBuilder.append("Brand: ").append(Build.BRAND).append("\n");
                    logBuilder.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
                    logBuilder.append("SDK Version: ").append(Build.VERSION.SDK_INT).append("\n");
                    logBuilder.append("<------------------------------> \n\n");


                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (MainActivity.userList != null && MainActivity.userList.size() > 0) {
                    summaryBuilder.append("Log file for ");
                    logBuilder.append("<------ Connected Number ------> \n");

                    for (SimDetails item : MainActivity.userList) {
                        // Only connected SIMs with a non-blank company code are listed. The
                        // subject gets each name and number, and the body adds customer name and
                        // connect code.
                        if (item != null && item.isConnect() && !CallUtils.isBlankText(item.getCompanyCode())) {
                            summaryBuilder.append(item.getUserName()).append(" (").append(item.getPhoneNumber()).append(") ");
                            logBuilder.append(" Phone Number: ").append(item.getPhoneNumber()).append("\n");
                            logBuilder.append(" Customer Name: ").append(item.getWebCustomerName()).append("\n");
                            logBuilder.append(" Device Connect Code: ").append(item.getCompanyCode()).append("\n");
                        }
                    }

                    logBuilder.append("<------------------------------> \n");


                } else {
                    // With no SIMs, the subject is a fixed text and the body has no
                    // connected-number section.
                    summaryBuilder.append("Log file [No customer name found]");
                }

                logBuilder.append("\n<------ App statistics ------>\n");
                //log setup
                try {
                    // App standby buckets exist from Android P. On older versions this part of the
                    // statistics is left out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                        int val = usageStatsManager.getAppStandbyBucket();
                        logBuilder.append(" AppStandByBucket: ");
                        switch (val) {
                            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                                logBuilder.append(" STANDBY_BUCKET_ACTIVE ");
                                break;
                            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                                logBuilder.append(" STANDBY_BUCKET_FREQUENT ");
                                break;
                            case UsageStatsManager.STANDBY_BUCKET_RARE:
                                logBuilder.append(" STANDBY_BUCKET_RARE ");
                                break;
                            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                                logBuilder.append(" STANDBY_BUCKET_RESTRICTED ");
                                break;
                            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                                logBuilder.append(" STANDBY_BUCKET_WORKING_SET ");
                                break;
                            default:
                                // An unrecognised bucket is written as its raw integer value.
                                logBuilder.append(" Can't match value >>> value: ").append(val);
                                break;
                        }
                    }
                    // Feature flags are written only when SIMs are known. CallSync is always shown
                    // as YES, and the other two come from preferences.
                    if (MainActivity.userList != null && MainActivity.userList.size() > 0) {
                        logBuilder.append("\n\n<------ Currently Active Features ------>\n");

                        logBuilder.append(" CallSync: ").append("YES").append("\n"); //CallSync
                        logBuilder.append(" Lead: ").append(prefs.isLeadMenuAvailable() ? "YES" : "NO").append("\n"); //Lead
                        logBuilder.append(" CallRecording: ").append(prefs.isCallRecordingAvailable() ? "YES" : "NO").append("\n"); // CallRecording
                    }
                } catch (Exception e) {
                    // A failure here loses only the remaining statistics lines; the mail is still
                    // built and sent.
                    e.printStackTrace();
                    ErrorLogger.logException(e);
                }


                logBuilder.append("\n<------------------------------> \n");

                String summaryDetails = "onStartJob: " + summaryBuilder.toString();
                String logDetails = "onStartJob: " + logBuilder.toString();

                MaildroidX.Builder sender = new MaildroidX.Builder();
                // Server, account, password and port are read from system properties and fall back
                // to built-in defaults when a property is unset.
                sender.smtp(System.getProperty("smtp.host", "smtp.gmail.com"));
                sender.smtpUsername(System.getProperty("smtp.username", "sender@mail.example"));
                sender.smtpPassword(System.getProperty("smtp.password", "YOUR_SMTP_PASSWORD"));
                sender.port(System.getProperty("smtp.port", "465"));
                sender.type(MaildroidXType.PLAIN);
                sender.to("support@company.example");
                sender.from("no-reply@company.example");
                // The summary becomes the subject and the full collected text becomes the body,
                // with the log file attached.
                sender.subject(summaryBuilder.toString());
                sender.body(logBuilder.toString());
                sender.attachment(logFile.getAbsolutePath());

                sender.onCompleteCallBack(new MaildroidX.onCompleteCallback() {
                    @Override
                    public long getTimeout() {
                        return 10000;
                    }

                    @Override
                    public void onSuccess() {
                        // Ends the job without asking for a reschedule. The failure path below
                        // does the same.
                        jobFinished(jobParameters, false);
                    }

                    @Override
                    public void onFail(String message) {
                        String failDetails = "onFail: " + message;
                        try {
                            // The exception is thrown only to be caught at once. The user sees a
                            // short toast and the job is ended without a retry.
                            throw new CustomException("Mail send Exception " + message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "" + getString(R.string.log_send_error), Toast.LENGTH_SHORT).show();
                            jobFinished(jobParameters, false);
                        }
                    }
                });
                sender.mail();
                // Set only after mail() returns, so an exception inside mail() leaves it false and
                // the job is reported finished.
                mailing = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any setup failure is wrapped with the collected body text and caught straight
                // away, so the method still returns normally.
                throw new CustomException(logBuilder.toString(), e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // While the mail is on its way the job stays running; its callbacks call jobFinished.
        return mailing;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job that the system stops is not rescheduled.
        return false;
    }
}
