/*
 * Fills a read-only lead detail screen from the first entry of
 * MyLeadDetailActivity.leadDetailsList, which is held as a static on the host activity.
 * onCreateView binds the views and registers refreshOnUpdate with that activity, and this file
 * draws the details only when that callback runs. Each refresh re-runs populateDetails and sets
 * the edit button from the activity's assignToYou flag. populateDetails hides every label and
 * value whose field is blank, builds phone numbers and the address from their parts, and loads
 * tags into a TagsEditText. The tags listener puts the tags back whenever their count changes. The
 * edit button opens the edit form for the same lead, with the activity receiving the result.
 */
package app.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;

import app.call.util.CallUtils;
import app.call.util.FormatUtilsKt;
import app.model.LeadModel;

import java.util.ArrayList;
import java.util.Collection;

import mabbas007.tagsedittext.TagsEditText;

public class LeadDetailFragment extends Fragment implements TagsEditText.TagsEditListener {

    private View rootView;
    private TextView nameView, companyNameView, detailsView, srNoView;
    private TextView contactDetailTextView, contactAddressTextView;
    private TextView contactValueView, contactAddressValueView, emailView, alterContactView;
    private ImageView editButton;
    private TagsEditText tagsEditText;
    private TextView companyLabelView, detailLabelView, tagLabelView;

    private TextView priceView, priceLabelView;

    private LinearLayout callLayout;
    private LinearLayout contactDetailLayout, emailLayout, alterContactLayout;

    /**
     * tagList is the working copy of the shown lead's tags, and tagArray holds the same tags as an
     * array for the adapter and setTags. tagArray stays null until a lead with tags is shown.
     */
    private ArrayList<String> tagList;
    private String[] tagArray;

    private void bindViews() {
        nameView = rootView.findViewById(R.id.tv_name);
        contactDetailTextView = rootView.findViewById(R.id.tv_contact_detail_text);
        contactValueView = rootView.findViewById(R.id.tv_contact_detail_value);
        contactDetailLayout = rootView.findViewById(R.id.ll_contact_detail);
        contactAddressTextView = rootView.findViewById(R.id.tv_contact_address_text);
        contactAddressValueView = rootView.findViewById(R.id.tv_contact_address_value);
        emailView = rootView.findViewById(R.id.tv_email);
        emailLayout = rootView.findViewById(R.id.ll_email);
        companyNameView = rootView.findViewById(R.id.tv_cmp_name);
        detailsView = rootView.findViewById(R.id.tv_details);
        tagsEditText = rootView.findViewById(R.id.tagsEditText);
        callLayout = rootView.findViewById(R.id.ll_lead_call);
        editButton = rootView.findViewById(R.id.iv_lead_edit);
        alterContactLayout = rootView.findViewById(R.id.ll_alter_contact);
        // Starts hidden; populateDetails shows it only when the lead has an alternate number.
        alterContactLayout.setVisibility(View.GONE);
        alterContactView = rootView.findViewById(R.id.tv_alter_contact);
        srNoView = rootView.findViewById(R.id.tv_sr_no);
        companyLabelView = rootView.findViewById(R.id.tv_comp_label);
        detailLabelView = rootView.findViewById(R.id.tv_detail_label);
        tagLabelView = rootView.findViewById(R.id.tv_tag_label);
        priceView = rootView.findViewById(R.id.tv_price);
        priceLabelView = rootView.findViewById(R.id.tv_price_label);
    }

