/*
 * Shows a non-swipeable pager with one ConnectCloudFragment page per active SIM, built from
 * MainActivity.activeSims and, where one exists, the stored SimDetails record from
 * CallLogDbHelper. onCreate records whether it is restoring from state, may start a background
 * load of recent call-log entries per SIM into the static callLogs list, and fills activeSims from
 * SubscriptionManager if none are cached. It then builds simList and attaches the adapter, whose
 * page count reads simList. The static fields currentPage, restoredFromState and lastCallPos
 * outlive the instance. onPageSelected combines them with SimVerificationActivity.callPlaced to
 * choose between resumeAfterCall and updateSimFields. Back and toolbar navigation step back one
 * page and finish on the first page, and a connectivity receiver registered in onResume drives the
 * no-internet snackbar.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;
import com.rallevo.callyzerbiz.Widget.CustomViewPager;

import app.calllog.db.CallLogDbHelper;
import app.dialer.ConnectCloudFragment;
import app.call.util.BaseActivity;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class GetSimInfoActivity extends BaseActivity  {

    /**
     * Rebuilt by loadSimList on a fresh start, or after a restore when it is empty. Otherwise a
     * restore keeps whatever the previous instance left, and the pager count comes from it.
     */
    public static ArrayList<SimDetails> simList = new ArrayList<>();
    Toolbar toolbar;
    FcmTokenReceiver connectivityReceiver;
    Snackbar snackbar;
    /**
     * Tracks the selected page. onCreate resets it to 0, onPageSelected updates it, and
     * onSaveInstanceState saves it under "lastcallpos".
     */
    public static int currentPage=0;
    /**
     * True only when onCreate received a saved-state bundle. Because it is static, it keeps that
     * value until the next onCreate.
     */
    public static boolean restoredFromState=false;
    /**
     * The page that was showing before the activity was recreated, or -1. onPageSelected sets it
     * back to -1 after it resumes that page following a call.
     */
    public static int lastCallPos=-1;
    /**
     * Written from the worker thread in loadSimCallLogs, so it is a synchronized list and is also
     * locked around each add. Being static, it is reachable beyond this instance.
     */
    public static final List<CallLogDetailsItem> callLogs = Collections.synchronizedList(new ArrayList<>());
    private GetSimInfoActivity.SimPagerAdapter pagerAdapter;
    /**
     * Set from the boolean "screen" intent extra. When true, the call-log load and the toolbar up
     * arrow are both skipped.
     */
    private boolean openedFromScreen=false;
    private CustomViewPager pager;


    /**
     * Decides from the static currentPage, not from pager.getCurrentItem. On page 0 the activity
     * finishes; otherwise the pager moves back one page.
     */
    private void goToPreviousPage() {
        if (currentPage == 0) {
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Every page gets a fresh ConnectCloudFragment, and the page count is simList.size(), so
     * simList must be filled before setAdapter. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only
     * the page on screen is resumed.
     */
    private class SimPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to its live fragment. instantiateItem and destroyItem keep it in
         * step, so getCachedFragment returns null for pages the pager has dropped.
         */
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        SimPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return simList.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return new ConnectCloudFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment restored from saved state instead of calling
            // getItem; caching whatever it returns covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removing the entry stops getCachedFragment from returning a fragment that is being
            // destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }
    }

    /**
     * The work runs on a new single-thread executor, so the method returns at once and callLogs
     * fills later. Without READ_CALL_LOG it logs an error, and it shows a toast on the UI thread
     * only when the context is this activity. Any exception in the task is printed and passed to a
     * CustomException inside the worker.
     */
    @SuppressLint("Range")
    public static void loadSimCallLogs(Context mContext) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                if (androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    new ErrorLogger(mContext,"callLog read permission is denied");
                    if(mContext instanceof GetSimInfoActivity)
                        ((GetSimInfoActivity) mContext).runOnUiThread(() -> Toast.makeText(mContext, "Please allow callLog permission", Toast.LENGTH_SHORT).show());
                    return;
                }
                // Becomes true only when the grouped query on R or later threw and the limited
                // fallback ran. It selects the loop that keeps one row per PHONE_ACCOUNT_ID in
                // code.
                boolean newApi = false;
                Uri allCalls = CallLog.Calls.CONTENT_URI;
                String[] projection = {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                        CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls._ID, CallLog.Calls.COUNTRY_ISO};
                // Formats each call's epoch-millisecond DATE. A new instance is made per task, so
                // no two threads share it.
                SimpleDateFormat m = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                Cursor cursor;

                // Query one call per SIM subscription; if the provider rejects the selection,
                // fall back to the latest 1000 calls and keep one per SIM below
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        Bundle queryArgs = new Bundle();
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls.DATE});
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, CallLog.Calls._ID + " IN " + "( SELECT _id FROM calls GROUP BY subscription_id )");
                        cursor = mContext.getContentResolver().query(allCalls, projection, queryArgs, null);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        newApi = true;
                        Bundle queryArgs = new Bundle();
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls.DATE});
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                        // The limit bounds how far back the in-code scan looks: a SIM with no call
                        // among the latest 1000 gets no entry.
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SQL_LIMIT, 1000);
                        cursor = mContext.getContentResolver().query(allCalls, projection, queryArgs, null);
                    }
                } else {
                    // Before R, the subquery grouped by PHONE_ACCOUNT_ID goes in the selection
                    // string, and the newest-first sort is passed as the sortOrder argument.
                    cursor = mContext.getContentResolver().query(allCalls, projection, CallLog.Calls._ID + " IN (SELECT " + CallLog.Calls._ID + " FROM calls WHERE " + CallLog.Calls.NUMBER + "<> '' OR " + CallLog.Calls.NUMBER + " IS NOT NULL GROUP BY " + CallLog.Calls.PHONE_ACCOUNT_ID + " ORDER BY " + CallLog.Calls.DATE + " DESC)", null, CallLog.Calls.DATE + " DESC");
                }
                // A null or empty cursor skips both the clear and the fill, so callLogs keeps
                // whatever it held before.
                if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                    new StringBuilder().append("getSimSelectionCallLogList: cursor size is ").append(cursor != null ? cursor.getCount() : "0").toString();
                } else {
                    try {
                        if (callLogs != null) {
                            // Cleared only once rows exist, so an empty result never wipes earlier
                            // entries.
                            callLogs.clear();
                        }
                    } catch (Exception e) {

                    }
                    if (newApi) {
                        // Holds each account id already taken. Rows arrive newest first, so the
                        // first row seen per account is its latest call. Example: rows A at 10:05,
                        // B at 10:03 and A at 09:00 yield A at 10:05 and B at 10:03.
                        HashSet<String> usedSim = new HashSet<>();
                        do {

                            String subId = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                            String type = CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));

                            // Inside a do-while, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            if (CallUtils.isBlankText(subId))
                                continue;
                            // A row whose type maps to a blank label is skipped without marking
                            // its SIM as used, so a later row for that SIM can still be taken.
                            if (usedSim.contains(subId) || CallUtils.isBlankText(type))
                                continue;

                            usedSim.add(subId);
                            CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
                            callLogDetailsItem.setRecordId(cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)));

                            callLogDetailsItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                            callLogDetailsItem.setCallType(CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));

                            callLogDetailsItem.setPhoneAccountId(cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)));

                            // Missed and Rejected calls get the duration "0" whatever the provider
                            // stored.
                            if (callLogDetailsItem.getCallType() != null && (callLogDetailsItem.getCallType().equals("Missed") || callLogDetailsItem.getCallType().equals("Rejected"))) {
                                callLogDetailsItem.setDuration("0");
                            } else {
                                callLogDetailsItem.setDuration(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                            }

                            // parseLong on a null or non-numeric DATE throws, and the outer catch
                            // ends the task with callLogs only partly filled.
                            callLogDetailsItem.setDateTime(m.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))))));
                            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            // A blank cached name is stored as "UNKNOWN".
                            if (CallUtils.isBlankText(name))
                                name = "UNKNOWN";
                            callLogDetailsItem.setName(name);
                            synchronized (callLogs) {
                                callLogs.add(callLogDetailsItem);
                            }

                        } while (cursor.moveToNext());
                    } else {
                        // The query already grouped rows by account here, so every row with a type
                        // label and an account id is kept and no duplicate check is made.
                        do {

                            String type = CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));

                            if (CallUtils.isBlankText(type) || CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID))))
                                continue;

                            CallLogDetailsItem callLogDetailsItem = new CallLogDetailsItem();
                            callLogDetailsItem.setRecordId(cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)));

                            callLogDetailsItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                            callLogDetailsItem.setCallType(CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));

                            callLogDetailsItem.setPhoneAccountId(cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)));

                            if (callLogDetailsItem.getCallType() != null && (callLogDetailsItem.getCallType().equals("Missed") || callLogDetailsItem.getCallType().equals("Rejected"))) {
                                callLogDetailsItem.setDuration("0");
                            } else {
                                callLogDetailsItem.setDuration(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                            }

                            callLogDetailsItem.setDateTime(m.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))))));
                            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                            if (CallUtils.isBlankText(name))
                                name = "UNKNOWN";
                            callLogDetailsItem.setName(name);
                            synchronized (callLogs) {
                                callLogs.add(callLogDetailsItem);
                            }

                        } while (cursor.moveToNext());
                    }
                    new StringBuilder().append("getSimSelectionCallLogList: size:=").append(callLogs.size()).toString();
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new CustomException(e);
                } catch (Exception e2) {

                }
            }
        });
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pager = (CustomViewPager) findViewById(R.id.pager);

    }

    /**
     * Called from the receiver's listener. The snackbar is created in onCreate, before onResume
     * registers the receiver.
     */
    private void updateSnackbar(boolean isConnected) {
        if (isConnected) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        } else {
            snackbar.show();
        }
    }

    private void onNavigationClick(View view) {
        goToPreviousPage();
    }

    /**
     * Starts the call-log load unless the "screen" extra is set. It fills MainActivity.activeSims
     * only when that list is null or empty and READ_PHONE_STATE is granted; loadSimList depends on
     * that list afterwards.
     */
    @SuppressLint("MissingPermission")
    private void initSubscriptions() {
        openedFromScreen=getIntent().getBooleanExtra("screen",false);

        if(!openedFromScreen)
            loadSimCallLogs(this);

        // The receiver is only created here; onResume registers it.
        connectivityReceiver = new FcmTokenReceiver();
        connectivityReceiver = new FcmTokenReceiver();

        if((MainActivity.activeSims==null || MainActivity.activeSims.size()<=0) && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            MainActivity.activeSims=SubscriptionManager.from(this).getActiveSubscriptionInfoList();
    }

    /**
     * Must run after initSubscriptions, which sets openedFromScreen. The up arrow is shown only
     * when that flag is false, but the navigation listener is set either way.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if(!openedFromScreen)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    /**
     * Builds one SimDetails per non-null active subscription, preferring the stored record found
     * by ICC id and subscription id. With no stored record it makes a default with a 1-based slot
     * (slot index 0 gives 1), an empty number and connect set to false. An empty activeSims shows
     * a toast and leaves simList empty, so the pager has no pages.
     */
    private void loadSimList() {
        simList.clear();
        if (MainActivity.activeSims != null && MainActivity.activeSims.size() > 0) {
            for (SubscriptionInfo subscriptionInfo : MainActivity.activeSims) {
                if (subscriptionInfo != null) {
                    SimDetails simDetails = CallLogDbHelper.getInstance(this).getSimDetails(subscriptionInfo.getIccId(),String.valueOf(subscriptionInfo.getSubscriptionId()));

                    if(simDetails == null) {
                        simDetails = new SimDetails();
                        simDetails.setSlot(subscriptionInfo.getSimSlotIndex() + 1);
                        simDetails.setCarrierName(subscriptionInfo.getCarrierName() != null ? subscriptionInfo.getCarrierName().toString() : "");
                        simDetails.setUserName("");
                        // The phone number is set to "" on every branch. Only the country code is
                        // taken, from WelcomeActivity.countryIso, and only when the subscription
                        // reports a number and an ISO is known. If the lookup throws, the
                        // exception is printed and no code is set.
                        if (!CallUtils.isBlankText(subscriptionInfo.getNumber()) && !CallUtils.isBlankText(WelcomeActivity.countryIso)) {
                            try {
                                simDetails.setPhoneNumber("");
                                simDetails.setCountryCode(WelcomeActivity.phoneUtil.getCountryCodeForRegion(WelcomeActivity.countryIso.toUpperCase()));
                            } catch (Exception e) {
                                simDetails.setPhoneNumber("");
                                try {
                                    throw new CustomException("WelcomeActivity country " + WelcomeActivity.countryIso + " number " + subscriptionInfo.getNumber(), e);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            simDetails.setPhoneNumber("");
                        }
                        simDetails.setIccId(subscriptionInfo.getIccId());

                        simDetails.setSimSubscriptionId(subscriptionInfo.getSubscriptionId());

                        simDetails.setConnect(false);
                    }
                    simList.add(simDetails);
                }
            }
        } else {
            Toast.makeText(this, "No sim card found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While any view has focus, each touch first hides the soft keyboard and is then dispatched as
     * usual. Failures are printed so touch handling carries on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (getCurrentFocus() !=null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(inputManager!=null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Moves forward one page. ViewPager clamps the index, so on the last page the pager does not
     * move.
     */
    public void goToNextPage(){
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /**
     * Back steps through the pages and only leaves the activity from page 0.
     */
    @Override
    public void onBackPressed() {
        goToPreviousPage();
    }

    /**
     * The order matters. The restore flags are set first, then the views, then initSubscriptions
     * (which may fill activeSims) before loadSimList, and simList is filled before setAdapter
     * because getCount reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState!=null){
            restoredFromState=true;
            // The page saved by onSaveInstanceState, or -1 when the key is missing.
            lastCallPos=savedInstanceState.getInt("lastcallpos",-1);
        }else{
            restoredFromState=false;
            lastCallPos=-1;
        }

        setContentView(R.layout.activity_get_sim_info);
        initViews();
        initSubscriptions();
        snackbar = CallUtils.makeCustomSnackbar(getApplicationContext(), findViewById(R.id.show_snackbar), getString(R.string.no_internet));
        setupToolbar();
        // After a restore, the static simList from the earlier instance is reused instead of being
        // rebuilt, unless it is empty.
        if(!restoredFromState || simList.isEmpty())
            loadSimList();
        // Reset even after a restore; the next onPageSelected updates it.
        currentPage=0;
        pagerAdapter = new GetSimInfoActivity.SimPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Disable swipe navigation
        pager.setPagingEnabled(false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float offset, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Calls resumeAfterCall only when a call was placed, the activity was rebuilt from
            // state and the selected page is the saved one. lastCallPos then drops to -1, so this
            // happens once. Example: state saved on page 1, then restored; selecting 1 resumes
            // after the call, and selecting 1 again calls updateSimFields. Pages with no cached
            // fragment are ignored.
            @Override
            public void onPageSelected(int pos) {
                new StringBuilder().append("onPageSelected: ").append(pos).toString();
                currentPage=pos;
                Fragment f=pagerAdapter.getCachedFragment(pos);
                if(f instanceof ConnectCloudFragment){
                    if(SimVerificationActivity.callPlaced && restoredFromState && lastCallPos==pos){
                        ((ConnectCloudFragment) f).resumeAfterCall();
                        lastCallPos=-1;
                    }else
                        ((ConnectCloudFragment) f).updateSimFields();
                }
            }
        });
    }

    /**
     * The catch absorbs the exception thrown when unregistering a receiver that is not registered.
     */
    @Override
    protected void onDestroy() {
        try {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getCurrentItem is never below 0, so this forwards every 204 result while the current
        // page's fragment is in the cache.
        if(requestCode==204 && pager.getCurrentItem()>-1 && pagerAdapter.getCachedFragment(pager.getCurrentItem())!=null){
            pagerAdapter.getCachedFragment(pager.getCurrentItem()).onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Registers the receiver on each resume and sends its connectivity changes to updateSnackbar.
     * Only onDestroy unregisters it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (connectivityReceiver == null)
                connectivityReceiver = new FcmTokenReceiver();
            if (connectivityReceiver != null) {
                registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                connectivityReceiver.setListener(isConnected -> updateSnackbar(isConnected));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this back as lastCallPos for the after-call resume in onPageSelected.
        outState.putInt("lastcallpos",currentPage);
        super.onSaveInstanceState(outState);
    }
}
