/*
 * Loads the bundled version_desc JSON resource and shows one list row per version in a
 * RecyclerView, with a toast when nothing could be read. loadVersions parses the array and turns
 * each entry into a VersionDescription, building its features, bug and announce texts with
 * buildDescription. showVersions then binds the result to the list. The toolbar acts as the action
 * bar, and its Up button goes back.
 */
package com.rallevo.callyzerbiz.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.adapter.VersionDescAdapter;
import app.call.util.CallUtils;
import app.model.VersionDescription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionDescActivity extends AppCompatActivity {

    private static final String TAG = VersionDescActivity.class.getSimpleName();
    private RecyclerView descList;
    private Toolbar toolbar;
    /**
     * Stays null if the resource cannot be parsed as a JSON array; showVersions treats null the
     * same as an empty list.
     */
    private List<VersionDescription> versions;

    /**
     * Shows the app bar but hides its separate title view, so only the toolbar's own title and
     * subtitle are shown.
     */
    private void initViews() {
        View appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.title);
        descList = findViewById(R.id.desc_list);
        title.setVisibility(View.GONE);
    }

    /**
     * Turns each non-blank string into a "- text" line; for example ["Dark mode", "", "Faster
     * sync"] gives "- Dark mode\n- Faster sync\n". An empty array gives "", and an element that
     * fails getString is skipped.
     */
    private String buildDescription(JSONArray jsonArray) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (!CallUtils.isBlankText(jsonArray.getString(i))) {
                    stringBuilder.append("- ");
                    stringBuilder.append(jsonArray.getString(i));
                    stringBuilder.append("\n");
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Expects an array of objects, each with versionName and optional features, bug and announce
     * objects that each hold a descriptions array.
     */
    private void loadVersions() {
        try {
            String data = CallUtils.readStreamToString(getResources().openRawResource(R.raw.version_desc));
            JSONArray jsonArray = new JSONArray(data);
            List<VersionDescription> versionInfos = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry has its own try, so one bad entry, such as one with no versionName,
                // is dropped and the rest are kept.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    VersionDescription versionInfo = new VersionDescription();
                    versionInfo.setVersion(jsonObject.getString("versionName"));
                    // has() checks only the key; if the section lacks a descriptions array, the
                    // exception drops the whole entry, not just that section.
                    if (jsonObject.has("features")) {
                        String features = buildDescription(jsonObject.getJSONObject("features").getJSONArray("descriptions"));
                        versionInfo.setFeatureDesc(features);
                    }

                    if (jsonObject.has("bug")) {
                        String bug = buildDescription(jsonObject.getJSONObject("bug").getJSONArray("descriptions"));
                        versionInfo.setBugDesc(bug);
                    }

                    if (jsonObject.has("announce")) {
                        String announce = buildDescription(jsonObject.getJSONObject("announce").getJSONArray("descriptions"));
                        versionInfo.setAnnounceDesc(announce);
                    }

                    versionInfos.add(versionInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String message = "readData: exception:=" + ex.getMessage();
                }
            }

            // Rows keep the order of the file, because entries are appended as they are read.
            this.versions = versionInfos;

        } catch (JSONException e) {
            e.printStackTrace();
            String message = "readData: exception:=" + e.getMessage();
        }

    }

    private void showVersions() {
        loadVersions();
        // A list that parsed but kept no entries gets the same toast as a failed read.
        if (versions != null && versions.size() > 0) {
            VersionDescAdapter adapter = new VersionDescAdapter(versions);
            descList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            descList.setAdapter(adapter);
        } else {
            Toast.makeText(this, "No data found..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_desc);
        initViews();
        toolbar.setTitle(getString(R.string.what_new_title));
        toolbar.setSubtitle("v1.17.11");
        // After this call getSupportActionBar returns the toolbar's action bar, which the
        // Up-button setup below relies on.
        setSupportActionBar(toolbar);
        showVersions();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // handle toolbar Up/Back button
            onBackPressed();
            return true; // consume event
        }
        return super.onOptionsItemSelected(item);
    }
}
