/*
 * Builds and posts app notifications. It sets up channels and picks the tap target from a JSON
 * payload or a caller intent. It can add a downloaded big picture, and it chooses between fixed
 * and per-payload IDs. The public show methods set instance fields and then call showNotification,
 * which reads them. Those fields are never reset, so they carry over to later calls on the same
 * instance. A separate recording builder posts the resume notification under ID 333, which
 * cancelResumeNotification removes.
 */
package app.call.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rallevo.callyzerbiz.activity.FillCallLogDetail;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.WelcomeActivity;

import app.calllog.db.CallLogDbHelper;
import app.model.LeadModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    private final Context context;
    /**
     * Set only by showPayloadNotification. It decides the lead, settings, update and multi-lead
     * tap targets, and it stays in place for later calls.
     */
    private JSONObject payload;
    /**
     * Zero means a fixed ID is used, 101 or 246. showPayloadNotification replaces it with a random
     * value so payload notifications stack instead of replacing each other.
     */
    private int notificationId = 0;
    /**
     * Used as the tap target only when no payload code picks one first.
     */
    private PendingIntent customIntent = null;
    private Boolean showWelcomeByDefault = true;
    /**
     * Switches the fixed ID from 101 to 246. Once showAlternateNotification sets it, it stays on
     * for this instance.
     */
    private boolean useAlternateId = false;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Cancels by ID alone, so it removes whichever notification is currently posted under that
     * number.
     */
    public static void cancelNotification(Context context, int notifyId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notifyId);
    }

    /**
     * On Android O and later, registers the channel before returning a builder bound to it. The
     * channel is built with default importance and then raised to high. Re-registering an existing
     * channel ID leaves the user's sound and importance settings for it unchanged.
     */
    private NotificationCompat.Builder createChannelBuilder(String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(com.rallevo.callyzerbiz.R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            // The pattern alternates wait and vibrate times in milliseconds: wait 1s, buzz 1s,
            // wait 1s, buzz 1s, wait 1s.
            channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * Registers the same channel setup as createChannelBuilder, without returning a builder. Below
     * Android O it does nothing.
     */
    public static void createChannel(Context context, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(com.rallevo.callyzerbiz.R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void createDefaultChannel(Context context) {
        createChannel(context, "call_recording_1");
    }

    /**
     * Fetches the image with a blocking HTTP call on the calling thread, so it must not run on
     * Android's main thread. It returns null on an I/O failure or when the stream cannot be
     * decoded as an image.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private NotificationCompat.Builder createRecordingBuilder()
    {
        // The default channel must exist before the builder is bound to its ID, or the
        // notification has no channel on Android O and later.
        createDefaultChannel(context);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "call_recording_1");
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(com.rallevo.callyzerbiz.R.drawable.ic_notification);
        mBuilder.setColor(ContextCompat.getColor(context, com.rallevo.callyzerbiz.R.color.colorPrimary));
        mBuilder.setSound(notificationSound);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return mBuilder;
    }

    private void setWelcomeIntent(NotificationCompat.Builder mBuilder) {
        Intent resultIntent = new Intent(context, WelcomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 and ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
    }

    private void setLeadIntent(NotificationCompat.Builder mBuilder) {
        try {
            String mobileNo = null;
            // mobileNo stays null when the field is missing or fails validation. In that case no
            // lead is marked and the LeadModel receives null.
            if (!payload.isNull("mobileNo") && PhoneValidator.isValidMobileNumber(payload.getString("mobileNo"))) {
                mobileNo = payload.getString("mobileNo");
                if (mobileNo.contains("+")) {
                    try {
                        // A number with a plus sign is turned into display form only when parsing
                        // gives a non-zero national number. A parse failure keeps the raw string.
                        Phonenumber.PhoneNumber phoneNumber = CallUtils.parseNumber(mobileNo, "", false, true);
                        if (phoneNumber != null && phoneNumber.getNationalNumber() != 0) {
                            mobileNo = CallUtils.formatPhoneForDisplay(phoneNumber);
                        }
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                }
                CallLogDbHelper callLogDbHelper = CallLogDbHelper.getInstance(context);
                callLogDbHelper.markAsLead(mobileNo.trim(), "");
            }

            // A missing leadId or updatedMobileNo throws here. The exception is caught below, so
            // the notification is posted with no tap target from this method.
            LeadModel leadDetails = new LeadModel(payload.getString("leadId"), mobileNo, payload.getString("updatedMobileNo"));
            Intent openMyLead = new Intent(context, MyLeadDetailActivity.class);
            openMyLead.putExtra("data1", leadDetails);
            openMyLead.putExtra("fromNotification", "Yes");
            openMyLead.putExtra("screenName", "Notification");
            openMyLead.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the per-payload notificationId. Pending intents that differ only
            // in extras would otherwise share one entry and show the wrong lead.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, openMyLead, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
            // Tells listeners of this action to refresh call logs after the lead mark above.
            context.sendBroadcast(new Intent("com.biz.callLogs.update"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSettingsIntent(NotificationCompat.Builder mBuilder) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("screenName", "setting");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
    }

    /**
     * Requires a non-null title, since it calls title.equals. Missing Call Details gets its own
     * channel, tap target and ID. For every other title, the tap target is chosen in this order:
     * payload code when the lead menu is on, then the subscription code, then customIntent, then
     * the welcome screen.
     */
    private void showNotification(String title, String message, String image) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.setBigContentTitle(title);
        style.setSummaryText(Html.fromHtml(message).toString());
        // Example: the title Missing Call Details uses corrupt_notification_1; any other title
        // uses cloud_notification_1.
        NotificationCompat.Builder mBuilder = createChannelBuilder(title.equals("Missing Call Details") ? "corrupt_notification_1" : "cloud_notification_1");
        mBuilder.setTicker(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(com.rallevo.callyzerbiz.R.drawable.ic_notification);
        mBuilder.setColor(ContextCompat.getColor(context, com.rallevo.callyzerbiz.R.color.colorPrimary));

        if (title.equals("Missing Call Details")) {
            Intent resultIntent = new Intent(context, FillCallLogDetail.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setPriority(99999);
        } else {
            try {
                // The code match in this switch is case-sensitive, and any unknown code falls back
                // to the welcome screen.
                if (new AppPreferences(context).isLeadMenuAvailable() && payload != null && !payload.isNull("code")) {
                    switch (payload.getString("code")) {
                        case "CALLRECORDING_SUBSCRIPTION_UPDATE":
                            setSettingsIntent(mBuilder);
                            break;
                        case "LEAD_CALL_BACK":
                        case "LEAD_ASSIGNED":
                            setLeadIntent(mBuilder);
                            break;

                        case "APP_UPDATE":
                            Intent googlePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rallevo.callyzerbiz"));
                            // If no app can open the store page, no content intent is set, so
                            // tapping the notification only dismisses it.
                            if (googlePlay.resolveActivity(context.getPackageManager()) != null) {
                                PendingIntent appUpdate = PendingIntent.getActivity(context, 0, googlePlay, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                                mBuilder.setContentIntent(appUpdate);
                            }
                            break;

                        case "MULTIPLE_LEAD_ASSIGNED":
                            Intent multipleLeads = new Intent(context, MainActivity.class);
                            multipleLeads.putExtra("notification_code", "MULTIPLE_LEAD_ASSIGNED");
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, multipleLeads, PendingIntent.FLAG_IMMUTABLE);
                            mBuilder.setContentIntent(pendingIntent);
                            break;

                        default:
                            setWelcomeIntent(mBuilder);
                    }

                } else if (payload != null && !payload.isNull("code") && payload.getString("code").equalsIgnoreCase("CALLRECORDING_SUBSCRIPTION_UPDATE")) {
                    setSettingsIntent(mBuilder);
                } else {
                    if (customIntent != null) {
                        mBuilder.setContentIntent(customIntent);
                    } else if (showWelcomeByDefault) {
                        setWelcomeIntent(mBuilder);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mBuilder.setContentText(message);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // BigTextStyle is the default expanded view. It is replaced by the picture style below
        // only when an image downloads.
        NotificationCompat.BigTextStyle longFormat = new NotificationCompat.BigTextStyle();
        longFormat.bigText(message);
        mBuilder.setStyle(longFormat);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The image must be non-empty, longer than four characters and match the web URL pattern
        // before a download is tried. A failed download keeps the text style.
        if (!TextUtils.isEmpty(image) && image.length() > 4 && Patterns.WEB_URL.matcher(image).matches()) {
            Bitmap bitmap = downloadBitmap(image);
            if (bitmap != null) {
                style.bigPicture(bitmap);
                mBuilder.setStyle(style);
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Missing Call Details always uses 1700, so a new one replaces the old one. Otherwise
        // notificationId 0 selects 246 or 101, and any other value is used as is. A random ID that
        // happens to be 0 also falls back to the fixed one.
        if (title.equals("Missing Call Details"))
            notificationManager.notify(1700, mBuilder.build());
        else {
            if (notificationId == 0)
                notificationManager.notify(useAlternateId ? 246 : 101, mBuilder.build());
            else
                notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Turns on the alternate ID for this and every later non-payload notification from this
     * instance.
     */
    public void showAlternateNotification(String title, String message) {
        useAlternateId = true;
        showTextNotification(title, message);
    }

    public void showTextNotification(String title, String message) {
        showNotificationIfNotEmpty(title, message, null);
    }

    /**
     * An empty or null message posts nothing.
     */
    public void showNotificationIfNotEmpty(String title, String message, String image) {
        if (TextUtils.isEmpty(message))
            return;
        showNotification(title, message, image);
    }

    /**
     * Each payload gets a fresh random ID, so payload notifications stack. If title or body is
     * missing, the JSONException is printed and nothing is posted.
     */
    public void showPayloadNotification(JSONObject payload) {
        try {
            this.notificationId = new Random().nextInt();
            this.payload = payload;
            String title = payload.getString("title");
            String message = payload.getString("body");
            showNotification(title, message, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent stays stored and is reused by later calls that reach the customIntent fallback.
     */
    public void showNotificationWithIntent(String title, String message, PendingIntent intent) {
        this.customIntent = intent;
        showNotificationIfNotEmpty(title, message, null);
    }

    public void cancelResumeNotification() {
        cancelNotification(context, 333);
    }

    /**
     * Reusing ID 333 replaces any earlier resume notification. The Resume Now action button is
     * added only when an intent is given.
     */
    public void showResumeNotification(String title, String message, PendingIntent intent) {
        final NotificationCompat.Builder mBuilder = createRecordingBuilder();
        mBuilder.setTicker(title);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        NotificationCompat.BigTextStyle longFormat = new NotificationCompat.BigTextStyle();
        longFormat.bigText(message);
        mBuilder.setStyle(longFormat);
        if (intent != null)
            mBuilder.addAction(com.rallevo.callyzerbiz.R.drawable.refresh_icon, context.getString(com.rallevo.callyzerbiz.R.string.resume_now),intent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(333, mBuilder.build());
    }

}
