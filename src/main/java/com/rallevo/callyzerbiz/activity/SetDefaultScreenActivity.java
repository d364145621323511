/*
 * Lets the user pick which screen the app opens on by default, kept as the int preference
 * "default_screen" (111 home, 112 dashboard, 113 my lead). onCreate binds the views, checks the
 * radio button that matches the stored code, and only then attaches the change listener. A new
 * choice saves its code, shows a toast, calls CallUtils.syncDeviceSettings and closes the screen.
 */
package com.rallevo.callyzerbiz.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallevo.callyzerbiz.R;

import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;

public class SetDefaultScreenActivity extends BaseActivity  {
    RadioGroup screenGroup;
    RadioButton homeButton, dashboardButton, leadButton;
    Toolbar toolbar;
    private AppPreferences prefs;

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_screen);

        initViews();

        // Must run before the listener is attached on the next line; otherwise the setChecked call
        // inside would fire onScreenSelected, rewrite the preference and finish the activity as
        // soon as it opens.
        restoreSelection();

        screenGroup.setOnCheckedChangeListener((group, checkedId) -> onScreenSelected(group, checkedId));

        toolbar.setTitle(R.string.default_screen);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, then still falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        screenGroup = findViewById(R.id.rgScreen);
        homeButton = findViewById(R.id.rbHome);
        dashboardButton = findViewById(R.id.rbDashboard);
        leadButton = findViewById(R.id.rbLead);
        toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.rg_sync_notification).setVisibility(View.GONE);
        prefs = AppPreferences.getInstance(this);
    }

    /**
     * Any stored value other than 0, 111, 112 or 113 leaves every radio button unchecked.
     */
    private void restoreSelection() {
        // An unset value (0) falls back to the home screen
        if (prefs.getInt("default_screen") == 111 || prefs.getInt("default_screen") == 0) {
            homeButton.setChecked(true);
        } else if (prefs.getInt("default_screen") == 112) {
            dashboardButton.setChecked(true);
        } else if (prefs.getInt("default_screen") == 113) {
            leadButton.setChecked(true);
        }
    }

    /**
     * Only the three known button ids write a code; an id matching no case leaves msg as "Home"
     * and saves nothing, but still shows the toast, syncs and finishes.
     */
    private void onScreenSelected(RadioGroup radioGroup, int radioId) {
        String msg = "Home";
        switch (radioId) {
            case R.id.rbHome:
                msg = "Home screen set as the default screen successfully.";
                AppPreferences.getInstance(this).saveInt("default_screen", 111);
                break;
            case R.id.rbDashboard:
                msg = "Dashboard screen set as the default screen successfully.";
                AppPreferences.getInstance(this).saveInt("default_screen", 112);
                break;
            case R.id.rbLead:
                msg = "My Lead screen set as the default screen successfully.";
                AppPreferences.getInstance(this).saveInt("default_screen", 113);
                break;
        }
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
        // Runs after the preference write, so the sync call happens with the new code already
        // stored.
        CallUtils.syncDeviceSettings(this );
        finish();
    }


    private void onBackClicked(View view) {
        finish();
    }
}
