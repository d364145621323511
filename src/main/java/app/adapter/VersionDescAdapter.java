/*
 * Shows a list of version notes, one card per version, each with up to three sections: feature,
 * bug and announcement text. Binding sets the version heading, then for each section shows its row
 * with the text when the text is not blank and hides the whole row otherwise. The holder finds all
 * of its views once, when it is created.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.rallevo.callyzerbiz.R;

import app.call.util.CallUtils;
import app.model.VersionDescription;

import java.util.List;

public class VersionDescAdapter extends RecyclerView.Adapter<VersionDescAdapter.VersionViewHolder> {

    /**
     * Kept as given and read again on each bind.
     */
    private final List<VersionDescription> versions;

    public VersionDescAdapter(List<VersionDescription> versions) {
        this.versions = versions;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_version_desc, parent, false);
        return new VersionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        VersionDescription feature = versions.get(position);
        // The two spaces after "Version" are part of the shown text, so version 3 shows "Version
        // 3".
        holder.versionText.setText("Version  " + feature.getVersion());

        // Each section sets visibility in both branches, because a recycled holder may still carry
        // the other state from a previous version.
        if (!CallUtils.isBlankText(feature.getFeatureDesc())) {
            holder.featureRow.setVisibility(View.VISIBLE);
            holder.featureDesc.setText(feature.getFeatureDesc());
        } else {
            holder.featureRow.setVisibility(View.GONE);
        }

        if (!CallUtils.isBlankText(feature.getBugDesc())) {
            holder.bugRow.setVisibility(View.VISIBLE);
            holder.bugDesc.setText(feature.getBugDesc());
        } else {
            holder.bugRow.setVisibility(View.GONE);
        }

        if (!CallUtils.isBlankText(feature.getAnnounceDesc())) {
            holder.announceRow.setVisibility(View.VISIBLE);
            holder.announceDesc.setText(feature.getAnnounceDesc());
        } else {
            holder.announceRow.setVisibility(View.GONE);
        }


    }

    /**
     * A static holder needs no adapter reference, because all binding happens in onBindViewHolder.
     */
    public static class VersionViewHolder extends RecyclerView.ViewHolder {
        private final MaterialTextView featureDesc;
        private final MaterialTextView bugDesc;
        private final MaterialTextView announceDesc;
        private final RelativeLayout featureRow;
        private final RelativeLayout bugRow;
        private final RelativeLayout announceRow;

        private final TextView versionText;


        /**
         * All lookups happen once per created view, and binding afterwards only writes to these
         * fields.
         */
        public VersionViewHolder(View itemView) {
            super(itemView);
            featureDesc = (MaterialTextView) itemView.findViewById(R.id.feature_desc_tv);
            bugDesc = (MaterialTextView) itemView.findViewById(R.id.bug_desc_tv);
            announceDesc = (MaterialTextView) itemView.findViewById(R.id.announce_desc_tv);
            CardView card = (CardView) itemView.findViewById(R.id.cardMain);

            featureRow = (RelativeLayout) itemView.findViewById(R.id.feature_rl);
            bugRow = (RelativeLayout) itemView.findViewById(R.id.bug_rl);
            announceRow = (RelativeLayout) itemView.findViewById(R.id.announce_rl);
            versionText = (TextView) itemView.findViewById(R.id.version_tv);
        }
    }
}
