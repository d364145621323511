/*
 * Shows contacts in a RecyclerView with a name, a number, an optional call count and either a
 * photo or a first-letter badge, and filters them by a search string. The displayed list is the
 * same object as the one passed in and as filteredContacts. allContacts keeps a separate copy
 * taken at construction, and filterContacts clears and refills the shared list from that copy. A
 * tap opens the contact detail activity when the owning fragment is a DialerFragment; otherwise
 * the item goes back to a ContactSummaryFragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.ContactDetail;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.CallUtils;
import app.dialer.ContactSummaryFragment;
import app.dialer.DialerFragment;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder>{

    Context context;
    ArrayList<ContactDetailsItem> contacts;
    Fragment fragment;
    /**
     * After construction this refers to the same list as contacts, so clearing or adding here
     * changes what getItemCount and onBindViewHolder see, and also changes the caller's list.
     */
    List<ContactDetailsItem> filteredContacts;
    /**
     * Snapshot of the contacts taken at construction; filtering always draws from it, so contacts
     * added to the caller's list afterwards are not searched.
     */
    List<ContactDetailsItem> allContacts;

    public ContactAdapter(Context context, ArrayList<ContactDetailsItem> contacts, Fragment fragment) {
        this.context = context;
        this.contacts = contacts;
        this.fragment = fragment;
        filteredContacts = new ArrayList<>();
        filteredContacts = this.contacts;
        allContacts = new ArrayList<>();
        allContacts.addAll(this.contacts);
    }

    /**
     * The fragment must be either a DialerFragment or a ContactSummaryFragment, because any other
     * type fails the cast in the else branch. The view argument is not read.
     */
    private void openContact(ContactDetailsItem item,char first_latter,View view) {
        if(fragment instanceof DialerFragment){
            Bundle bundle = new Bundle();
            // The number goes through CallUtils.getValidNumber with the activity's shared user
            // list before it is sent. A blank photo becomes an empty ImageUrl rather than a
            // missing key.
            bundle.putString("Number", CallUtils.getValidNumber(context, item.getPhoneNumber(), null, MainActivity.userList));
            bundle.putString("Name", item.getName());
            bundle.putString("first_latter", String.valueOf(first_latter));
            if (!CallUtils.isBlankText(item.getPhoto())) {
                bundle.putString("ImageUrl", item.getPhoto());
            } else {
                bundle.putString("ImageUrl", "");
            }
            bundle.putInt("CountryCode", item.getCountryCode());
            Intent intent = new Intent(context, ContactDetail.class);
            intent.putExtra("UserData", bundle);
            context.startActivity(intent);
        }else{
            ((ContactSummaryFragment)fragment).onContactSelected(item);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int i) {
        final ContactDetailsItem item = contacts.get(i);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.letterView.setVisibility(View.VISIBLE);
        holder.nameView.setText(item.getName());

        // A positive country code is added only when the stored number has no plus sign. For
        // example, code 44 and number 12345 show as +4412345, while a number that already contains
        // + is shown unchanged.
        String number = item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+") ? "+" + item.getCountryCode() + item.getPhoneNumber() : item.getPhoneNumber();
        holder.phoneView.setText(number);

        try {
            // Errors while filling in the count are caught and logged, so a bad count does not
            // stop the rest of the row from binding.
            if (item.getCount() == null || TextUtils.isEmpty(item.getCount())) {
                holder.countContainer.setVisibility(View.GONE);
            } else {
                holder.countView.setText(context.getString(R.string.total_call) + " \n " + item.getCount().trim());
                holder.countContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String nameString = "";
        // A null or empty name falls back to a single space so that charAt(0) below cannot throw;
        // the badge then shows a blank.
        if (item.getName() != null && item.getName().length() > 0) {
            nameString = item.getName();
        } else {
            nameString = " ";
        }

        char firstLetter = (nameString.charAt(0));

        // Only one of the photo and the letter badge stays visible. Both are made visible at the
        // top of each bind because a recycled holder may have hidden either one.
        if (!CallUtils.isBlankText(item.getPhoto())) {
            holder.letterView.setVisibility(View.GONE);
            holder.imageView.setImageURI(Uri.parse(item.getPhoto()));
            holder.imageView.invalidate();
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.letterView.setText(firstLetter + "");
        }

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a resource id so that the row
        // shows the platform's touch feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        holder.containerView.setBackgroundResource( typedValue.resourceId);
        holder.containerView.setOnClickListener(v->openContact(item,firstLetter,v));
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType){
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_contact_display, container, false);
        return new ContactHolder(view);
    }

    @Override
    public int getItemCount(){
        return contacts.size();
    }

    /**
     * Expects the fragment to be a DialerFragment, since the empty-view calls at the end cast to
     * it.
     */
    public void filterContacts(String newText) {
        // The query is lowercased but keeps its spaces, while spaces are removed from each stored
        // number; a query containing spaces can therefore match a name but not a number.
        newText = newText.toLowerCase(Locale.getDefault());
        filteredContacts.clear();
        if (newText.length() == 0) {
            filteredContacts.addAll(allContacts);
        } else {
            // Match on the name or on the number prefixed with its country code
            for (ContactDetailsItem contact : allContacts) {
                String phoneNumber = contact.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
                // Example: country code 44 and number "123 45" give "+4412345", which a query of
                // "+441" or "234" matches.
                String countryCode = "+" + contact.getCountryCode();
                String codeNumber = countryCode.concat(phoneNumber);
                if (contact.getName().toLowerCase(Locale.getDefault()).contains(newText) || codeNumber.contains(newText))
                    filteredContacts.add(contact);
            }
        }
        // Notified before the empty view is toggled, so the list redraws whatever the result. An
        // empty query restores every contact from the snapshot.
        notifyDataSetChanged();
        if (filteredContacts.size() > 0) {
            ((DialerFragment) fragment).hideEmptyView();
        } else {
            ((DialerFragment) fragment).showEmptyView();
        }
    }
    public static class ContactHolder extends RecyclerView.ViewHolder {
        TextView nameView, phoneView , letterView,countView;
        LinearLayout containerView,countContainer;
        ImageView imageView;

        public ContactHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.tvName);
            phoneView = view.findViewById(R.id.tvPhoneNumber);
            letterView = view.findViewById(R.id.tvLetterDisplay);
            containerView = view.findViewById(R.id.llContact);
            imageView = view.findViewById(R.id.tvImageDisplay);
            countContainer = view.findViewById(R.id.ll_count);
            countView = view.findViewById(R.id.tv_count);
        }
    }
}
