/*
 * Runs first-launch onboarding, or places a phone call when opened from a tel: link. With a dial
 * or view intent carrying a tel: URI, it asks for confirmation, calls the number and finishes.
 * Otherwise, with app status "1" it forwards to SplashActivity. Without it, it shows a pager that
 * only buttons can advance, with three slides: call permissions, notifications and contact import.
 * Slide buttons go through sliderButtonClick, which either requests permissions or moves on
 * directly. The permission results arrive in onRequestPermissionsResult, and showNextSlide and
 * continueSetup advance the pager until GetSimInfoActivity opens. The static phoneUtil and
 * countryIso are filled by initPhoneCountry, and the slide-2 views are kept in fields for
 * loadContacts.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.CustomViewPager;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.callback.OperationListener;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * This activity is containing the welcome slides view and it controls the navigation.
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * Assigned only when the pager instantiates slide index 2, so they are null before that;
     * loadContacts is reached from that slide's own button.
     */
    LinearLayout progressLayout;
    Button slide1Button;
    /**
     * Null until initPhoneCountry runs, which happens when setup continues past the
     * call-permission slide.
     */
    public static PhoneNumberUtil phoneUtil;
    public static String countryIso;
    AppPreferences prefs;
    private CustomViewPager viewPager;
    /**
     * Index 0 is the call-permission slide, 1 the notification slide (skipped below Android 13)
     * and 2 the contact import slide.
     */
    private int[] slideLayouts;
    /**
     * Page change update
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Keeps the status bar transparent while the window draws its background.
     */
    private void configureWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Swaps the button for the progress view, then loads phone contacts with loader id 0; without
     * READ_CONTACTS no loader starts, so the progress view stays.
     */
    private void loadContacts() {
        slide1Button.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).initLoader(0, null, contactLoaderCallbacks);
        }
    }

    /**
     * Runs once the call permissions are settled: the country must be known before the next slide.
     */
    private void continueSetup() {
        initPhoneCountry();
        showNextSlide();
    }

    /**
     * Saves the token only when the task succeeded and the token is non-blank; on failure the
     * error is wrapped, printed and its message passed to ErrorLogger.
     */
    private void onFcmTokenResult(Task<String> task) {
        if (task.isSuccessful()) {
            try {
                if (task.getResult() != null) {
                    String token = task.getResult();
                    if (!CallUtils.isBlankText(token) && token.trim().length() > 0) {
                        prefs.saveString("fcm_token", token);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            try {
                throw new CustomException("FCM token generate exception ", task.getException());
            } catch (Exception exception) {
                exception.printStackTrace();
                String message = "FCM task failed " + Objects.requireNonNull(task.getException()).getMessage();
                new ErrorLogger(getApplicationContext(), message);
            }
        }
    }

    /**
     * The "screen" extra is false for every launch from this activity.
     */
    private void openSimInfo() {
        Intent infoIntent = new Intent(this, GetSimInfoActivity.class);
        infoIntent.putExtra("screen", false);
        startActivity(infoIntent);
    }

    /**
     * Takes the network country from the SIM network and, when that is empty, falls back to the
     * country of the app's locale.
     */
    private void initPhoneCountry() {
        phoneUtil = PhoneNumberUtil.getInstance();

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            countryIso = tm.getNetworkCountryIso();
        }
        if (countryIso.equals("")) {
            countryIso = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }
    }

    /**
     * Loader 0 queries the phone-number rows of the contacts provider with
     * AppConstants.contactProjection and no filter or sort order.
     */
    LoaderManager.LoaderCallbacks<Cursor> contactLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return new CursorLoader(WelcomeActivity.this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    AppConstants.contactProjection,
                    null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only a non-empty cursor from loader 0 is passed to syncContacts; any other cursor
            // moves straight to the next slide.
            if (loader.getId() == 0 && cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                CallLogDbHelper.getInstance(WelcomeActivity.this).syncContacts(cursor, new OperationListener() {
                    @Override
                    public void onError(Exception e) {
                        // The sync may call back off the main thread, so the pager change is
                        // posted to the UI thread, and an error still advances the flow.
                        runOnUiThread(() -> showNextSlide());
                    }

                    @Override
                    public void onComplete() {
                        runOnUiThread(() -> showNextSlide());
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            } else
                runOnUiThread(() -> showNextSlide());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Clears call_verification only when the stored App_Version is exactly 65.
     */
    private void resetCallVerification() {
        if (prefs.getInt("App_Version") > 0) {
            if (prefs.getInt("App_Version") == 65) {
                prefs.saveBoolean("call_verification", false);
            }
        }
    }

    /**
     * Asynchronous: the token arrives later in onFcmTokenResult, while setup continues.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> {
            onFcmTokenResult(task1);
        });
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.view_pager);
        // Paging is disabled so swipes cannot skip a permission step; only showNextSlide moves the
        // pager.
        viewPager.setPagingEnabled(false);

        slideLayouts = new int[]{R.layout.welcome_slide2, R.layout.welcome_slide6,
                R.layout.welcome_slide1};

        configureWindow();

        SlideAdapter viewPagerAdapter = new SlideAdapter();
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Example: on API 32 at slide 0, next is 1, which equals length - 2, so it becomes 2; from 2,
     * next is 3, past the end, so GetSimInfoActivity opens. On API 33 the order is 0, 1, 2.
     */
    public void showNextSlide() {
        int nextSlide = viewPager.getCurrentItem() + 1;
        // The notification slide only applies from Android 13 on
        if (nextSlide == slideLayouts.length - 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            nextSlide += 1;
        }
        if (nextSlide < slideLayouts.length) {
            viewPager.setCurrentItem(nextSlide);
            // Index 2 is the contact slide; its light background needs the dark status-bar icons
            // set here.
            if (nextSlide == 2) {
                //Destroy loader once it is no longer running
                if (!LoaderManager.getInstance(this).hasRunningLoaders()) {
                    LoaderManager.getInstance(this).destroyLoader(0);
                }
                //Make status bar icons dark to light background
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            //Contacts are done, so stop the loader from delivering again
            LoaderManager.getInstance(this).destroyLoader(0);
            openSimInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 152
                && resultCode == Activity.RESULT_OK) {
            try {
                finish();
                startActivity(getIntent());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (requestCode == 188) {
            continueSetup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from a dial or tel: link: place the call once the user confirms it
        if(getIntent() != null && getIntent().getAction() != null && (getIntent().getAction().equals(Intent.ACTION_DIAL)
                || getIntent().getAction().equals(Intent.ACTION_VIEW)) && getIntent().getData() != null
                && !TextUtils.isEmpty(getIntent().getData().toString())){
            String dialPhone = getIntent().getData().toString();
            if(!TextUtils.isEmpty(dialPhone) && dialPhone.startsWith("tel:")){
                // Strips only the leading scheme, so "tel:12345" becomes "12345", which is shown
                // and then dialled on OK.
                String number = dialPhone.replaceFirst("tel:", "");
                new AlertDialog.Builder(this)
                        .setMessage(number)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                            CallUtils.callNumber(this, number);
                            // This branch never sets a content view, so the activity finishes
                            // after either button.
                            finish();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, i) -> finish())
                        .show();
            }
        } else {
            prefs = new AppPreferences(this);
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            getPackageName();
            // While requestFiled is at most 1, it lists every public CallLog.Calls field through
            // reflection and records it in a CustomException, which is caught and printed. Saving
            // 2 first makes later launches skip it.
            if (prefs.getInt("requestFiled") <= 1) {
                try {
                    Field[] declaredFields = CallLog.Calls.class.getFields();
                    StringBuilder builder = new StringBuilder();
                    for (Field field : declaredFields) {
                        // Field.get(null) reads a static field without an instance.
                        builder.append("\n Field name:=").append(field.getName()).append("\t field Value:=").append(field.get(null)).append("\t field type:=").append(field.getGenericType());
                    }
                    prefs.saveInt("requestFiled", 2);
                    Exception exception = new Exception("Call Log Filed value");
                    throw new CustomException(builder.toString(), exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Status "1" is set by SyncCallActivity after a successful sync, so returning users
            // skip onboarding; resetCallVerification still runs after finish because finish does
            // not stop this method.
            if(prefs.getAppStatus().equals("1")){
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                resetCallVerification();
            } else {
                View decorView = getWindow().getDecorView();
                // Lay the content out behind the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);

                setContentView(R.layout.activity_welcome);
                // The token fetch runs alongside the onboarding slides.
                fetchFcmToken();
                setupViewPager();
                // Stores the default not-synced notification period in minutes, as the
                // SyncInterval value provides.
                prefs.saveLong("not_sync_notification_hour_period", AppConstants.SyncInterval._2_HOUR.getMinutes());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 124:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts();
                } else {
                    CallUtils.openPermissionAlert(this);
                }
                break;
            case 123: {
                // Only the first result (CALL_PHONE) and, when three come back, the third
                // (READ_CALL_LOG) count; READ_PHONE_STATE is ignored. Example: [granted, denied,
                // granted] continues setup.
                boolean isGranted = false;
                boolean isAss = true;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                }
                // With fewer than three results, isAss stays true and only the first result
                // decides.
                if (grantResults.length == 3) {
                    isAss = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                }
                if (isGranted && isAss) {
                    continueSetup();
                } else {
                    CallUtils.openPermissionAlert(this);
                }
            }
            break;
            case 127: {
                // Every result must be granted; the alert opens once for each denied entry, so
                // [granted, denied, denied] shows it twice and does not advance.
                boolean isGranted = false;
                if (grantResults.length > 0) {
                    isGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            CallUtils.openPermissionAlert(this);
                        }
                    }
                }
                if (isGranted) {
                    initPhoneCountry();
                    showNextSlide();
                }
            }
            break;
            case 126: {
                // Storage results are not checked, so either outcome opens GetSimInfoActivity.
                openSimInfo();
            }
            break;
            case 128:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showNextSlide();
                } else {
                    CallUtils.openPermissionAlert(this);
                }
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void sliderButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_allow_call_log_permission:
                // If either CALL_PHONE or READ_CALL_LOG is missing, all three permissions are
                // requested under 123; with both held, setup continues at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}, 123);
                } else {
                    continueSetup();
                }
                break;
            case R.id.iv_pro:
                String MY_URL = "https://play.google.com/store/apps/details?id=com.example.proedition";
                CallUtils.openWithChooser(this, MY_URL);
                break;
            case R.id.btn_slide4_no:
            case R.id.btn_have_acc:
                openSimInfo();
                break;
            case R.id.btn_slide4_yes: {
                // Checks only WRITE_EXTERNAL_STORAGE before asking for both storage permissions
                // under 126.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 126);
                } else {
                    openSimInfo();
                }
            }
            break;
            case R.id.btn_slide1: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 124);
                } else {
                    loadContacts();
                }
            }
            break;
            case R.id.btn_allow_notification_permission: {
                // Only reached on Android 13 and later, because showNextSlide skips this slide
                // below that.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 128);
                } else {
                    showNextSlide();
                }
            }
            break;
            case R.id.btn_acc_req:
                String leadURl = "https://vendor.example";
                CallUtils.openWithChooser(this, leadURl);
                break;
        }
    }

    /**
     * Inflates each slide from slideLayouts by position and wires its button to sliderButtonClick;
     * each slide layout must contain a tv_slide_version view.
     */
    class SlideAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            switch (position) {
                case 0:
                    Button button = view.findViewById(R.id.btn_allow_call_log_permission);
                    button.setOnClickListener(WelcomeActivity.this::sliderButtonClick);
                    TextView version = view.findViewById(R.id.tv_slide_version);
                    version.setText("v1.17.11");
                    break;
                case 1:
                    LinearLayout notificationContent = view.findViewById(R.id.layout_notification_content);
                    ImageView personNotificationImage = view.findViewById(R.id.iv_slide6_notification);
                    TextView versionText = view.findViewById(R.id.tv_slide_version);
                    versionText.setText("v1.17.11");
                    Button btnAllowNotificationPermission = view.findViewById(R.id.btn_allow_notification_permission);
                    btnAllowNotificationPermission.setOnClickListener(WelcomeActivity.this::sliderButtonClick);
                    break;
                case 2:
                    // These fields are replaced whenever the pager re-creates slide 2, so
                    // loadContacts always uses the current views.
                    progressLayout = view.findViewById(R.id.layout_progress);
                    slide1Button = view.findViewById(R.id.btn_slide1);
                    LinearLayout layout = view.findViewById(R.id.layout_slide_1_content);
                    ImageView personImage = view.findViewById(R.id.ic_slide1_person);
                    TextView version1 = view.findViewById(R.id.tv_slide_version);
                    version1.setText("v1.17.11");
                    // Pull the person image up so it overlaps the bottom of the content block
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, so the image is placed once,
                            // after the content block has a measured height.
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Example: content 400 px high and the dimension 170 px gives a margin
                            // of 485; with BELOW the content block, a -485 top margin puts the
                            // image's top 85 px above the content's top.
                            int margin = (int) (layout.getMeasuredHeight() + (getResources().getDimension(R.dimen._85dp) / 2));
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(personImage.getLayoutParams());
                            layoutParams.setMargins(0, -margin, 0, 0);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_slide_1_content);
                            personImage.setLayoutParams(layoutParams);
                        }
                    });
                    slide1Button.setOnClickListener(WelcomeActivity.this::sliderButtonClick);
                    break;
            }
            return view;
        }

        @Override
        public int getCount() {
            // The count stays at three even below Android 13; the notification page still exists
            // and is just jumped over.
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own inflated view, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
