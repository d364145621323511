/*
 * Shows a list of contacts where each row holds a name, a formatted phone number, a call-type icon
 * and a nested vertical list of that contact's call logs. Each bind picks the icon from the
 * entry's direction and its first call log. It then builds a fresh inner adapter on a view pool
 * shared by all rows, and wires the copy, SMS, WhatsApp and call buttons. Every action builds the
 * same international number from the country code and the phone number.
 */
package app.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;

import app.callback.CallbackAdapter;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.model.CallLogEntry;

import java.util.List;

/**
 * The entry list is kept by reference, so anyone changing it must notify this adapter for the rows
 * to update.
 */
public class CallLogAdapter3 extends RecyclerView.Adapter<CallLogAdapter3.CallLogViewHolder> {

    private List<CallLogEntry> items;
    /**
     * One pool is handed to every row's nested list, so inner row views scrapped in one row can be
     * reused by another instead of being inflated again.
     */
    private RecyclerView.RecycledViewPool sharedPool;
    /**
     * Used for colors, toasts and intents, and it must be an Activity whenever the WhatsApp or
     * call button is tapped, because those handlers cast it.
     */
    private Context context;

    public CallLogAdapter3(List<CallLogEntry> items, Context context) {
        this.context = context;
        this.items = items;
        sharedPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is ignored because getItemViewType is not
        // overridden.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_never_attend_received, parent, false);
        return new CallLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        // Final so the click listeners below capture this row's entry; listeners are replaced on
        // every bind, so a recycled holder never acts on the entry it showed before.
        final  CallLogEntry item = items.get(position);


        holder.nameText.setText(item.getName());

        // Adds "+" and the country code only when the code is positive and the number has no plus
        // yet. For example, code 44 with "12345" gives "+4412345", code 44 with "+4412345" stays
        // unchanged, and code 0 leaves the number as it is.
        String number = item.getCountryCode()>0 && !item.getPhoneNumber().contains("+")? "+"+item.getCountryCode()+item.getPhoneNumber() : item.getPhoneNumber();

        holder.numberText.setText(number);


        // Set call type icon: only for incoming call
        if (item.isIncoming()) {
            // An incoming entry with no call logs is shown as missed.
            if (item.getCallLogs() == null || item.getCallLogs().size() <= 0) {
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
            } else {
                // Only the first call log decides the icon, and the match below is on exact,
                // case-sensitive strings.
                String type = item.getCallLogs().get(0).getCallType();
                switch (type) {
                    case "Missed":
                        holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                        holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
                        break;

                    case "Incoming":
                        holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                        holder.callTypeIcon.setImageResource(R.drawable.ic_received);
                        break;

                    case "Rejected":
                        holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                        holder.callTypeIcon.setImageResource(R.drawable.ic_rejeceted);
                        break;

                    // Any other type string falls back to the missed icon and color.
                    default:
                        holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                        holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
                        break;
                }
            }
        }else{
            // Outgoing entries always get the orange outgoing icon, whatever their call logs hold.
            holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
            holder.callTypeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        // --- Step 1: Setup LayoutManager ---
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        // The prefetch hint is capped at 5, so a row with 12 logs asks for 5 and a row with 3 logs
        // asks for 3.
        int visibleItemCount = Math.min(item.getCallLogs().size(), 5); // ✅ Show max 5 items
        layoutManager.setInitialPrefetchItemCount(visibleItemCount);
        holder.callList.setLayoutManager(layoutManager);

        // --- Step 2: Set shared RecyclerView.RecycledViewPool ---
        holder.callList.setRecycledViewPool(sharedPool);

        // --- Step 3: Set nested adapter with data ---
        NeverAttendAdapter nestedCallAdapter = new NeverAttendAdapter(item.getCallLogs(), context, item.isIncoming());
        // A new layout manager and inner adapter are made on every bind, so the nested list starts
        // fresh each time a row is rebound.
        holder.callList.setAdapter(nestedCallAdapter);

        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check uses the raw number, while the copied value is trimmed.
                if (!CallUtils.isBlankText(item.getPhoneNumber())) {

                    // Like the displayed number, this prefixes the code only when the number has
                    // no plus sign yet, and it trims the number first.
                    CallUtils.copyToClipboard(context,item.getCountryCode()>0 && !item.getPhoneNumber().contains("+")? "+"+item.getCountryCode()+item.getPhoneNumber().trim():item.getPhoneNumber().trim());
                } else {
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CallUtils.isBlankText(item.getPhoneNumber())) {

                    try {
                        // Opens whatever app handles an sms: URI; if starting it throws, the error
                        // is printed and a toast is shown. A blank number is ignored with no
                        // message.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.fromParts("sms", item.getCountryCode()>0 && !item.getPhoneNumber().contains("+")? "+"+item.getCountryCode()+item.getPhoneNumber().trim():item.getPhoneNumber().trim(), null)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.intent_action_error, Toast.LENGTH_SHORT).show();

                    }

                }
            }
        });

        holder.whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both the contact number and the SIM number; if either is missing, the
                // generic error toast is shown.
                if (!CallUtils.isBlankText(item.getPhoneNumber()) && !CallUtils.isBlankText(item.getSimNumber())) {

                    new DialogHelper().showWhatsappDialog((Activity) context, item.getSimNumber(), item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+") ? "+"+item.getCountryCode()+item.getPhoneNumber().trim() : item.getPhoneNumber().trim());

                } else {
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CallUtils.isBlankText(item.getPhoneNumber())) {

                    // Without the CALL_PHONE permission granted, the tap does nothing here: no
                    // toast and no permission request.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        // The number is dialed only after the user confirms, from the callback's
                        // onEnd.
                        DialogHelper.showConfirmDialog((Activity) context, context.getString(R.string.call_message), new CallbackAdapter() {
                            @Override
                            public void onEnd() {
                                CallUtils.callNumber(context,item.getCountryCode()>0 && !item.getPhoneNumber().contains("+")? "+"+item.getCountryCode()+item.getPhoneNumber().trim():item.getPhoneNumber().trim());
                            }
                        });
                    }

                } else {
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
        }

    @Override
    public int getItemCount() {
        // One outer row per entry; nested call logs are not counted.
        return items.size();
    }

    /**
     * Looks up the child views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class CallLogViewHolder extends RecyclerView.ViewHolder {
        RecyclerView callList;
        TextView nameText, numberText;
        ImageView copyButton, smsButton, whatsAppButton, callTypeIcon, callButton;

        public CallLogViewHolder(View itemView) {
            super(itemView);
            callTypeIcon = itemView.findViewById(R.id.imgCallType);
            copyButton = itemView.findViewById(R.id.iv_copy);
            smsButton = itemView.findViewById(R.id.iv_sms_sent);
            whatsAppButton = itemView.findViewById(R.id.iv_wp_sent);
            callButton = itemView.findViewById(R.id.iv_call);
            nameText = itemView.findViewById(R.id.tvName);
            numberText = itemView.findViewById(R.id.tvNumber);
            callList = itemView.findViewById(R.id.rv_call_list);
        }
    }
}
