/*
 * Renders a list of leads in a RecyclerView: name, primary and alternate numbers, description, tag
 * chips, added and modified dates, status with callback time, a last-call summary, the note, the
 * attempt count and a serial number. onBindViewHolder calls bindLeadDetails for the text and
 * visibility, rebuilds the tag chips, and wires each icon to a private handler that passes the row
 * position to one CallStateListener, whose call-state methods are reused as plain click events.
 * The row and note handlers also store that position in static fields shared by every instance of
 * the adapter. No handler forwards anything until setListener has been called.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.ExpandableTextView;

import app.callback.CallStateListener;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.dialer.MyLeadFragment;
import app.model.LeadModel;

import java.util.ArrayList;

public class LeadAdapter extends RecyclerView.Adapter<LeadAdapter.LeadViewHolder> {

    private ArrayList<LeadModel> leads;
    /**
     * Position of the last row whose main area or edit icon was tapped while a listener was set;
     * -1 means none yet.
     */
    public static int selectedRow = -1;
    /**
     * Position of the last row whose note edit icon or add-note area was tapped while a listener
     * was set; -1 means none yet.
     */
    public static int selectedNoteRow = -1;
    private CallStateListener listener;
    /**
     * An ExpandableTextView built once in the constructor and used only in bindLeadDetails to trim
     * note text into a more/less view.
     */
    private final ExpandableTextView imageLoader;
    Context context;

    /**
     * Configures the note trimmer once per adapter rather than per row: setTrimValues(300, 2), the
     * link color for the "more" toggle, the primary color for "less", and change animation turned
     * off.
     */
    public LeadAdapter(Context context, ArrayList<LeadModel> leads, String s) {
        this.context = context;
        this.leads = leads;
        ExpandableTextView.Builder builder = new ExpandableTextView.Builder(context);
        builder.setTrimValues(300, 2);
        builder.setMoreColor(ContextCompat.getColor(context, R.color.link_color));
        builder.setLessColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setAnimateChanges(false);
        imageLoader = builder.build();
    }

    @Override
    public LeadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowitem_my_lead, parent, false);
        return new LeadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeadViewHolder holder, final int position) {
        LeadModel lead = leads.get(position);
            // Resets the spinner that onCallClick turns on; holders are recycled, so without this
            // a reused row could keep showing it.
            holder.progressBar.setVisibility(View.GONE);
            bindLeadDetails(holder, position);
            try {
                // Chips are created fresh on every bind, so chips left by the lead this holder
                // showed before are removed first; otherwise they would pile up.
                if (holder.tagLayout.getChildCount() > 0) {
                    holder.tagLayout.removeAllViews();
                }
                // The chip area is shown only when the lead has at least one tag. A null leadTags
                // list throws here and is caught below, so no chips are added.
                if (leads.get(position).leadTags.size() > 0) {
                    holder.tagRootLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.tagRootLayout.setVisibility(View.GONE);
                }
                for (int i = 0; i < leads.get(position).leadTags.size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and padding are raw pixel values, while setTextSize(12) is in sp;
                    // each chip gets 15 px of space on its right and 15 px of padding on all
                    // sides.
                    params.setMargins(0, 0, 15, 0);

                    TextView textView = new TextView(context);
                    textView.setText(leads.get(position).leadTags.get(i));
                    textView.setTextSize(12);
                    textView.setPadding(15, 15, 15, 15);
                    textView.setLayoutParams(params);
                    textView.setBackground(ContextCompat.getDrawable(context, R.drawable.all_corners_rounder_gray_color));


                    holder.tagLayout.addView(textView);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each handler receives the position captured during this bind. Mapping of icon to
            // listener event: whatsapp to onEnded, row to onRecording, call to onAnswered, edit to
            // onMissed, note edit and add note to onRinging, copy to onRejected, mail to
            // onOutgoing.
            holder.whatsappIcon.setOnClickListener(view -> onWhatsappClick(position, view));
            holder.mainLayout.setOnClickListener(view -> onRowClick(position, view));
            holder.leaderCallIcon.setOnClickListener(view -> onCallClick(lead, holder, position, view));
            holder.editIcon.setOnClickListener(view -> onEditClick(position, view));
            holder.lastCallNoteEditIcon.setOnClickListener(view -> onNoteEditClick(position, view));
            holder.addNoteLayout.setOnClickListener(view -> onAddNoteClick(position, view));
            holder.copyIcon.setOnClickListener(view -> onCopyClick(position, view));

            // The mail icon is tinted primary when an email exists and red when it is blank; it is
            // clickable in both cases and forwards the position either way.
            if (!CallUtils.isBlankText(lead.email)) {
                holder.mailIcon.setImageTintList(ContextCompat.getColorStateList(context, R.color.colorPrimary));
            } else {
                holder.mailIcon.setImageTintList(ContextCompat.getColorStateList(context, R.color.missed_call_red_1));

            }
            holder.mailIcon.setOnClickListener(view -> onMailClick(position, view));

            // The last row hides its divider; INVISIBLE keeps the divider's space in the layout,
            // unlike GONE.
            if (position == leads.size() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

    }

    private void onWhatsappClick(int pos, View view) {
        if (listener != null) {
            listener.onEnded(pos);
        }

    }

    /**
     * selectedRow changes only when a listener is set, so a tap with no listener leaves the stored
     * position as it was.
     */
    private void onRowClick(int pos, View view) {
        if (listener != null) {
            selectedRow = pos;
            listener.onRecording(pos);
        }
    }

    /**
     * Does nothing when the lead has no number. Otherwise the no-call placeholder is replaced by
     * the spinner before the listener is told, and both stay that way until the row is rebound.
     */
    private void onCallClick(LeadModel lead, LeadViewHolder holder, int pos, View view) {
        if (listener != null ) {
            if (!CallUtils.isBlankText(lead.number)) {
                holder.noCallLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                listener.onAnswered(pos);
            }
        }
    }

    private void onEditClick(int pos, View view) {
        if (listener != null) {
            selectedRow = pos;
            listener.onMissed(pos);
        }
    }

    /**
     * Same event and stored position as onAddNoteClick; the listener gets onRinging for both.
     */
    private void onNoteEditClick(int pos, View view) {
        if (listener != null) {
            selectedNoteRow = pos;
            listener.onRinging(pos);
        }
    }

    private void onAddNoteClick(int pos, View view) {
        if (listener != null) {
            selectedNoteRow = pos;
            listener.onRinging(pos);
        }
    }

    /**
     * The copy icon is reported as onRejected with the row position.
     */
    private void onCopyClick(int pos, View view) {
        if (listener != null) {
            listener.onRejected(pos);
        }
    }


    private void onMailClick(int pos, View view) {
        if (listener != null) {
            listener.onOutgoing(pos);
        }
    }

    /**
     * Sets every text and visibility in the row from the lead at position. Most optional sections
     * are shown in one branch and hidden in the other because holders are recycled; a branch that
     * only showed a view would leave a stale value in a reused row.
     */
    private void bindLeadDetails(LeadViewHolder holder, int position) {
        LeadModel lead = leads.get(position);

        // Builds the display name from first name (or empty) plus a space and the last name when
        // present: first "A", last "B" gives "A B"; last name alone gives " B" with a leading
        // space.
        if (!CallUtils.isBlankText(lead.firstName)) {
            holder.nameView.setText(lead.firstName);
        } else {
            holder.nameView.setText("");
        }
        if (!CallUtils.isBlankText(lead.lastName)) {
            String name = holder.nameView.getText().toString();
            holder.nameView.setText(name + " " + lead.lastName);
        }
        String number = "";
        // Prefixes "+" and the country code when a code is set: code 91 with number 9876543210
        // shows "+919876543210"; with a blank code the number is shown as stored.
        if (CallUtils.isBlankText(lead.countryCode)) {
            number = lead.number;
        } else {
            number = "+" + lead.countryCode + lead.number;
        }
        holder.phoneView.setText(number);

        String alternativeNum = "";
        // The alternate number and its icon appear only for a non-blank alterNumber, formatted the
        // same way as the primary number; otherwise the text is cleared and both are removed from
        // layout.
        if (!CallUtils.isBlankText(lead.alterNumber)) {


            if (CallUtils.isBlankText(lead.alterCountryCode)) {
                alternativeNum = lead.alterNumber;
            } else {
                alternativeNum = "+" + lead.alterCountryCode + lead.alterNumber;
            }
            holder.alterNumberView.setText(alternativeNum);

            holder.alterNumberView.setVisibility(View.VISIBLE);
            holder.alternativeNumIcon.setVisibility(View.VISIBLE);

        }else {
            holder.alterNumberView.setText("");
            holder.alterNumberView.setVisibility(View.GONE);
            holder.alternativeNumIcon.setVisibility(View.GONE);
        }


        // The description text is replaced only when present; when blank the whole section is
        // hidden, so the stale text left in the view is never shown.
        if (!CallUtils.isBlankText(lead.description)) {
            holder.detailsView.setText(lead.description);
            holder.detailLayout.setVisibility(View.VISIBLE);
        } else {
            holder.detailLayout.setVisibility(View.GONE);
        }

        // createdDate is trimmed before formatting, and the formatted result is trimmed again
        // before display.
        if (!CallUtils.isBlankText(lead.createdDate)) {
            try {
                String selectedCallLogDate = DateUtils.formatUtcDate(lead.createdDate.trim());
                holder.addedDateLabel.setVisibility(View.VISIBLE);
                holder.addedDateValue.setVisibility(View.VISIBLE);
                holder.addedDateValue.setText(selectedCallLogDate.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.addedDateLabel.setVisibility(View.GONE);
            holder.addedDateValue.setVisibility(View.GONE);
        }

        // Unlike the added date, a null or blank formatted modified date hides the label and value
        // instead of showing empty text.
        if (!CallUtils.isBlankText(lead.modifiedDate)) {
            try {
                String selectedCallLogDate = DateUtils.formatUtcDate(lead.modifiedDate.trim());
                if (selectedCallLogDate == null || CallUtils.isBlankText(selectedCallLogDate)) {
                    holder.modifiedDateLabel.setVisibility(View.GONE);
                    holder.modifiedDateValue.setVisibility(View.GONE);
                } else {
                    holder.modifiedDateLabel.setVisibility(View.VISIBLE);
                    holder.modifiedDateValue.setVisibility(View.VISIBLE);
                    holder.modifiedDateValue.setText(selectedCallLogDate.trim());

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.modifiedDateLabel.setVisibility(View.GONE);
            holder.modifiedDateValue.setVisibility(View.GONE);
        }

        // Shows the status alone, or the status, a newline and the callback time when one is set:
        // status "S" and time "T" display as two lines, "S" then "T".
        if (!CallUtils.isBlankText(lead.status)) {
            holder.statusLabel.setVisibility(View.VISIBLE);
            holder.statusValue.setVisibility(View.VISIBLE);
            holder.statusValue.setText(lead.status);

            try{
                if (!CallUtils.isBlankText(lead.callBackTime)) {
                    holder.statusValue.setText(lead.status + "\n" + lead.callBackTime);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        } else {
            holder.statusLabel.setVisibility(View.GONE);
            holder.statusValue.setVisibility(View.GONE);
        }


        // The whole last-call block depends only on lastCallTime: when present it shows caller
        // name, number, date, time, type, duration and type icon; when blank the no-call
        // placeholder is shown instead.
        if (!CallUtils.isBlankText(lead.lastCallTime)) {
            holder.lastCallNameView.setText(lead.callerName);
            holder.lastCallNumberView.setText(lead.callerNumber);

            // lastCallTime is parsed with the pattern "yyyy-MM-dd HH:mm:ss" twice, once into a
            // long date "dd MMMM yyyy" and once into a 12-hour time "hh:mm aa" with AM/PM marker.
            String selectedCallLogDate = DateUtils.getDayLabel(lead.lastCallTime, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy");
            String selectedCallLogTime = DateUtils.getDayLabel(lead.lastCallTime, "yyyy-MM-dd HH:mm:ss", "hh:mm aa");

            // The date string is passed through getDayLabel again with the same input and output
            // pattern before display.
            holder.lastCallDateView.setText(DateUtils.getDayLabel(selectedCallLogDate, "dd MMMM yyyy", "dd MMMM yyyy"));
            holder.lastCallTimeView.setText(selectedCallLogTime);
            holder.lastCallTypeView.setText(lead.callType);
            // A blank duration shows "0h 0m 0s", so the field never keeps text from a recycled
            // row.
            if (!CallUtils.isBlankText(lead.duration)) {
                holder.lastCallDurationView.setText(lead.duration);
            } else {
                holder.lastCallDurationView.setText("0h 0m 0s");
            }


            // Any other call type, or a null one, leaves the icon and tint from the recycled
            // holder.
            switch (lead.callType != null ? lead.callType : "") {
                case "Outgoing":
                    holder.lastCallTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.outgoing_call_orange));
                    holder.lastCallTypeIcon.setImageResource(R.drawable.ic_outgoing);
                    break;
                case "Missed":
                    holder.lastCallTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.missed_call_red));
                    holder.lastCallTypeIcon.setImageResource(R.drawable.ic_missed);
                    break;
                case "Rejected":
                    holder.lastCallTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.rejected_call));
                    holder.lastCallTypeIcon.setImageResource(R.drawable.ic_rejeceted);
                    break;

                case "Incoming":
                    holder.lastCallTypeIcon.setColorFilter(ContextCompat.getColor(context, R.color.incoming_call_green));
                    holder.lastCallTypeIcon.setImageResource(R.drawable.ic_received);
                    break;
            }

            holder.lastCallDetailText.setVisibility(View.VISIBLE);
            holder.lastCallChildLayout.setVisibility(View.VISIBLE);
            holder.noCallLayout.setVisibility(View.GONE);
        } else {
            holder.noCallLayout.setVisibility(View.VISIBLE);
            holder.lastCallChildLayout.setVisibility(View.GONE);
            holder.lastCallDetailText.setVisibility(View.GONE);
        }

        // A non-blank note is shown through the trimmer. Its edit icon appears only when the
        // lead's caller number is in the static MyLeadFragment.mobileNumbers list; a null or empty
        // list hides it.
        if (!CallUtils.isBlankText(lead.note)) {
            holder.editNoteLayout.setVisibility(View.VISIBLE);
            imageLoader.trimText(holder.lastCallNotesView, lead.note);

            if(MyLeadFragment.mobileNumbers != null && MyLeadFragment.mobileNumbers.size()>0 && MyLeadFragment.mobileNumbers.contains(lead.callerNumber))
            {
                holder.lastCallNoteEditIcon.setVisibility(View.VISIBLE);
            }else {
                holder.lastCallNoteEditIcon.setVisibility(View.GONE);
            }
        } else {
            holder.editNoteLayout.setVisibility(View.GONE);

        }

        // Add-note is offered only when the lead has a last call but no note, and only for caller
        // numbers in that same list. Since the edit-note layout needs a note and this one needs
        // none, a row never shows both.
        if (CallUtils.isBlankText(lead.note) && !CallUtils.isBlankText(lead.lastCallTime)) {

            if(MyLeadFragment.mobileNumbers != null && MyLeadFragment.mobileNumbers.size()>0 && MyLeadFragment.mobileNumbers.contains(lead.callerNumber))
            {
                holder.addNoteLayout.setVisibility(View.VISIBLE);
            }else {
                holder.addNoteLayout.setVisibility(View.GONE);
            }
        } else {
            holder.addNoteLayout.setVisibility(View.GONE);
        }

        // The attempt count is shown as a plain number; the serial number gets a "#" prefix, so
        // serial 12 shows "#12".
        holder.attemptsCountView.setText(String.valueOf(lead.noOfAttempts));
        holder.srNoView.setText("#"+lead.serialNumber);

    }


    /**
     * Until this is called every row action handler does nothing, because each one checks for a
     * null listener first.
     */
    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return leads.size();
    }


    /**
     * Looks up the row's views once per holder so that binding only sets values and visibility.
     * The attempts info click is wired here because its dialog is the same for every lead.
     */
    public class LeadViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView phoneView;
        TextView detailsView;

        LinearLayout detailLayout;
        LinearLayout tagLayout;
        LinearLayout tagRootLayout;

        TextView addedDateLabel;
        TextView addedDateValue;
        TextView modifiedDateLabel;
        TextView modifiedDateValue;
        TextView statusLabel;
        TextView statusValue;
        ProgressBar progressBar;
        TextView lastCallNameView;
        TextView lastCallNumberView;
        TextView lastCallDateView;
        TextView lastCallTimeView;
        TextView lastCallDurationView;
        TextView lastCallTypeView;
        ImageView lastCallTypeIcon;
        TextView lastCallNotesView;
        LinearLayout editNoteLayout;
        TextView lastCallDetailText ;
        LinearLayout noCallLayout;
        LinearLayout lastCallChildLayout;
        LinearLayout addNoteLayout;
        LinearLayout mainLayout;
        LinearLayout attemptsLayout;
        TextView attemptsCountView;


        ImageView leaderCallIcon;
        ImageView whatsappIcon;
        ImageView editIcon;
        ImageView copyIcon;
        ImageView mailIcon;
        ImageView lastCallNoteEditIcon;
        View dividerView;
        TextView alterNumberView;
        ImageView alternativeNumIcon;
        TextView srNoView;

        public LeadViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tvName);
            phoneView = itemView.findViewById(R.id.tvPhoneNumber);

            detailsView = itemView.findViewById(R.id.tvDetails);
            detailLayout = itemView.findViewById(R.id.ll_detail);

            tagLayout = itemView.findViewById(R.id.ll_leadTag);
            tagRootLayout = itemView.findViewById(R.id.ll_leadTag_root);


            LinearLayout addedDateLayout = itemView.findViewById(R.id.ll_added_date);
            addedDateLabel = itemView.findViewById(R.id.tv_added_date_text);
            addedDateValue = itemView.findViewById(R.id.tv_added_date_value);


            LinearLayout modifiedDateLayout = itemView.findViewById(R.id.ll_modified_date);
            modifiedDateLabel = itemView.findViewById(R.id.tv_modified_date_text);
            modifiedDateValue = itemView.findViewById(R.id.tv_modified_date_value);


            LinearLayout statusLayout = itemView.findViewById(R.id.ll_call_type_duration);
            statusLabel = itemView.findViewById(R.id.tv_modified_date_status);
            statusValue = itemView.findViewById(R.id.tv_modified_date_status_value);

            progressBar = itemView.findViewById(R.id.progress_more);

            lastCallNameView = itemView.findViewById(R.id.tvLastCallName);
            lastCallNumberView = itemView.findViewById(R.id.tvLastCallNumber);
            lastCallDateView = itemView.findViewById(R.id.tvLastCallDate);
            lastCallTimeView = itemView.findViewById(R.id.tvLastCallTime);
            lastCallDurationView = itemView.findViewById(R.id.tvLastCallDuration);
            lastCallTypeView = itemView.findViewById(R.id.tvLastCallType);
            lastCallTypeIcon = itemView.findViewById(R.id.imgLastCallType);
            lastCallNotesView = itemView.findViewById(R.id.tvLastCallNotes);
            editNoteLayout = itemView.findViewById(R.id.llEditNote);
            lastCallDetailText = itemView.findViewById(R.id.tv_last_call_detail_text);
            noCallLayout = itemView.findViewById(R.id.ll_no_call);
            lastCallChildLayout = itemView.findViewById(R.id.ll_last_call_child_view);
            addNoteLayout = itemView.findViewById(R.id.llAddNote);
            ImageView addNoteImage = itemView.findViewById(R.id.img_add_comment);
            mainLayout = itemView.findViewById(R.id.ll_main_view);
            LinearLayout mainLastCallDetailLayout = itemView.findViewById(R.id.ll_main_last_call_detail);
            attemptsLayout = itemView.findViewById(R.id.layout_attempts);
            attemptsCountView = itemView.findViewById(R.id.tv_attempts_count);

            // Handled inside the holder instead of forwarding to the listener, so it works even
            // when no listener is set.
            attemptsLayout.setOnClickListener(view -> showAttemptsInfo(view));
            //Buttons
            leaderCallIcon = itemView.findViewById(R.id.img_leader_call);
            whatsappIcon = itemView.findViewById(R.id.img_whatsapp);
            editIcon = itemView.findViewById(R.id.img_edit);
            copyIcon = itemView.findViewById(R.id.img_copy);
            mailIcon = itemView.findViewById(R.id.img_mail);
            lastCallNoteEditIcon = itemView.findViewById(R.id.iv_last_call_note_edit);
            dividerView = itemView.findViewById(R.id.item_divider);
            alterNumberView  = itemView.findViewById(R.id.tvAlterNumber);
            ImageView alternativePhoneIcon  = itemView.findViewById(R.id.iv_primary_num);
            alternativeNumIcon = itemView.findViewById(R.id.iv_alternative_num);
            srNoView = itemView.findViewById(R.id.tv_sr_no);


        }

        /**
         * Builds the dialog with the adapter's context; the OK button only dismisses it and
         * nothing is reported back.
         */
        private void showAttemptsInfo(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("No of Attempts");
            builder.setMessage("It's number of outgoing calls made to the lead");
            builder.setPositiveButton(context.getString(R.string.btn_ok), (dialogInterface, i) -> dialogInterface.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
