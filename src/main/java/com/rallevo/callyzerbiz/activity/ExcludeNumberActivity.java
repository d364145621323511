package com.rallevo.callyzerbiz.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallevo.callyzerbiz.R;

import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the numbers the company excludes from the reports, as the dashboard last fetched them
 * from the server (MainActivity.excludedContactDetails). Opened from the dashboard's exclude link.
 */
public class ExcludeNumberActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_exclude_number_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.dash_exclude_title);
        toolbar.setNavigationOnClickListener(view -> finish());

        // One row per excluded number: the name (or the number when there is none) over the number
        // with its country code.
        List<Map<String, String>> rows = new ArrayList<>();
        if (MainActivity.excludedContactDetails != null) {
            for (ContactDetailsItem contact : MainActivity.excludedContactDetails) {
                String number = contact.getPhoneNumber();
                if (contact.getCountryCode() > 0 && !number.contains("+")) {
                    number = "+" + contact.getCountryCode() + number;
                }
                Map<String, String> row = new HashMap<>();
                row.put("name", CallUtils.isBlankText(contact.getName()) ? number : contact.getName());
                row.put("number", number);
                rows.add(row);
            }
        }
        ListView listView = findViewById(R.id.lv_exclude_list);
        TextView emptyView = findViewById(R.id.tv_empty);
        emptyView.setText(R.string.data_not_available);
        listView.setEmptyView(emptyView);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