    /**
     * Runs through the listener registered in onCreateView. It redraws the details first, then
     * hides the edit button only when an activity is attached and its assignToYou flag is false;
     * in every other case the button is shown. The cast needs the host to be a
     * MyLeadDetailActivity.
     */
    private void refreshOnUpdate(String str) {
        populateDetails();
        if (getActivity() != null && !((MyLeadDetailActivity) getActivity()).assignToYou) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when there is no lead or no activity. The activity starts the form, not this
     * fragment, so request 1111 returns to the activity. The lead goes in extra data1 and the
     * activity's screenName in from.
     */
    private void openEditForm(View view) {
        if (MyLeadDetailActivity.leadDetailsList != null && MyLeadDetailActivity.leadDetailsList.size() > 0 && getActivity() != null) {
            Intent intent = new Intent(getActivity(), MyLeadEditFormActivity.class);
            intent.putExtra("data1", MyLeadDetailActivity.leadDetailsList.get(0));
            intent.putExtra("from", MyLeadDetailActivity.screenName);
            getActivity().startActivityForResult(intent, 1111);
        }
    }

    /**
     * tagArray must be filled before this runs, as populateDetails does. The adapter offers the
     * lead's own tags as suggestions from the first typed character, and the same tags are set as
     * the field's content.
     */
    private void setupTags() {
        tagsEditText.setTagsListener(this);
        tagsEditText.setTagsWithSpacesEnabled(true);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_dropdown_item_1line, tagArray);
        tagsEditText.setAdapter(adapter);
        tagsEditText.setThreshold(1);

        tagsEditText.setTags(tagArray);
        tagsEditText.setLinksClickable(false);

        tagLabelView.setVisibility(View.VISIBLE);
        tagsEditText.setVisibility(View.VISIBLE);
        tagsEditText.setTags(tagArray);
    }

