/*
 * Binds ContactDetailsItem rows into a list, showing the name, a formatted phone number, an
 * optional total-call count and either a photo or the name's first letter. getView reuses inflated
 * rows through ContactViewHolder, which bindViews fills once per inflation and which is stored as
 * the view's tag. What a row tap does depends on the host fragment passed to the constructor.
 * Under DialerFragment a tap opens ContactDetail with the contact's data, and under
 * ContactSummaryFragment it calls that fragment's onContactSelected. With a null fragment no tap
 * handler is attached.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.ContactDetail;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.CallUtils;
import app.dialer.ContactSummaryFragment;
import app.dialer.DialerFragment;
import app.dialer.TotalCallDetailFragment;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.List;

public class ContactDisplayAdapter extends BaseAdapter {

    /**
     * getCount, getItem and getView read rows from this list. The constructor assigns the caller's
     * list itself rather than a copy, so later changes to that list appear after the adapter is
     * notified.
     */
    ArrayList<ContactDetailsItem> contacts = new ArrayList<>();
    /**
     * The constructor fills this once with the same items as contacts.
     */
    List<ContactDetailsItem> filteredContacts = new ArrayList<>();
    Context context;
    /**
     * Host fragment. Its runtime type selects the row background and the click behavior in
     * getView, and null turns off both.
     */
    Fragment fragment;

    public ContactDisplayAdapter(Context maincontext, ArrayList<ContactDetailsItem> contacts, Fragment fragment) {
        context = maincontext;
        this.contacts = contacts;
        this.fragment = fragment;
        filteredContacts = new ArrayList<>();
        filteredContacts.addAll(this.contacts);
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
        ContactViewHolder viewHolder = null;
        // A row is inflated and its child views looked up only when the list offers no recycled
        // view. Recycled rows carry their holder in the tag.
        if (convertView == null) {
            viewHolder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_contact_display, null);
            bindViews(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }
        final ContactDetailsItem contact = contacts.get(position);
        // Both views are made visible first because a recycled row may have had one hidden by the
        // photo check below.
        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.letter.setVisibility(View.VISIBLE);
        viewHolder.name.setText(contact.getName());

        try {
            // A null or empty count hides the count block. Otherwise the trimmed count is shown
            // under a "Total Calls" line. An exception here is only printed, which leaves the
            // block as the recycled row had it.
            if (TextUtils.isEmpty(contact.getCount())) {
                viewHolder.countLayout.setVisibility(View.GONE);
            } else {
                viewHolder.countText.setText("Total Calls \n " + String.format("%s", contact.getCount().trim()));
                viewHolder.countLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the country code is positive and the number has no "+", the code is prepended with
        // "+". For example, code 44 with number "12345" displays as "+4412345". A number already
        // holding "+", or a code of 0, is shown unchanged.
        if(contact.getCountryCode()>0 && !contact.getPhoneNumber().contains("+")) {
            StringBuilder sb = new StringBuilder();
            sb.append("+").append(contact.getCountryCode()).append(contact.getPhoneNumber());
            viewHolder.phone.setText(sb);
        }else{
            viewHolder.phone.setText(contact.getPhoneNumber());
        }

        String nam = contact.getName();
        final char firstLetter;
        // A null or empty name falls back to a single space so that charAt(0) below cannot fail.
        // The letter badge then shows a blank.
        if (nam != null && nam.length() > 0)
            nam = contact.getName();
        else
            nam = " ";

        firstLetter = nam.charAt(0);
        // A non-blank photo string is parsed as a URI and shown, and the letter is hidden.
        // Otherwise the image is hidden and the first letter is shown.
        if (!CallUtils.isBlankText(contact.getPhoto())) {
            viewHolder.letter.setVisibility(View.GONE);
            viewHolder.image.setImageURI(Uri.parse(contact.getPhoto()));
            viewHolder.image.invalidate();
        } else {
            viewHolder.image.setVisibility(View.GONE);
            viewHolder.letter.setText(firstLetter + "");
        }

        if (fragment != null) {
            // Resolves the theme's selectableItemBackground to a resource id for tap feedback.
            // Rows inside TotalCallDetailFragment keep their own layout background.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            if (!(fragment instanceof TotalCallDetailFragment)) {
                viewHolder.contactLayout.setBackgroundResource(outValue.resourceId);
            }
            // The listener is replaced on every bind, so a recycled row always acts on the contact
            // at its current position.
            viewHolder.contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment instanceof DialerFragment) {
                        Bundle dataBundle = new Bundle();
                        // The raw number goes through CallUtils.getValidNumber together with
                        // MainActivity.userList before it is stored under "Number".
                        String validNumber =CallUtils.getValidNumber(context, contact.getPhoneNumber(), null,MainActivity.userList);
                        dataBundle.putString("Number", validNumber);
                        dataBundle.putString("Name", contact.getName());
                        dataBundle.putString("first_latter", firstLetter+"");

                        if (!CallUtils.isBlankText(contact.getPhoto())) {
                            dataBundle.putString("ImageUrl", contact.getPhoto());
                        } else {
                            dataBundle.putString("ImageUrl", "");
                        }
                        // The country code is taken from the raw number. A blank result becomes 0,
                        // and a non-numeric one makes Integer.parseInt throw inside the click.
                        String contCode = CallUtils.getCountryCode(contact.getPhoneNumber());
                        int countryCode = 0;
                        if (!CallUtils.isBlankText(contCode))
                            countryCode = Integer.parseInt(contCode);
                        dataBundle.putInt("CountryCode", countryCode);
                        Intent intent = new Intent(context, ContactDetail.class);
                        // The whole bundle travels as one extra under "UserData", so the receiving
                        // screen finds these fields inside that bundle rather than as top-level
                        // extras.
                        intent.putExtra("UserData", dataBundle);
                        context.startActivity(intent);
                    } else if (fragment instanceof ContactSummaryFragment) {
                        ((ContactSummaryFragment) fragment).onContactSelected(contact);
                    }

                }
            });
        }
        return convertView;
    }

    private void bindViews(ContactViewHolder holder, View convertView) {
        holder.name = (TextView) convertView.findViewById(R.id.tvName);
        holder.phone = (TextView) convertView.findViewById(R.id.tvPhoneNumber);
        holder.letter = (TextView) convertView.findViewById(R.id.tvLetterDisplay);
        holder.contactLayout = (LinearLayout) convertView.findViewById(R.id.llContact);
        holder.image = (ImageView) convertView.findViewById(R.id.tvImageDisplay);
        holder.countLayout = (LinearLayout) convertView.findViewById(R.id.ll_count);
        holder.countText = (TextView) convertView.findViewById(R.id.tv_count);
    }

    /**
     * Holds the child views that bindViews finds once, so binding a recycled row needs no further
     * findViewById calls.
     */
    static class ContactViewHolder {

        private TextView name;
        private TextView phone;
        private TextView letter;
        private LinearLayout contactLayout;
        private ImageView image;
        private LinearLayout countLayout;
        private TextView countText;
    }
}
