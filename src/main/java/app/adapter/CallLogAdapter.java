/*
 * Binds each call log entry in `calls` into a recent-call card, and changes its layout and click
 * wiring depending on whether the host fragment is a CallHistoryFragment or a CallListFragment.
 * onCreateViewHolder inflates the row, and the view holder caches its views; for a
 * CallListFragment it also hides the note and action areas once. onBindViewHolder fills the row
 * through bindCallLog and then attaches click listeners that capture the bound position. Most taps
 * go to the CallLogActionListener given to setListener, while row and name taps start the
 * lead-detail or contact-detail activity directly. All rows share the preferences instance, the
 * two precomputed tints and one ExpandableTextView used to render notes.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.ExpandableTextView;
import com.rallevo.callyzerbiz.activity.ContactDetail;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;

import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.dialer.CallHistoryFragment;
import app.dialer.CallListFragment;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;

import java.util.List;

/**
 * Adapter class to fill the data in call log list
 */
public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {
    /**
     * Used as the prefix of the error report sent when binding a row throws something other than
     * an index error.
     */
    private final String logTag = CallLogAdapter.class.getSimpleName();

    /**
     * Resolved once in the constructor. The recording icon uses primaryTint for every state except
     * 7, which gets missedTint.
     */
    private final ColorStateList primaryTint;
    private final ColorStateList missedTint;
    /**
     * The list is kept by reference, so getItemCount and each bind read whatever it holds at that
     * moment. The fragment's type decides which views are shown and which click handlers are
     * attached.
     */
    Context context;
    List<CallLogDetailsItem> calls;
    Fragment fragment;
    /**
     * Stays null until setListener is called; every forwarding handler checks it, so taps before
     * then do nothing.
     */
    private CallLogActionListener listener;
    private final AppPreferences prefs;

    /**
     * A single instance, built in the constructor with change animation off, renders the notes of
     * every row in bindCallLog.
     */
    private final ExpandableTextView linkifier;

    public CallLogAdapter(Context context, List<CallLogDetailsItem> calls, Fragment fragment) {
        this.context = context;
        this.calls = calls;
        this.fragment = fragment;
        // Feature flags are read from this object at bind and click time, not cached, so a changed
        // lead or recording setting takes effect on the next bind or tap.
        prefs = AppPreferences.getInstance(context);

        ExpandableTextView.Builder linkifierBuilder = new ExpandableTextView.Builder(context);
        linkifierBuilder.setTrimValues(300, 2);
        linkifierBuilder.setMoreColor(ContextCompat.getColor(context, R.color.link_color));
        linkifierBuilder.setLessColor(ContextCompat.getColor(context, R.color.colorPrimary));
        linkifierBuilder.setAnimateChanges(false);

        linkifier = linkifierBuilder.build();

        primaryTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary));
        missedTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.missed_call_red));
    }

    // methods: call btn, sms btn, row click, name click, cr icon click, note area click or note text click, edit note, whatsApp btn, lead add icon.

    //-------------------
    // onClick callback methods
    //-------------------
    private void onCallClicked(int position, View v) {
        if (listener != null)
            listener.onCallClick(position);
    }

    /**
     * Sends lead rows to the lead screen and everything else to the contact screen. For example,
     * an item with getLead() == 1 opens MyLeadDetailActivity only while the lead menu is enabled;
     * with the menu disabled it opens ContactDetail instead.
     */
    private void onRowClicked(int position, View v) {
        CallLogDetailsItem item = calls.get(position);
        if (item != null && item.getLead() == 1 && prefs.isLeadMenuAvailable()) {
            openLeadDetail(item, position);
        } else {
            openContactDetail(calls.get(position));
        }
    }

    private void onSmsClicked(int position, View v) {
        if (listener != null)
            listener.onSmsClick(position);
    }

    /**
     * Uses the same lead-or-contact routing as onRowClicked; a null item falls through to
     * openContactDetail, which ignores null.
     */
    private void onNameClicked(int position, View v) {
        CallLogDetailsItem item = calls.get(position);
        if (item != null && item.getLead() == 1 && prefs.isLeadMenuAvailable()) {
            openLeadDetail(item, position);
        } else {
            openContactDetail(calls.get(position));
        }
    }

    private void onRecordIconClicked(int position, View v) {
        if (listener != null) {
            // The icon is made unclickable while the listener runs and is re-enabled after it
            // returns; with no listener its clickable state is left untouched.
            v.setClickable(false);
            listener.onRecordIconClick(position);
            v.setClickable(true);
        }
    }

    /**
     * Attached only outside CallHistoryFragment, where the whole card acts as the call button.
     */
    private void onCardClicked(int position, View v) {
        if (listener != null)
            listener.onCallClick(position);
    }

    private void onNoteAreaClicked(CallLogViewHolder holder, int position, View v) {
        // Forwards only when the note fits in two lines or fewer; for a longer note this tap does
        // nothing, and the edit icon (onEditNoteClicked) is the way to open the editor.
        if (holder.notesView.getLineCount() <= 2) {
            if (listener != null)
                listener.onNoteClick(position);
        }
    }

    private void onNoteTextClicked(CallLogViewHolder holder, int position, View v) {
        if (holder.notesView.getLineCount() <= 2) {
            if (listener != null)
                listener.onNoteClick(position);
        }
    }

    private void onEditNoteClicked(int position, View v) {
        if (listener != null)
            listener.onNoteClick(position);
    }

    private void onAddLeadClicked(int position, View v) {
        if (listener != null)
            listener.onAddLeadClick(position);
    }

    private void onWhatsAppClicked(int position, View v) {
        if (listener != null)
            listener.onWhatsAppClick(position);
    }

    /**
     * The LeadModel carries an empty first field plus the call's number and SIM number. The
     * adapter position and call type travel as extras for the lead screen.
     */
    private void openLeadDetail(CallLogDetailsItem item, int index) {
        LeadModel leadData = new LeadModel("", item.getPhoneNumber(), item.getSimPhoneNumber());
        Intent i = new Intent(context, MyLeadDetailActivity.class);
        i.putExtra("data1", leadData);
        i.putExtra("selectedPosition", index);
        i.putExtra("screenName", "MainActivity");
        i.putExtra("CallType", item.getCallType());
        context.startActivity(i);
    }

    /**
     * Fills one row from one item and is called only from onBindViewHolder, whose catch blocks
     * handle anything thrown here.
     */
    private void bindCallLog(CallLogViewHolder holder, CallLogDetailsItem callItem) {
        // Set content
        holder.durationView.setText(CallFormatUtils.formatDuration(Long.parseLong(callItem.getDuration())));

        holder.numberView.setText(CallUtils.getFullPhoneNumber(callItem));
        holder.nameView.setText(callItem.getName());

        holder.timeView.setText(callItem.getTime());

        // Handle date setup
        holder.dateView.setText(DateUtils.getDayLabel(callItem.getDate(), "yyyy-MM-dd", "dd MMM"));

        // Handle call type set up
        String callType = callItem.getCallType();
        // Matches the exact labels below; any other label clears the icon, and a null call type
        // throws because a switch on a null String does.
        switch (callType) {
            case "Outgoing":
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_orange_dark));
                holder.callTypeIcon.setImageResource(R.drawable.ic_outgoing);
                break;
            case "Incoming":
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.green));
                holder.callTypeIcon.setImageResource(R.drawable.ic_received);
                break;
            case "Missed":
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.holo_red_light));
                holder.callTypeIcon.setImageResource(R.drawable.ic_missed);
                break;
            case "Rejected":
                holder.callTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                holder.callTypeIcon.setImageResource(R.drawable.ic_rejeceted);
                break;
            default:
                holder.callTypeIcon.setImageResource(0);
                break;
        }
        // Set notes on view
        if (!CallUtils.isBlankText(callItem.getNotes())) {
            // The trimmed note is passed through the shared linkifier, and black text marks real
            // content.
            linkifier.trimText(holder.notesView, callItem.getNotes().trim());

            holder.notesView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        } else {
            // A blank or null note shows a placeholder in the disabled colour, which the note area
            // and text handlers then open for editing.
            holder.notesView.setText("Add Notes");
            holder.notesView.setTextColor(ContextCompat.getColor(context, R.color.disable));
        }

        // The lead and recording icons are set up only on the history screen; on other screens
        // their visibility stays as the view holder left it.
        if (fragment instanceof CallHistoryFragment) {
            // Set Lead icon
            if (prefs.isLeadMenuAvailable() && callItem.getLead() == 0) {
                // Offered only for calls that are not yet leads (lead == 0) and only while the
                // lead menu is enabled.
                holder.leadAddIcon.setVisibility(View.VISIBLE);
            } else {
                holder.leadAddIcon.setVisibility(View.GONE);
            }

            // Set CR icon view; state 8 loads the upload icon, state 7 is tinted red
            if (prefs.isCallRecordingAvailable() && callItem.getCrViewActionState() > -1) {
                // The icon is shown for any state of 0 or above; -1 and lower hide it.
                holder.crIcon.setVisibility(View.VISIBLE);
                try {
                    if (callItem.getCrViewActionState() == 8) {
                        // State 8 is loaded through Glide as an animated GIF instead of a static
                        // drawable.
                        com.bumptech.glide.Glide.with(context).asGif().load(R.drawable.ic_file_upload).into(holder.crIcon);
                    } else {
                        // State 3 maps to the download icon, 5 or 6 to the attachment icon, 1 or 2
                        // to the play icon and 7 to the delete icon. Any other non-negative state
                        // (0, 4 or above 8) passes -1, which is not a resource id, so getDrawable
                        // throws and the catch below hides the icon.
                        holder.crIcon.setImageDrawable(ContextCompat.getDrawable(context, callItem.getCrViewActionState() == 3 ? R.drawable.ic_download_for_offline_24 :
                                (callItem.getCrViewActionState() == 5 || callItem.getCrViewActionState() == 6) ?
                                        R.drawable.ic_media_attach :
                                        (callItem.getCrViewActionState() == 1 || callItem.getCrViewActionState() == 2) ? R.drawable.ic_play_circle_outline_24 :
                                                (callItem.getCrViewActionState() == 7) ? R.drawable.ic_call_recording_delete : -1));

                        holder.crIcon.setImageTintList((callItem.getCrViewActionState() == 7) ? missedTint : primaryTint);
                    }
                }catch (Exception e){
                    // The state value goes into the report message so the failing case can be
                    // identified.
                    ErrorLogger.reportException(context, "Caught exception while setup CRIcon,CR_VIEW_ACTION_STATE:="+ callItem.getCrViewActionState(),e,true);
                    holder.crIcon.setVisibility(View.GONE);
                }
            } else {
                holder.crIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null item does nothing. Otherwise the contact data travels as one Bundle under "UserData",
     * and any failure is only printed.
     */
    private void openContactDetail(CallLogDetailsItem callLogItem) {
        if (callLogItem != null) {
            try {
                Bundle b = new Bundle();
                b.putString("Number", callLogItem.getPhoneNumber());
                b.putString("Name", callLogItem.getName());
                // Holds the first character of a non-blank name, for example "Alpha" gives "A"; a
                // blank or null name stores a single space instead.
                b.putString("first_latter", String.valueOf(!CallUtils.isBlankText(callLogItem.getName()) ? callLogItem.getName().charAt(0) : " "));
                b.putString("ImageUrl", "");
                b.putInt("CountryCode", callLogItem.getCountryCode());
                Intent intentToProfile = new Intent(context, ContactDetail.class);
                intentToProfile.putExtra("UserData", b);
                context.startActivity(intentToProfile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(final CallLogViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Recycled holders may have had their card hidden by an earlier bind, so it is made
        // visible again before each attempt.
        holder.cardView.setVisibility(View.VISIBLE);
        try {
            // A position past the end of the list hides the card instead of binding it.
            if (calls.size() > position)
                bindCallLog(holder, calls.get(position));
            else
                holder.cardView.setVisibility(View.GONE);
        }catch (IndexOutOfBoundsException iOFBEx) {
            // On an index error the exception is wrapped in a CustomException, thrown and caught
            // at once, and the card is hidden.
            iOFBEx.printStackTrace();
            try {
                throw new CustomException(iOFBEx);
            } catch (Exception e) {
                e.printStackTrace();
                holder.cardView.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            // For any other failure the card stays visible with whatever was bound so far. The
            // report has its own try because calls.get(position) can itself throw here.
            e.printStackTrace();
            try {
                ErrorLogger.reportException(context, logTag+" >>> Exception caught >>> CallLogDetailsITem := "+ calls.get(position),e,true);
            }catch (Exception e1){
                e1.printStackTrace();
            }

        }
        // Listeners are attached even when binding failed, and each lambda captures this bind's
        // position, which a later tap uses as the index into calls.
        if (fragment instanceof CallHistoryFragment) {
            holder.callIcon.setOnClickListener(view -> onCallClicked(position, view));
            // The name view and the content area run the same lead-or-contact routing through two
            // identical handlers.
            holder.nameView.setOnClickListener(view -> onRowClicked(position, view));
            holder.contentLayout.setOnClickListener(view -> onNameClicked(position, view));
            holder.crIcon.setOnClickListener(view -> onRecordIconClicked(position, view));
        } else {
            // Outside the history screen only the card gets a call handler, so the call, name,
            // content and recording views get no listener from this bind.
            holder.cardView.setOnClickListener(view -> onCardClicked(position, view));
        }
        // The note, lead, WhatsApp and SMS listeners are attached for every fragment type.
        holder.noteLayout.setOnClickListener(view -> onNoteAreaClicked(holder, position, view));
        holder.notesView.setOnClickListener(view -> onNoteTextClicked(holder, position, view));
        holder.editNoteIcon.setOnClickListener(view -> onEditNoteClicked(position, view));
        holder.leadAddIcon.setOnClickListener(view -> onAddLeadClicked(position, view));
        holder.whatsAppIcon.setOnClickListener(view -> onWhatsAppClicked(position, view));
        holder.smsIcon.setOnClickListener(view -> onSmsClicked(position, view));

    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_recent_calllist, parent, false);
        return new CallLogViewHolder(view);
    }

    public void setListener(CallLogActionListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's record id, or 0 for a position at or past the end of the list.
        return (position < calls.size()) ? calls.get(position).getRecordId() : 0;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Looks up the row's views once so each bind only sets their contents.
     */
    public class CallLogViewHolder extends RecyclerView.ViewHolder {
        TextView durationView;
        TextView nameView;
        TextView numberView;
        TextView timeView;
        TextView dateView;
        public CardView cardView;
        ImageView callTypeIcon;
        ImageView editNoteIcon;
        TextView notesView;
        View bottomDivider;
        RelativeLayout noteLayout;
        ImageView leadAddIcon;
        ImageView whatsAppIcon;
        ImageView callIcon;
        ImageView smsIcon;
        View actionDivider;
        LinearLayout actionLayout;
        RelativeLayout contentLayout;
        ImageView crIcon;

        CallLogViewHolder(View view) {
            super(view);
            RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.layout_recent_call);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            nameView = (TextView) view.findViewById(R.id.tvName);
            numberView = (TextView) view.findViewById(R.id.tvNumber);
            timeView = (TextView) view.findViewById(R.id.tvTime);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            cardView = (CardView) view.findViewById(R.id.card_view);
            callTypeIcon = (ImageView) view.findViewById(R.id.imgCallType);
            editNoteIcon = (ImageView) view.findViewById(R.id.iv_edit_note);
            notesView = (TextView) view.findViewById(R.id.tv_notes);
            bottomDivider = view.findViewById(R.id.bottom_divider);
            noteLayout = (RelativeLayout) view.findViewById(R.id.layout_note);
            leadAddIcon = (ImageView) view.findViewById(R.id.iv_lead_add);
            whatsAppIcon = (ImageView) view.findViewById(R.id.iv_wp_sent);
            callIcon = (ImageView) view.findViewById(R.id.iv_call);
            smsIcon = (ImageView) view.findViewById(R.id.iv_sms_sent);
            actionDivider = view.findViewById(R.id.action_divider);
            actionLayout = (LinearLayout) view.findViewById(R.id.layout_action);
            contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
            crIcon = (ImageView) view.findViewById(R.id.ivCrIcon);
            // The call list screen shows no note or action row
            if (CallLogAdapter.this.fragment instanceof CallListFragment) {
                // Nothing in bindCallLog makes these views visible again, so they stay hidden for
                // this holder's lifetime. The bottom divider is INVISIBLE rather than GONE, so it
                // keeps its space.
                noteLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                actionDivider.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.INVISIBLE);
                crIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every callback receives the adapter position captured when the row was bound.
     */
    public interface CallLogActionListener {
        void onRecordIconClick(int position);

        void onWhatsAppClick(int position);

        void onNoteClick(int position);

        void onSmsClick(int position);

        void onCallClick(int position);

        void onAddLeadClick(int position);
    }
}
