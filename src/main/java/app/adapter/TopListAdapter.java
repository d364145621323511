/*
 * Shows call log entries as cards with the name, the full number, a day-month date label and
 * either a duration or a call count. Tapping a card opens MostFrequentDetailActivity. getView
 * reuses rows through a tag holder, bindData fills the holder, and openDetail builds the flat
 * extras bundle for the activity. What the duration field shows depends on callType and on static
 * flags in MostFrequentCallDetailsFragment, IncomingFrequentFragment and OutgoingFrequentFragment,
 * read at bind time.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MostFrequentDetailActivity;

import app.call.util.AppConstants;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.dialer.IncomingFrequentFragment;
import app.dialer.MostFrequentCallDetailsFragment;
import app.dialer.OutgoingFrequentFragment;
import app.model.CallLogDetailsItem;

import java.util.List;

public class TopListAdapter extends BaseAdapter {

	private Context context;
	private List<CallLogDetailsItem> items;
	/**
	 * openDetail compares this exactly with "All", and bindData compares it case-insensitively
	 * with AppConstants.allLabel. It must be non-null because both call methods on it.
	 */
	private String callType;

	public TopListAdapter(Context context, List<CallLogDetailsItem> items, String callType) {
		this.context = context;
		this.items = items;
		this.callType = callType;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopListViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new TopListViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.top_list_display, null);
			initViews(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TopListViewHolder) convertView.getTag();
		}
		CallLogDetailsItem item = (CallLogDetailsItem) getItem(position);
		bindData(viewHolder, item);
		// The lambda captures this row's item. The listener is replaced on every bind, so a
		// recycled card opens its current entry.
		viewHolder.cardView.setOnClickListener((view) -> openDetail(item,view));
		return convertView;
	}

	private void initViews(TopListViewHolder viewHolder, View convertView) {

		viewHolder.name = (TextView) convertView.findViewById(R.id.tvNameDisplay);
		viewHolder.count = (TextView) convertView.findViewById(R.id.tvCountDisplay);
		viewHolder.number = (TextView) convertView.findViewById(R.id.tvNumberDisplay);
		viewHolder.duration = (TextView) convertView.findViewById(R.id.tvDurationDisplay);
		viewHolder.cardView=(CardView)convertView.findViewById(R.id.card_view);
	}

	private void openDetail(CallLogDetailsItem item, View view) {
		Bundle userInfoBundle = new Bundle();

		userInfoBundle.putString("Number", item.getPhoneNumber());
		userInfoBundle.putString("Name", item.getName());
		// getDurationList must hold a whole-number string. Long.parseLong throws on anything else,
		// including null.
		userInfoBundle.putString("Duration", CallFormatUtils.formatDuration(Long.parseLong(item.getDurationList())));
		// When the adapter lists all call types, the detail screen gets "All". Otherwise it gets
		// the entry's own call type.
		if (callType.equals("All")) {
			userInfoBundle.putString("CallType", "All");
		} else {
			userInfoBundle.putString("CallType", item.getCallType());
		}
		userInfoBundle.putInt("CountryCode", item.getCountryCode());
		Intent intent = new Intent(context, MostFrequentDetailActivity.class);
		// Extras go at the top level of the intent rather than nested under a key.
		intent.putExtras(userInfoBundle);
		context.startActivity(intent);
	}

	private void bindData(final TopListViewHolder viewHolder, CallLogDetailsItem item) {
		viewHolder.name.setText(item.getName());
		// The same whole-number rule for getDurationList applies here, so one bad entry fails the
		// whole bind.
		viewHolder.duration.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDurationList())));
		viewHolder.number.setText(CallUtils.getFullPhoneNumber(item));
		// The date is read in yyyy-MM-dd form and shown as a day-month label in the count view.
		viewHolder.count.setText(DateUtils.formatDayMonthLabel(item.getDate(), "yyyy-MM-dd"));
		// For the all-calls list the duration stays. Otherwise, when the active tab's count-sort
		// flag is set, the duration view shows the call count instead. For example, the incoming
		// tab with count sort on shows "12" rather than a time. When neither flag applies, the
		// duration set above remains.
		if (callType.equalsIgnoreCase(AppConstants.allLabel)) {
			viewHolder.duration.setText(CallFormatUtils.formatDuration(Long.parseLong(item.getDurationList())));
		} else if (MostFrequentCallDetailsFragment.isIncomingTab && IncomingFrequentFragment.countSortActive) {
			viewHolder.duration.setText(item.getCount()+"");
		} else if (!MostFrequentCallDetailsFragment.isIncomingTab && OutgoingFrequentFragment.countSortActive) {
			viewHolder.duration.setText(item.getCount()+"");
		}
	}

	/**
	 * Views that initViews finds once per inflated card and that are kept in its tag.
	 */
	class TopListViewHolder {

		private TextView name;
		private TextView count;
		private TextView number;
		private TextView duration;
		private CardView cardView;
	}


}
