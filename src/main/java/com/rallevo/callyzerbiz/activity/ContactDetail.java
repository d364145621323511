package com.rallevo.callyzerbiz.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.call.util.BaseActivity;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * A contact's profile: the "UserData" bundle (Number, Name, first_latter, ImageUrl, CountryCode)
 * gives the header, and the contact's calls are read from the database, newest first.
 */
public class ContactDetail extends BaseActivity {

    private RecyclerView callList;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> finish());

        Bundle userData = getIntent().getBundleExtra("UserData");
        if (userData == null) {
            finish();
            return;
        }
        String number = userData.getString("Number", "");
        String name = userData.getString("Name");
        String initial = userData.getString("first_latter", " ");
        String photo = userData.getString("ImageUrl", "");
        int countryCode = userData.getInt("CountryCode", 0);

        TextView nameText = findViewById(R.id.tv_contact_name);
        TextView numberText = findViewById(R.id.tv_contact_number);
        TextView letterText = findViewById(R.id.tv_contact_letter);
        ImageView photoView = findViewById(R.id.iv_contact_photo);
        callList = findViewById(R.id.rv_contact_calls);
        emptyText = findViewById(R.id.tv_contact_no_calls);

        setTitle(!CallUtils.isBlankText(name) ? name : number);
        nameText.setText(!CallUtils.isBlankText(name) ? name : number);
        // Same display rule as the lists: a positive code is prefixed unless the number has one.
        numberText.setText(countryCode > 0 && !number.contains("+") ? "+" + countryCode + number : number);
        if (!CallUtils.isBlankText(photo)) {
            letterText.setVisibility(View.GONE);
            photoView.setImageURI(Uri.parse(photo));
        } else {
            photoView.setVisibility(View.GONE);
            letterText.setText(initial);
        }

        callList.setLayoutManager(new LinearLayoutManager(this));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            List<CallLogDetailsItem> calls = CallLogDbHelper.getInstance(this).getCallLogsByNumber(number);
            mainHandler.post(() -> showCalls(calls));
        });
    }

    private void showCalls(List<CallLogDetailsItem> calls) {
        if (isFinishing()) {
            return;
        }
        if (calls == null || calls.isEmpty()) {
            callList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            callList.setVisibility(View.VISIBLE);
            callList.setAdapter(new CallRowAdapter(calls));
        }
    }

    /**
     * One row per call: date, time, type and talk time.
     */
    private static class CallRowAdapter extends RecyclerView.Adapter<CallRowAdapter.Holder> {
        private final List<CallLogDetailsItem> calls;

        CallRowAdapter(List<CallLogDetailsItem> calls) {
            this.calls = calls;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_call, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            CallLogDetailsItem call = calls.get(position);
            holder.date.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM, yyyy", call.getDate()));
            holder.time.setText(call.getTime());
            holder.type.setText(call.getCallType());
            long seconds = CallUtils.isBlankText(call.getDuration()) ? 0 : Long.parseLong(call.getDuration());
            holder.duration.setText(CallFormatUtils.formatDuration(seconds));
        }

        @Override
        public int getItemCount() {
            return calls.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView date, time, type, duration;

            Holder(View view) {
                super(view);
                date = view.findViewById(R.id.tv_call_date);
                time = view.findViewById(R.id.tv_call_time);
                type = view.findViewById(R.id.tv_call_type);
                duration = view.findViewById(R.id.tv_call_duration);
            }
        }
    }
}
