package com.rallevo.callyzerbiz.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.rallevo.callyzerbiz.R;

import java.util.ArrayList;
import java.util.List;

import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.calllog.db.CallLogDbHelper;
import app.dialer.CompareFragment;
import app.dialer.ContactSummaryFragment;
import app.dialer.DashboardFragment;
import app.dialer.DialerFragment;
import app.dialer.DialerFragment2;
import app.dialer.FaqFragment;
import app.dialer.FeedbackFragment;
import app.dialer.MostFrequentCallDetailsFragment;
import app.dialer.MyLeadContainerFragment;
import app.dialer.ReportFragment;
import app.dialer.SettingFragment;
import app.model.ContactDetailsItem;
import app.model.SimDetails;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Main screen: a toolbar, a navigation drawer and one fragment container. It opens the screen that
 * a notification's extras or the "default_screen" preference (111 home, 112 dashboard, 113 leads)
 * asks for, and holds the state that the screens share through its statics.
 */
public class MainActivity extends BaseActivity {

    /**
     * App-wide events ("readContactComplete", "updateUserInfo", "com.biz.lead.enable",
     * "com.biz.call_recording.enable"). Created when the class loads: the splash screen and the
     * services use it before this activity exists.
     */
    public static final BehaviorSubject<String> leadEvents = BehaviorSubject.create();
    /** Connected SIMs. */
    public static List<SimDetails> userList;
    /** The device's active subscriptions. */
    public static List<SubscriptionInfo> activeSims;
    /** The SIMs stored in the app's database. */
    public static List<SimDetails> appConnectSimList;
    /** Numbers the company excludes from the reports. */
    public static ArrayList<String> excludeNames = new ArrayList<>();
    /** Details of the excluded numbers. */
    public static ArrayList<ContactDetailsItem> excludedContactDetails;
    /** True once a screen was opened over the dashboard: its counts then show without counting up. */
    public static boolean dashboardFlag;
    /** This activity, for the screens that build dialogs on it. */
    public static Context appContext;
    /** The activity's toolbar (the support action bar). */
    public static Toolbar toolbar;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private String rootTitle = "";
    private Disposable leadEventsSubscription;
    /** Set when the leads screen had to close while the activity was stopped; it closes on resume. */
    private boolean leaveLeadsOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = this;
        if (excludeNames == null) {
            excludeNames = new ArrayList<>();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            openScreen(item.getItemId());
            return true;
        });
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        refreshUserInfo();
        leadEventsSubscription = leadEvents.observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAppEvent, Throwable::printStackTrace);

        if (savedInstanceState == null) {
            openScreen(requestedScreen(getIntent()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openScreen(requestedScreen(intent));
    }

    @Override
    protected void onDestroy() {
        if (leadEventsSubscription != null && !leadEventsSubscription.isDisposed()) {
            leadEventsSubscription.dispose();
        }
        if (appContext == this) {
            appContext = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of permissions that a screen asked for through this activity go to the screen shown
     * (and to its child screens).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
            for (Fragment child : current.getChildFragmentManager().getFragments()) {
                child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Shows a screen in the container with its title. With clearBackStack the screens opened
     * before are dropped; with addToBackStack Back returns to the screen shown now.
     */
    public void showFragment(Fragment fragment, boolean clearBackStack, String title, boolean addToBackStack) {
        if (fragment == null || isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (clearBackStack && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(title);
        } else {
            rootTitle = title;
        }
        dashboardFlag = addToBackStack;
        transaction.commitAllowingStateLoss();
        setScreenTitle(title);
        updateNavigationIcon(fm.getBackStackEntryCount() > 0 || addToBackStack);
    }

    /** Hides the soft keyboard of the given activity. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Closes the report dialog and offers the file to the apps that can send it. */
    public static void shareFile(Context context, Uri uri, Dialog dialog, String mimeType) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (context == null || uri == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, Intent.createChooser(share, context.getString(R.string.share_with)));
    }

    /** Closes the report dialog and opens the saved file in an app that shows its type. */
    public static void openFolderInFileManager(Context context, Uri uri, Dialog dialog, String mimeType) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (context == null || uri == null) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mimeType);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, Intent.createChooser(view, context.getString(R.string.open_with)));
    }

    private static void startChooser(Context context, Intent chooser) {
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    /** The drawer item a notification's extras or the default-screen preference asks for. */
    private int requestedScreen(Intent intent) {
        if (intent != null) {
            if ("setting".equals(intent.getStringExtra("screenName"))) {
                return R.id.nav_settings;
            }
            if ("MULTIPLE_LEAD_ASSIGNED".equals(intent.getStringExtra("notification_code")) && isLeadAvailable()) {
                return R.id.nav_my_lead;
            }
        }
        switch (defaultScreen()) {
            case 112:
                return R.id.nav_dashboard;
            case 113:
                if (isLeadAvailable()) {
                    return R.id.nav_my_lead;
                }
                return R.id.nav_home;
            default:
                return R.id.nav_home;
        }
    }

    /** Opens a drawer destination as the root screen. */
    private void openScreen(int itemId) {
        Fragment fragment = screenFor(itemId);
        if (fragment == null) {
            return;
        }
        MenuItem item = navigationView.getMenu().findItem(itemId);
        item.setChecked(true);
        showFragment(fragment, true, item.getTitle().toString(), false);
    }

    private Fragment screenFor(int itemId) {
        if (itemId == R.id.nav_home) {
            // The home's call-list tabs (CallListFragment) read this flag; the dashboard's lists clear it.
            AppPreferences.getInstance(this).saveBoolean("IS_FROM_DRAWER", true);
            return new DialerFragment2();
        } else if (itemId == R.id.nav_contacts) {
            return new DialerFragment();
        } else if (itemId == R.id.nav_dashboard) {
            return new DashboardFragment();
        } else if (itemId == R.id.nav_reports) {
            return new ReportFragment();
        } else if (itemId == R.id.nav_compare) {
            return new CompareFragment();
        } else if (itemId == R.id.nav_contact_summary) {
            return new ContactSummaryFragment();
        } else if (itemId == R.id.nav_most_frequent) {
            return new MostFrequentCallDetailsFragment();
        } else if (itemId == R.id.nav_my_lead) {
            return isLeadAvailable() ? new MyLeadContainerFragment() : null;
        } else if (itemId == R.id.nav_settings) {
            return new SettingFragment();
        } else if (itemId == R.id.nav_faq) {
            return new FaqFragment();
        } else if (itemId == R.id.nav_feedback) {
            return new FeedbackFragment();
        }
        return null;
    }

    private void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        setScreenTitle(count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : rootTitle);
        updateNavigationIcon(count > 0);
    }

    private void setScreenTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /** A screen opened over another one shows the back arrow; a root screen shows the drawer icon. */
    private void updateNavigationIcon(boolean canGoBack) {
        drawerToggle.setDrawerIndicatorEnabled(!canGoBack);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
        }
        if (!canGoBack) {
            drawerToggle.syncState();
        }
    }

    /** Events that change the connected SIMs or what they may use refresh the drawer. */
    private void onAppEvent(String event) {
        if ("updateUserInfo".equals(event) || "com.biz.lead.enable".equals(event) || "com.biz.call_recording.enable".equals(event)) {
            refreshUserInfo();
            invalidateOptionsMenu();
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!isLeadAvailable() && current != null && navigationView.getMenu().findItem(R.id.nav_my_lead).isChecked()) {
                // After the state is saved the back stack can't be popped; the switch waits for resume.
                if (getSupportFragmentManager().isStateSaved()) leaveLeadsOnResume = true;
                else openScreen(R.id.nav_home);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (leaveLeadsOnResume) {
            leaveLeadsOnResume = false;
            onAppEvent("updateUserInfo");
        }
    }

    /** Reloads the connected SIMs, shows them in the drawer header and the leads item when leads are available. */
    private void refreshUserInfo() {
        userList = CallLogDbHelper.getInstance(this).getConnectedSims();
        TextView userView = navigationView.getHeaderView(0).findViewById(R.id.tv_nav_user);
        StringBuilder users = new StringBuilder();
        if (userList != null) {
            for (SimDetails sim : userList) {
                if (sim == null) continue;
                if (users.length() > 0) users.append('\n');
                users.append(sim.getUserName() == null ? "" : sim.getUserName())
                        .append("  ").append(sim.getPhoneNumber() == null ? "" : sim.getPhoneNumber());
            }
        }
        userView.setText(users.length() > 0 ? users.toString() : getString(R.string.nav_no_connected_sim));
        navigationView.getMenu().findItem(R.id.nav_my_lead).setVisible(isLeadAvailable());
    }

    private boolean isLeadAvailable() {
        return AppPreferences.getInstance(this).isLeadMenuAvailable();
    }

    private int defaultScreen() {
        return AppPreferences.getInstance(this).getInt("default_screen");
    }
}
