/*
 * Shows contacts with check boxes for picking at most five, keeping the picks in the static
 * selectedContacts list shared by every instance of this adapter. The constructor merges
 * CompareFragment.selectedContacts into that list without duplicates. It then writes the count
 * onto CompareFragment.doneButton, which must already exist. Each row tap flips a per-position
 * flag in checked, adds the contact to or removes it from selectedContacts, and refreshes the
 * button label. getView marks again any row whose contact is already in the list.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevo.callyzerbiz.R;

import app.call.util.CallUtils;
import app.dialer.CompareFragment;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionAdapter extends BaseAdapter {

    /**
     * Being static, the picks outlive the adapter and build up across instances. Membership goes
     * through the contacts' equals, via contains and remove.
     */
    public static List<ContactDetailsItem> selectedContacts = new ArrayList<ContactDetailsItem>();
    ArrayList<ContactDetailsItem> contacts = new ArrayList<ContactDetailsItem>();
    Context context;
    /**
     * Sized once to contacts.size(). getView and the click handler index it by row position.
     */
    private boolean[] checked;
    private String tag = "ContactSelectionAdapter";
    public ContactSelectionAdapter(Context context, ArrayList<ContactDetailsItem> contacts, Dialog dialog) {
        this.context = context;
        this.contacts = contacts;
        checked = new boolean[contacts.size()];


        // Every row starts unchecked. getView then marks rows again from selectedContacts.
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }


        // Contacts already chosen in CompareFragment are merged in, skipping any already present,
        // so earlier picks are kept without being doubled.
        for (int i = 0; i < CompareFragment.selectedContacts.size(); i++) {
            if (!selectedContacts.contains(CompareFragment.selectedContacts.get(i))) {
                selectedContacts.add(CompareFragment.selectedContacts.get(i));
            }
        }

        updateDoneButton();
    }

    private void updateDoneButton() {
        // The label is the done string with the pick count appended in parentheses. For example,
        // three picks append "(3)".
        CompareFragment.doneButton.setText(this.context.getResources().getString(R.string.done) + "(" + selectedContacts.size() + ")");
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactSelectionViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ContactSelectionViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.row_contact_selection, null);
            bindViews(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactSelectionViewHolder) convertView.getTag();
        }
        ContactDetailsItem contact = (ContactDetailsItem) getItem(position);
        // A contact found in selectedContacts forces its flag to true. A contact not found keeps
        // whatever flag its position already had.
        if (selectedContacts.contains(contact)) {
            String logMessage = " true calll " + position;
            viewHolder.checkbox.setChecked(true);
            checked[position] = true;
        }
        viewHolder.checkbox.setChecked(checked[position]);
        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.letter.setVisibility(View.VISIBLE);
        viewHolder.name.setText(contact.getName());
        if(contact.getCountryCode()>0 && !contact.getPhoneNumber().contains("+")) {
            StringBuilder sb = new StringBuilder();
            sb.append("+").append(contact.getCountryCode()).append(contact.getPhoneNumber());
            viewHolder.phone.setText(sb);
        }else{
            viewHolder.phone.setText(contact.getPhoneNumber());
        }

        final ContactSelectionViewHolder clickHolder = viewHolder;

        viewHolder.checkbox.setTag(position);

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // at most five contacts can be selected; only deselection is allowed once full
                if (selectedContacts.size() > 4) {
                    if (checked[position]) {
                        clickHolder.checkbox.setChecked(false);
                        checked[position] = false;
                        selectedContacts.remove(contacts.get(position));
                        updateDoneButton();
                    } else {
                        Toast.makeText(context, "You can add max 5 contacts", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (checked[position]) {
                        clickHolder.checkbox.setChecked(false);
                        checked[position] = false;
                        selectedContacts.remove(contacts.get(position));
                    } else {
                        clickHolder.checkbox.setChecked(true);
                        checked[position] = true;
                        selectedContacts.add(contacts.get(position));
                    }
                    updateDoneButton();
                }
            }
        });

        // A null or empty name is replaced with "unknown", so the badge shows "u".
        String nam = contact.getName();
        if (nam == null || nam.equals(""))
            nam = "unknown";
        char firstLetter = nam.charAt(0);
        if (!CallUtils.isBlankText(contact.getPhoto())) {
            viewHolder.letter.setVisibility(View.GONE);
            viewHolder.image.setImageURI(Uri.parse(contact.getPhoto()));
            viewHolder.image.invalidate();
        } else {
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.letter.setText(firstLetter + "");
        }
        return convertView;
    }

    private void bindViews(ContactSelectionViewHolder holder, View convertView) {
        holder.name = (TextView) convertView.findViewById(R.id.tvName);
        holder.phone = (TextView) convertView.findViewById(R.id.tvPhoneNumber);
        holder.letter = (TextView) convertView.findViewById(R.id.tvLetterDisplay);
        holder.layout = (LinearLayout) convertView.findViewById(R.id.llContact);
        holder.image = (ImageView) convertView.findViewById(R.id.tvImageDisplay);
        holder.checkbox = (CheckBox) convertView.findViewById(R.id.chb_selected);
    }

    /**
     * Child views that bindViews looks up once per inflated row. The holder is kept in the row's
     * tag.
     */
    class ContactSelectionViewHolder {
        private TextView name;
        private TextView phone;
        private TextView letter;
        private LinearLayout layout;
        private ImageView image;
        private CheckBox checkbox;

    }
}