    /**
     * Reads only index 0 of the shared list; with a null or empty list no view changes. An
     * exception part way through leaves the views already set as they are and is only printed.
     */
    private void populateDetails() {
        try {
            if (MyLeadDetailActivity.leadDetailsList != null && MyLeadDetailActivity.leadDetailsList.size() > 0) {
                LeadModel leadModel = MyLeadDetailActivity.leadDetailsList.get(0);

                // Shows the first name, followed by a space and the last name when both are
                // present. With a blank first name the view is hidden even if a last name exists.
                if (!CallUtils.isBlankText(leadModel.firstName)) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(leadModel.firstName);

                    if (!CallUtils.isBlankText(leadModel.lastName)) {
                        nameView.setText((leadModel.firstName + " " + leadModel.lastName));
                    }
                } else {
                    nameView.setVisibility(View.GONE);
                }

                if (!CallUtils.isBlankText(leadModel.companyName)) {
                    companyNameView.setVisibility(View.VISIBLE);
                    companyLabelView.setVisibility(View.VISIBLE);
                    companyNameView.setText(leadModel.companyName);
                } else {
                    companyNameView.setVisibility(View.GONE);
                    companyLabelView.setVisibility(View.GONE);
                }

                if (!CallUtils.isBlankText(leadModel.description)) {
                    detailsView.setVisibility(View.VISIBLE);
                    detailLabelView.setVisibility(View.VISIBLE);
                    detailsView.setText(leadModel.description);
                } else {
                    detailLabelView.setVisibility(View.GONE);
                    detailsView.setVisibility(View.GONE);
                }

                // The call row is hidden in both branches; only the number row depends on whether
                // a number is present.
                if (!CallUtils.isBlankText(leadModel.number)) {
                    contactDetailTextView.setVisibility(View.VISIBLE);
                    contactValueView.setVisibility(View.VISIBLE);
                    contactDetailLayout.setVisibility(View.VISIBLE);

                    String contactNo = leadModel.number;

                    // The country code is prefixed with a plus only when the number has no plus
                    // anywhere, e.g. code 91 and 98765 give +9198765, while +44123 is shown as it
                    // is.
                    if (!CallUtils.isBlankText(leadModel.countryCode)) {
                        if (!contactNo.contains("+")) {
                            contactNo = "+" + leadModel.countryCode + contactNo;
                        }
                    }

                    contactValueView.setText(contactNo);
                    callLayout.setVisibility(View.GONE);
                } else {
                    contactDetailTextView.setVisibility(View.GONE);
                    contactValueView.setVisibility(View.GONE);
                    contactDetailLayout.setVisibility(View.GONE);
                    callLayout.setVisibility(View.GONE);
                }

                // alternate contact
                if (!CallUtils.isBlankText(leadModel.alterNumber)) {
                    alterContactLayout.setVisibility(View.VISIBLE);
                    String alterContact = leadModel.alterNumber;

                    if (!CallUtils.isBlankText(leadModel.alterCountryCode)) {
                        if (!alterContact.contains("+")) {
                            alterContact = "+" + leadModel.alterCountryCode + alterContact;
                        }
                    }

                    alterContactView.setText(alterContact);
                } else {
                    alterContactView.setText("");
                    alterContactLayout.setVisibility(View.GONE);
                }

                // emails
                if (!CallUtils.isBlankText(leadModel.email)) {
                    emailView.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    emailView.setText(leadModel.email);
                } else {
                    emailView.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.GONE);
                }

                // The address block is hidden only when all six parts are blank.
                if (CallUtils.isBlankText(leadModel.address1)
                        && CallUtils.isBlankText(leadModel.address2)
                        && CallUtils.isBlankText(leadModel.city)
                        && CallUtils.isBlankText(leadModel.state)
                        && CallUtils.isBlankText(leadModel.country)
                        && CallUtils.isBlankText(leadModel.zip)) {
                    // addresss
                    contactAddressTextView.setVisibility(View.GONE);
                    contactAddressValueView.setVisibility(View.GONE);
                } else {
                    contactAddressTextView.setVisibility(View.VISIBLE);
                    contactAddressValueView.setVisibility(View.VISIBLE);
                    // Present parts are joined in a fixed order. The first four end in a comma and
                    // a space, and country ends in " - " before the zip, e.g. city Pune, country
                    // India and zip 411001 give "Pune, India - 411001".
                    String address = "";
                    if (!CallUtils.isBlankText(leadModel.address1)) {
                        address += leadModel.address1 + ", ";
                    }

                    if (!CallUtils.isBlankText(leadModel.address2)) {
                        address += leadModel.address2 + ", ";
                    }

                    if (!CallUtils.isBlankText(leadModel.city)) {
                        address += leadModel.city + ", ";
                    }

                    if (!CallUtils.isBlankText(leadModel.state)) {
                        address += leadModel.state + ", ";
                    }

                    if (!CallUtils.isBlankText(leadModel.country)) {
                        address += leadModel.country + " - ";
                    }

                    if (!CallUtils.isBlankText(leadModel.zip)) {
                        address += leadModel.zip;
                    }

                    contactAddressValueView.setText(address);
                }

                // tagList is refilled in place and tagArray is rebuilt from it, so onTagsChanged
                // compares against the tag count of the lead now shown.
                if (leadModel.leadTags != null && leadModel.leadTags.size() > 0) {
                    tagList.clear();
                    tagList.addAll(leadModel.leadTags);
                    tagArray = new String[tagList.size()];
                    for (int tagInd = 0; tagInd < tagList.size(); tagInd++) {
                        tagArray[tagInd] = tagList.get(tagInd);
                    }
                    setupTags();
                } else {
                    tagLabelView.setVisibility(View.GONE);
                    tagsEditText.setVisibility(View.GONE);
                }

                // The serial number gets a leading #, e.g. 12 is shown as #12.
                srNoView.setText("#" + leadModel.serialNumber);

                Double leadPrice = leadModel.price;
                // A null price hides both the label and the value; any set price, zero included,
                // is shown formatted by FormatUtilsKt.formatGrouped.
                if (leadPrice != null) {
                    priceView.setText(FormatUtilsKt.formatGrouped(leadPrice));
                    priceLabelView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.VISIBLE);
                } else {
                    priceLabelView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_lead_deatail_tab, viewGroup, false);

        bindViews();

        // Created before the update listener is registered, so populateDetails always finds a list
        // to clear.
        tagList = new ArrayList<>();

        // The cast requires the host to be a MyLeadDetailActivity. Nothing is drawn in this
        // method; the details appear once the activity calls the registered listener.
        if (getActivity() != null) {
            ((MyLeadDetailActivity) getActivity()).setOnLeadUpdatedListener(str -> refreshOnUpdate(str));
        }

        editButton.setOnClickListener(view -> openEditForm(view));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onEditingFinished() {
    }

    @Override
    public void onTagsChanged(Collection<String> collection) {
        // Restores the lead's tags whenever the field's tag count differs from tagList, so adding
        // or removing a tag here is undone. An edit that keeps the count is left as it is.
        if (tagList != null && tagList.size() != tagsEditText.getTags().size()) {
            tagsEditText.setTags(tagArray);
        }
    }
}
