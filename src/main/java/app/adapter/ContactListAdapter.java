/*
 * Shows contacts as rows with a name, a phone number, and either the contact photo or the first
 * letter of the name. getView reuses rows through a holder in the view's tag and resets the
 * visibility of the photo and the letter before choosing one. The shown number gets a "+" and the
 * country code when the stored number has no "+". Tapping any row asks the hosting fragment, when
 * it is a ContactSummaryFragment, to open its contact picker.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;

import app.call.util.CallUtils;
import app.dialer.ContactSummaryFragment;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    Context context;
    List<ContactDetailsItem> contacts;
    /**
     * Used only for row clicks. It may be null or another fragment type, and then clicks do
     * nothing.
     */
    Fragment fragment;

    public ContactListAdapter(Context context, ArrayList<ContactDetailsItem> contacts,
            Fragment fragment) {
        this.context = context;
        this.contacts = contacts;
        this.fragment = fragment;
    }

    private void initViews(ContactViewHolder holder, View view) {
        holder.nameText = (TextView) view.findViewById(R.id.tvName);
        holder.phoneText = (TextView) view.findViewById(R.id.tvPhoneNumber);
        holder.letterText = (TextView) view.findViewById(R.id.tvLetterDisplay);
        holder.contactRow = (LinearLayout) view.findViewById(R.id.llContact);
        holder.photoImage = (ImageView) view.findViewById(R.id.tvImageDisplay);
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View mView, ViewGroup parent) {
        ContactViewHolder holder;
        View convertView = mView;
        if (convertView == null) {
            holder = new ContactViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.single_contact_display, null);

            initViews(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final ContactDetailsItem item = (ContactDetailsItem) getItem(position);
        // Both views are made visible first, because the previous bind of a recycled row may have
        // hidden one of them.
        holder.photoImage.setVisibility(View.VISIBLE);
        holder.letterText.setVisibility(View.VISIBLE);
        holder.nameText.setText(item.getName());
        // For example, country code 44 and "7700900" display as "+447700900". A number that
        // already contains "+" is shown unchanged.
        if (item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+")) {
            StringBuilder builder = new StringBuilder();
            builder.append("+").append(item.getCountryCode()).append(item.getPhoneNumber());
            holder.phoneText.setText(builder);
        } else
            holder.phoneText.setText(item.getPhoneNumber());

        // A space is the fallback when the name is null or empty, so the letter view then shows a
        // blank.
        char firstChar = ' ';
        if (item.getName() != null && item.getName().length() > 0)
            firstChar = item.getName().charAt(0);

        // A non-blank photo string is parsed as a URI and loaded into the image. invalidate makes
        // the reused image view redraw.
        if (!CallUtils.isBlankText(item.getPhoto())) {
            holder.letterText.setVisibility(View.GONE);
            holder.photoImage.setImageURI(Uri.parse(item.getPhoto()));
            holder.photoImage.invalidate();
        } else {
            holder.photoImage.setVisibility(View.GONE);
            holder.letterText.setText("" + firstChar);
        }

        holder.contactRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The click ignores which row was tapped, so every row opens the same picker.
                if (fragment != null && fragment instanceof ContactSummaryFragment) {
                    ContactSummaryFragment cst = (ContactSummaryFragment) fragment;
                    cst.showContactPicker();
                }
            }
        });

        return convertView;
    }

    class ContactViewHolder {
        private TextView nameText, phoneText, letterText;
        private LinearLayout contactRow;
        private ImageView photoImage;
    }
}
