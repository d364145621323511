/*
 * Lists SIM cards by slot number, carrier name and phone number, with a cloud icon whose image
 * reflects the SIM's connect flag. Rows are reused through a holder kept in the view's tag.
 * Tapping a row passes its position to the hosting fragment when that fragment is a
 * ConnectSimListFragment. With a null fragment the cloud icon is hidden.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;

import app.dialer.ConnectSimListFragment;
import app.model.SimDetails;

import java.util.ArrayList;

public class SimListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Null means the list is shown without connect support: there is no cloud icon and no click
     * action.
     */
    private final Fragment fragment;
    private final ArrayList<SimDetails> sims;

    public SimListAdapter(Context context, ArrayList<SimDetails> sims, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.sims = sims;
    }

    private void initViews(SimViewHolder holder, View view) {
        holder.simInfoLayout = (LinearLayout) view.findViewById(R.id.ll_sim_info);
        holder.letterDisplay = (TextView) view.findViewById(R.id.tvLetterDisplay);
        holder.cloudIcon = (ImageView) view.findViewById(R.id.ivCloud);
        holder.simCompany = (TextView) view.findViewById(R.id.tvSimCompany);
        holder.simNumber = (TextView) view.findViewById(R.id.tvSimNumber);
    }

    /**
     * Only the position is passed, so the fragment must index the same list this adapter was built
     * with.
     */
    private void notifySimSelected(int position, View view) {
        if (fragment != null && fragment instanceof ConnectSimListFragment) {
            ConnectSimListFragment simListFragment = (ConnectSimListFragment) fragment;
            simListFragment.openConnectFragment(position);
        }
    }

    @Override
    public int getCount() {
        return sims.size();
    }

    @Override
    public Object getItem(int position) {
        return sims.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SimViewHolder holder;
        if (convertView == null) {
            holder = new SimViewHolder();

            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.sim_list_item, null);

            initViews(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (SimViewHolder) convertView.getTag();
        }

        final SimDetails item = sims.get(position);
        // Any exception while filling the fields is printed and swallowed. A bad record then
        // leaves the row partly bound instead of failing the list, and the click listener below is
        // still set.
        try {
            // The slot number is shown in the letter view.
            holder.letterDisplay.setText(String.valueOf(item.getSlot()));
            holder.simCompany.setText(item.getCarrierName());
            holder.simNumber.setText(item.getPhoneNumber());
            // fragment is final, so every row of one adapter takes the same branch, and a recycled
            // row never needs the icon shown again.
            if (fragment == null) {
                holder.cloudIcon.setVisibility(View.GONE);
            }
            if (item.isConnect()) {
                holder.cloudIcon.setImageResource(R.drawable.sr_cloud);
            } else {
                holder.cloudIcon.setImageResource(R.drawable.sr_cloud_gray);
            }

            // An empty number hides the number view. A null number throws here and lands in the
            // catch.
            if (!item.getPhoneNumber().equals("")) {
                holder.simNumber.setVisibility(View.VISIBLE);
            } else {
                holder.simNumber.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.simInfoLayout.setOnClickListener(v -> notifySimSelected(position, v));

        return convertView;
    }

    static class SimViewHolder {
        LinearLayout simInfoLayout;
        TextView letterDisplay, simCompany, simNumber;
        ImageView cloudIcon;
    }

}
