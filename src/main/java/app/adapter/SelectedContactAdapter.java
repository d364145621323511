/*
 * Lists the contacts currently chosen for comparison, reading them directly from the static
 * CompareFragment.selectedContacts rather than from a stored list. Each row shows the name and
 * number, prefixing "+" and the country code when the code is positive and the number has no "+".
 * Each row also has a tinted cancel icon. Tapping the icon removes that entry from the shared
 * list. It then asks CompareFragment to refresh its contact list and its selection view.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallevo.callyzerbiz.R;

import app.dialer.CompareFragment;
import app.model.ContactDetailsItem;

import java.util.ArrayList;

public class SelectedContactAdapter extends BaseAdapter {

	Context context;

	public SelectedContactAdapter(Context context, ArrayList<ContactDetailsItem> contacts) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null or empty list reports zero rows, so the list shows nothing instead of failing.
		if (CompareFragment.selectedContacts != null && CompareFragment.selectedContacts.size() > 0)
			return CompareFragment.selectedContacts.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int i) {
		// Reads from the same static list that the cancel handler shrinks, so positions match only
		// while that list is unchanged since the last bind.
		return CompareFragment.selectedContacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SelectedContactViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new SelectedContactViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_contact_selected, null);
			bindViews(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SelectedContactViewHolder) convertView.getTag();
		}
		ContactDetailsItem contact = (ContactDetailsItem) getItem(position);
		viewHolder.name.setText(contact.getName());

		if(contact.getCountryCode()>0 && !contact.getPhoneNumber().contains("+")) {
			StringBuilder sb = new StringBuilder();
			sb.append("+").append(contact.getCountryCode()).append(contact.getPhoneNumber());
			viewHolder.number.setText(sb);
		}else{
			viewHolder.number.setText(contact.getPhoneNumber());
		}

		viewHolder.cancelIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorAppTheamGreen));
		viewHolder.cancelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removal uses the position captured at bind time. After one removal the later
				// entries shift down by one index until the rows are bound again, which is why the
				// refresh calls follow.
				CompareFragment.selectedContacts.remove(position);
				CompareFragment.refreshContactList();
				CompareFragment.updateSelectionView(context);
			}
		});
		return convertView;
	}

	private void bindViews(SelectedContactViewHolder holder, View convertView) {
		holder.name = (TextView) convertView.findViewById(R.id.txt_Name);
		holder.number = (TextView) convertView.findViewById(R.id.txt_Number);
		holder.cancelIcon = (ImageView) convertView.findViewById(R.id.img_cancel);
	}

	/**
	 * Views that bindViews finds once per inflated row and that are kept in its tag.
	 */
	class SelectedContactViewHolder {
		private TextView name;
		private TextView number;
		private ImageView cancelIcon;
	}
}
