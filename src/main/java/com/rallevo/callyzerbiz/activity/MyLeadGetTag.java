/*
 * Lets the user pick lead tags from a searchable list and returns the choice to the calling
 * screen. onCreate reads the preselected tags, the add flag and the source screen from the intent.
 * loadInitialTags then builds allTags from a static tag list held by that source screen, and
 * setupTagList binds it to a LeadSelectAdapter. Each edit of the search box runs filterTags, which
 * swaps the adapter's items for the matches and, when adding is allowed, offers the typed text as
 * a new tag. Taps update selectedTags, which backs a flexbox chip row whose height
 * refreshSelectedTags and adjustSelectedListHeight keep in step, and the done menu item hands the
 * result back through returnSelectedTags.
 */
package com.rallevo.callyzerbiz.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;

import app.adapter.LeadFilterAdapter;
import app.adapter.LeadSelectAdapter;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.model.SelectableItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While resumed, a network receiver is registered so a snackbar can show when connectivity drops.
 */
public class MyLeadGetTag extends BaseActivity
{
    //region private variable
    private RecyclerView tagListView = null;

    /**
     * Shown instead of the list whenever there is nothing to display, such as a search with no
     * matches.
     */
    private TextView noDataView = null;

    /**
     * When true the list acts as a single-choice picker, and returnSelectedTags reports an index
     * into allTags instead of tag names.
     */
    private boolean singleSelectMode = false;

    /**
     * Index in allTags of the tag picked in single-select mode, or -1 when none is picked.
     */
    private int selectedPosition = -1;

    private EditText searchEditText = null;

    /**
     * Shows the lead_tag_error_msg text when the typed text contains a disallowed character and no
     * existing tag matches it.
     */
    private TextView searchErrorView = null;

    /**
     * Full tag list shown when the search box is empty; loadInitialTags fills it and puts
     * preselected tags that are missing from the source list at the front.
     */
    private ArrayList<SelectableItem> allTags = null;

    /**
     * Tags chosen in multi-select mode, in tap order; this list backs the chip row above the tag
     * list.
     */
    private ArrayList<SelectableItem> selectedTags = new ArrayList<>();

    /**
     * Taken from the canadd extra; when true, search text that matches no tag can be offered and
     * picked as a new tag.
     */
    private boolean canAdd = false;

    /**
     * Adapter for the main list; it stays null until setupTagList finds something to show, and
     * filterTags checks for that before reusing it.
     */
    private LeadSelectAdapter tagAdapter = null;

    /**
     * Chip adapter over selectedTags, created the first time refreshSelectedTags needs it.
     */
    private LeadFilterAdapter selectedTagAdapter = null;

    private RecyclerView selectedTagsView = null;

    /**
     * Connectivity receiver registered in onResume and unregistered in onDestroy; its callback
     * drives the offline snackbar.
     */
    private FcmTokenReceiver networkReceiver = null;

    /**
     * Tag names from the selectedtaglist extra, matched to list items ignoring case and
     * surrounding spaces.
     */
    private ArrayList<String> preselectedTags = null;

    private ImageView cancelSearchImage = null;

    /**
     * Rebuilt in each onResume; onNetworkStateChanged expects it to exist.
     */
    private Snackbar snackbar = null;

    /**
     * Value of the from extra; only LeadEditFormActivity and searchActivity cause any tags to be
     * loaded.
     */
    private String sourceScreen = null;

    /**
     * Flexbox manager for the chip row; its number of flex lines decides the row height.
     */
    private FlexboxLayoutManager selectedLayoutManager = null;
    //endregion

    //region private method
    private void adjustSelectedListHeight()
    {
        // Waits for the next layout pass, because flex lines are only known once the chips have
        // been laid out; the listener removes itself first so the adjustment runs once per call.
        selectedTagsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                selectedTagsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                try
                {
                    ViewGroup.LayoutParams layoutParams = selectedTagsView.getLayoutParams();

                    if (selectedLayoutManager != null)
                    {
                        // Three or more chip lines cap the row at the _115dp dimension, and fewer
                        // lines let it wrap its content. Example: chips filling 4 lines get the
                        // fixed height, while 2 lines wrap.
                        if (selectedLayoutManager.getFlexLines().size() >= 3)
                        {
                            layoutParams.height = Math.round(getResources().getDimension(R.dimen._115dp));
                        }
                        else
                        {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                    else
                    {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }

                    selectedTagsView.setLayoutParams(layoutParams);
                    selectedTagsView.requestLayout();
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    // Wraps the failure in a CustomException that carries the current height and
                    // line count, then catches it at once, so the only effect is a printed stack
                    // trace with that detail.
                    try
                    {
                        ViewGroup.LayoutParams layoutParams = selectedTagsView.getLayoutParams();

                        StringBuilder builder = new StringBuilder("TagSelectionActivity>>>ChangeVewHeight");

                        builder.append("\t view height=");

                        builder.append(layoutParams.height);

                        if (selectedLayoutManager != null)
                        {
                            builder.append("\t flexLines=");

                            builder.append(selectedLayoutManager.getFlexLines().size());
                        }

                        throw new CustomException(builder.toString(), e);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Hides the add button when the item belongs to allTags and shows it for a typed tag that is
     * not in allTags, or whenever allTags is empty, then redraws the list; membership relies on
     * SelectableItem equality.
     */
    private void updateTagCheckState(SelectableItem item)
    {
        if (allTags != null && allTags.size() > 0)
        {
            tagAdapter.setShowAddButton(!allTags.contains(item));
        }
        else
        {
            tagAdapter.setShowAddButton(true);
        }

        tagAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the visible list for the search text, which setupSearchWatcher passes in already
     * trimmed. Matching is a case-insensitive substring test on tag names, and empty text restores
     * allTags.
     */
    private void filterTags(String search)
    {
        if (search.trim().length() > 0)
        {
            ArrayList<SelectableItem> temp = new ArrayList<>();

            // characters that are not allowed in a tag name
            Matcher matcher = Pattern.compile("[;\",^=?|~`!\\{\\}\\[\\]<>\\\\]").matcher(search);

            // set when an existing tag matches a search text that contains disallowed characters
            boolean hasInvalidMatch = false;

            // Single-select mode only filters, and it moves the highlight to where the picked tag
            // sits in the filtered list, or to -1 if that tag was filtered out. Example: allTags
            // [Hot, Cold*, Warm] with search "o" gives [Hot, Cold] and position 1.
            if (singleSelectMode)
            {
                int position = -1;

                for (int i = 0; i < allTags.size(); i++)
                {
                    SelectableItem item = allTags.get(i);

                    if (item.getName().toLowerCase().contains(search.toLowerCase().trim()))
                    {
                        temp.add(item);

                        if (item.isSelected())
                        {
                            position = temp.size() - 1;
                        }
                    }
                }

                tagAdapter.setSelectedPosition(position);
            }
            else
            {
                if (allTags != null && allTags.size() > 0)
                {
                    for (SelectableItem item : allTags)
                    {
                        if (item.getName().toLowerCase().contains(search.trim().toLowerCase()))
                        {
                            temp.add(item);

                            // find(0) restarts the scan from the start of the search text, so the
                            // flag turns true once the text holds a disallowed character and at
                            // least one tag matched.
                            if (!hasInvalidMatch && matcher.find(0)) hasInvalidMatch = true;
                        }
                    }
                }

                if (canAdd)
                {
                    // With disallowed characters, the error shows only when nothing existing
                    // matched; if a tag did match, the error is hidden and the matches stay listed
                    // without an add button.
                    if (matcher.find(0))
                    {
                        if (!hasInvalidMatch)
                        {
                            searchErrorView.setVisibility(View.VISIBLE);
                        }
                        else if (searchErrorView.getVisibility() == View.VISIBLE)
                        {
                            searchErrorView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        searchErrorView.setVisibility(View.GONE);

                        // Selected tags that are not in allTags, such as typed new tags, still
                        // match the search through this loop, and contains keeps each one listed
                        // once.
                        if (!selectedTags.isEmpty())
                        {
                            for (SelectableItem selectableItem : selectedTags)
                            {
                                if (selectableItem.getName().toLowerCase().contains(search.trim().toLowerCase()))
                                {
                                    if (!temp.contains(selectableItem))
                                    {
                                        temp.add(selectableItem);
                                    }
                                }
                            }
                        }

                        // With no match at all, the typed text itself becomes the single
                        // unselected row, with the add button shown.
                        if (temp.isEmpty())
                        {
                            temp.add(new SelectableItem(search.trim(), false));

                            if (tagAdapter != null) tagAdapter.setShowAddButton(true);
                        }
                        else
                        {
                            // Otherwise the exact-name match moves to the top, or the typed text
                            // is inserted there if there are only partial matches.
                            addOrMoveTagToTop(temp, search.trim());
                        }
                    }
                }
            }

            if (temp.size() > 0)
            {
                noDataView.setVisibility(View.GONE);

                if (tagAdapter != null)
                {
                    // When matches come with disallowed characters in the search text, the add
                    // button is never offered.
                    if (hasInvalidMatch) tagAdapter.setShowAddButton(false);

                    tagAdapter.setItems(temp);
                }
                else
                {
                    setupTagList(temp);
                }
            }
            else
            {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            searchErrorView.setVisibility(View.GONE);

            // Puts selected tags missing from allTags at its front in selection order, so typed
            // new tags stay visible once the search is cleared. Example: selected [VIP, Hot] with
            // allTags [Hot, Cold] gives [VIP, Hot, Cold].
            if (canAdd && !selectedTags.isEmpty())
            {
                int position = 0;

                for (SelectableItem item : selectedTags)
                {
                    if (!allTags.contains(item))
                    {
                        allTags.add(position, item);

                        position++;
                    }
                }
            }

            if (allTags != null && allTags.size() > 0)
            {
                noDataView.setVisibility(View.GONE);

                if (tagAdapter != null)
                {
                    tagAdapter.setShowAddButton(false);
                    tagAdapter.setItems(allTags);
                }
                else
                {
                    // With no adapter yet, setupTagList builds one over allTags.
                    setupTagList(null);
                }
            }
            else
            {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Single-select returns the index under selectedpos, which is -1 when nothing is picked.
     * Multi-select returns the names of selected items under taglist, and leaves that extra out
     * when none are selected. Both paths report RESULT_OK and close the screen.
     */
    private void returnSelectedTags()
    {
        if (singleSelectMode)
        {
            Intent intent = new Intent();

            intent.putExtra("selectedpos", selectedPosition);

            setResult(RESULT_OK, intent);
        }
        else
        {
            ArrayList<String> tags = new ArrayList<>();

            for (SelectableItem item : selectedTags)
            {
                if (item.isSelected()) tags.add(item.getName());
            }

            Intent intent = new Intent();

            if (tags.size() > 0) intent.putExtra("taglist", tags);

            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Reads the item's selected flag as the adapter left it: a selected item joins the chip list,
     * while a deselected one leaves it and the add-button state is worked out again.
     */
    private void onTagClicked(SelectableItem item)
    {
        if (selectedTags != null)
        {
            if (item.isSelected())
            {
                selectedTags.add(item);
            }
            else
            {
                selectedTags.remove(item);

                updateTagCheckState(item);
            }

            refreshSelectedTags();
        }
    }

    /**
     * setText also triggers the search watcher, which filters with the same empty text.
     */
    private void onClearSearchClicked(View view)
    {
        cancelSearchImage.setVisibility(View.GONE);

        searchEditText.setText("");

        filterTags("");
    }

    /**
     * Shows the no-internet snackbar while offline and dismisses it when the connection returns;
     * onResume must already have built the snackbar.
     */
    private void onNetworkStateChanged(boolean available)
    {
        if (available)
        {
            if (snackbar.isShown())
            {
                snackbar.dismiss();
            }
        }
        else
        {
            snackbar.show();
        }
    }

    /**
     * Toggles the tapped tag in single-select mode: a previous pick is cleared when a different
     * tag is chosen, and the tapped entry is replaced by a new item with the opposite flag.
     * Example: with selectedPosition 2, tapping unselected index 5 clears index 2, selects index 5
     * and sets selectedPosition to 5; tapping 5 again resets it to -1, as does a tag not found in
     * allTags.
     */
    private void onSingleTagSelected(SelectableItem item)
    {
        int position = allTags.indexOf(item);

        if (selectedPosition != -1 && selectedPosition != position)
        {
            allTags.get(selectedPosition).setSelected(false);
        }

        if (position != -1)
        {
            allTags.set(position, new SelectableItem(item.getName(),!item.isSelected()));

            if (allTags.get(position).isSelected())
            {
                selectedPosition = position;
            }
            else
            {
                selectedPosition = -1;
            }
        }
        else
        {
            selectedPosition = -1;
        }
    }

    /**
     * Runs when a chip is removed. A tag from allTags is unselected in place, while a typed tag
     * found only among the adapter's current items is unselected there and may bring the add
     * button back.
     */
    private void onSelectedTagRemoved(SelectableItem item)
    {
        selectedTags.remove(item);

        if (allTags.contains(item))
        {
            int index = allTags.indexOf(item);

            item.setSelected(false);

            allTags.set(index, item);

            tagAdapter.notifyDataSetChanged();
        }
        else
        {
            ArrayList<SelectableItem> data = tagAdapter.getItems();

            if (data.contains(item))
            {
                int index = data.indexOf(item);

                item.setSelected(false);

                data.set(index, item);

                updateTagCheckState(item);
            }
        }

        selectedTagAdapter.notifyDataSetChanged();

        adjustSelectedListHeight();

        if (selectedTags.isEmpty())
        {
            selectedTagsView.setVisibility(View.GONE);
        }
    }

    private void onNavigateBack(View view)
    {
        finish();
    }

    /**
     * Builds allTags, with every name trimmed and unselected, from the static tag list of the
     * calling screen that sourceScreen names. Preselected names that match a tag ignoring case and
     * spaces mark that tag selected; the rest are inserted at the front in their given order.
     * Example: source [Hot, Cold] with preselected [cold, VIP] gives [VIP*, Hot, Cold*]. With no
     * source tags, each preselected name becomes a selected item; any other source leaves the
     * empty list set in onCreate.
     */
    private void loadInitialTags()
    {
        if (sourceScreen != null && sourceScreen.equals("LeadEditFormActivity"))
        {
            allTags = new ArrayList<>();

            if (MyLeadEditFormActivity.allTags != null && MyLeadEditFormActivity.allTags.size() > 0)
            {
                for (String tag : MyLeadEditFormActivity.allTags)
                {
                    allTags.add(new SelectableItem(tag.trim(), false));
                }

                if (preselectedTags != null && preselectedTags.size() > 0)
                {
                    int index = 0;

                    for (String tag : preselectedTags)
                    {
                        boolean isExist = false;

                        for (SelectableItem item : allTags)
                        {
                            if (item.getName().trim().equalsIgnoreCase(tag.trim()))
                            {
                                item.setSelected(true);

                                isExist = true;

                                break;
                            }
                        }

                        if (!isExist)
                        {
                            // Like the search branch below, this keeps the trimmed tag name.
                            allTags.add(index, new SelectableItem(tag.trim(), true));

                            index++;
                        }
                    }
                }
            }
            else if (preselectedTags != null && preselectedTags.size() > 0)
            {
                for (String tag : preselectedTags)
                {
                    allTags.add(new SelectableItem(tag.trim(), true));
                }
            }
        }
        else if (sourceScreen != null && sourceScreen.equals("searchActivity"))
        {
            // Same rules as the branch above, reading the advanced search screen's tag list.
            allTags = new ArrayList<>();

            if (MyLeadAdvanceSearchActivity.tagList != null && MyLeadAdvanceSearchActivity.tagList.size() > 0)
            {
                for (String tag : MyLeadAdvanceSearchActivity.tagList)
                {
                    allTags.add(new SelectableItem(tag.trim(), false));
                }

                if (preselectedTags != null && preselectedTags.size() > 0)
                {
                    int index = 0;

                    for (String tag : preselectedTags)
                    {
                        boolean isExist = false;

                        for (SelectableItem item : allTags)
                        {
                            if (item.getName().trim().equalsIgnoreCase(tag.trim()))
                            {
                                item.setSelected(true);

                                isExist = true;

                                break;
                            }
                        }

                        if (!isExist)
                        {
                            allTags.add(index, new SelectableItem(tag.trim(), true));

                            index++;
                        }
                    }
                }
            }
            else if (preselectedTags != null && preselectedTags.size() > 0)
            {
                for (String tag : preselectedTags)
                {
                    allTags.add(new SelectableItem(tag.trim(), true));
                }
            }
        }
    }

    /**
     * Makes sure the row whose name equals the search text, ignoring case and spaces, comes first.
     * If it is missing, a new unselected row goes on top and the add button shows; if it is lower
     * down, it moves to the top; if it is already first, nothing moves; in both found cases the
     * button is hidden. Example: "vip" over [Hot, VIP] gives [VIP, Hot]. Expects tagAdapter to
     * exist.
     */
    private void addOrMoveTagToTop(ArrayList<SelectableItem> array, String item)
    {
        boolean isFound = false;

        int position = -1;

        for (int i = 0; i < array.size(); i++)
        {
            SelectableItem temp = array.get(i);

            if (temp.getName().trim().equalsIgnoreCase(item.trim()))
            {
                isFound = true;

                position = i;

                break;
            }
        }

        if (!isFound)
        {
            array.add(0, new SelectableItem(item.trim(), false));

            tagAdapter.setShowAddButton(true);
        }
        else if (position > 0 && position != 0)
        {
            SelectableItem selectableItem = array.get(position);

            array.remove(position);

            array.add(0, selectableItem);

            tagAdapter.setShowAddButton(false);
        }
        else
        {
            tagAdapter.setShowAddButton(false);
        }
    }

    private void setupSearchWatcher()
    {
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The clear icon appears for any text, even spaces, but filtering uses the trimmed
                // text, so spaces alone bring back the full list.
                if (searchEditText.getText().toString().length() > 0)
                {
                    cancelSearchImage.setVisibility(View.VISIBLE);
                }
                else if (searchEditText.getText().toString().trim().length() == 0)
                {
                    cancelSearchImage.setVisibility(View.GONE);
                }

                filterTags(editable.toString().trim());
            }
        });
    }

    /**
     * Creates the list adapter. With a non-empty allTags, the adapter shows it and preselected
     * tags seed selectedTags. Otherwise allItems, the filter results passed by filterTags, is
     * shown with the add button, and its selected rows seed selectedTags. With neither, the empty
     * message shows.
     */
    private void setupTagList(ArrayList<SelectableItem> allItems)
    {
        if (allTags != null && allTags.size() > 0)
        {
            noDataView.setVisibility(View.GONE);

            tagAdapter = new LeadSelectAdapter(this, allTags, singleSelectMode);

            if (singleSelectMode)
            {
                if (selectedPosition != -1) tagAdapter.setSelectedPosition(selectedPosition);

                tagAdapter.setListener(item -> MyLeadGetTag.this.onSingleTagSelected(item));
            }
            else
            {
                tagAdapter.setListener(tagClickListener);
            }

            tagListView.setAdapter(tagAdapter);

            tagListView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    {
                        MainActivity.hideKeyboard(MyLeadGetTag.this);
                    }
                }
            });

            // Preselected names are compared, ignoring case, with names that loadInitialTags
            // already trimmed; only the first match for each name is added.
            if (preselectedTags != null && preselectedTags.size() > 0)
            {
                for (String tag : preselectedTags)
                {
                    for (SelectableItem item : allTags)
                    {
                        if (item.getName().equalsIgnoreCase(tag.trim()))
                        {
                            selectedTags.add(item);

                            break;
                        }
                    }
                }
            }

            if (selectedTags.size() > 0) refreshSelectedTags();
        }
        else
        {
            if (allItems != null && allItems.size() > 0)
            {
                noDataView.setVisibility(View.GONE);

                tagAdapter = new LeadSelectAdapter(this, allItems, singleSelectMode);

                tagAdapter.setListener(tagClickListener);

                tagAdapter.setShowAddButton(true);

                tagListView.setAdapter(tagAdapter);

                tagListView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                    {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                        {
                            MainActivity.hideKeyboard(MyLeadGetTag.this);
                        }
                    }
                });

                for (SelectableItem item : allItems)
                {
                    if (item.isSelected() && !selectedTags.contains(item))
                    {
                        selectedTags.add(item);
                    }
                }

                if (selectedTags.size() > 0) refreshSelectedTags();
            }
            else
            {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the chip row in step with selectedTags: it is shown and refreshed when the list is
     * non-empty and hidden when it is empty. The chip adapter is built on first use with
     * onSelectedTagRemoved as its remove callback, and the height is checked again after each
     * change.
     */
    private void refreshSelectedTags()
    {
        if (selectedTags != null && selectedTags.size() > 0)
        {
            selectedTagsView.setVisibility(View.VISIBLE);

            if (selectedTagAdapter != null)
            {
                selectedTagAdapter.notifyDataSetChanged();

                adjustSelectedListHeight();
            }
            else
            {
                selectedTagAdapter = new LeadFilterAdapter(selectedTags, item -> MyLeadGetTag.this.onSelectedTagRemoved(item));

                selectedTagsView.setAdapter(selectedTagAdapter);

                adjustSelectedListHeight();
            }
        }
        else
        {
            if (selectedTagAdapter != null)
            {
                selectedTagAdapter.notifyDataSetChanged();

                adjustSelectedListHeight();
            }

            selectedTagsView.setVisibility(View.GONE);
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The navigation icon, like the back button, only closes the screen without setting a
        // result, so the caller gets RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        setTitle("Tags");
    }
    //endregion

    //region overrides
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mylead_get_employee);

        networkReceiver = new FcmTokenReceiver();

        allTags = new ArrayList<>();

        Intent intent = getIntent();

        if (intent != null)
        {
            // Extras are read before loadInitialTags, which depends on preselectedTags and
            // sourceScreen.
            preselectedTags = intent.getStringArrayListExtra("selectedtaglist");

            canAdd = intent.getBooleanExtra("canadd", false) ;

            sourceScreen = intent.getStringExtra("from");

            loadInitialTags();
        }

        searchEditText = findViewById(R.id.edtsearch);

        searchErrorView = findViewById(R.id.tv_error_search);

        searchErrorView.setText(R.string.lead_tag_error_msg);

        searchErrorView.setVisibility(View.GONE);

        // Search text is capped at 100 characters, which also caps the length of a typed tag.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        Button saveButton = findViewById(R.id.btnSave);

        // Selection is returned through the done menu item, so the layout's save button stays
        // hidden.
        saveButton.setVisibility(View.GONE);

        // The field starts non-focusable so it does not take focus when the screen opens; the
        // first touch makes it focusable, and returning false lets that touch go on to the view so
        // it gains focus.
        searchEditText.setFocusable(false);

        searchEditText.setOnTouchListener((v, event) -> {
            v.setFocusable(true);

            v.setFocusableInTouchMode(true);

            return false;
        });

        cancelSearchImage = findViewById(R.id.imgCancel);

        cancelSearchImage.setVisibility(View.GONE);

        cancelSearchImage.setOnClickListener(this::onClearSearchClicked);

        new ProgressDialog(this);

        tagListView = findViewById(R.id.rv_call_history);

        noDataView = findViewById(R.id.tvNoDataFound);

        noDataView.setText("No Tags available");

        tagListView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(RecyclerView.VERTICAL);

        tagListView.setLayoutManager(layoutManager);

        selectedTagsView = findViewById(R.id.rv_selected_tag);

        selectedLayoutManager = new FlexboxLayoutManager(this, FlexDirection.ROW);

        selectedLayoutManager.setJustifyContent(0);

        selectedTagsView.setLayoutManager(selectedLayoutManager);

        setupToolbar();

        // Built before the watcher is attached; filterTags also copes with a missing adapter.
        setupTagList(null);

        setupSearchWatcher();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.tag_selection_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (networkReceiver != null)
            {
                // unregisterReceiver throws if the receiver is not registered, so the failure is
                // caught and printed.
                unregisterReceiver(networkReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu's done item is the only way the selection is handed back to the caller.
        if (item.getItemId() == R.id.btn_done)
        {
            returnSelectedTags();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // The snackbar is rebuilt on each resume, and the receiver is registered for
            // connectivity changes with onNetworkStateChanged as its callback.
            if (networkReceiver == null) networkReceiver = new FcmTokenReceiver();

            snackbar = CallUtils.makeCustomSnackbar(this, findViewById(R.id.show_snackbar), getString(R.string.no_internet));

            if (networkReceiver != null)
            {
                registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                networkReceiver.setListener(this::onNetworkStateChanged);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    //region listener
    private final LeadSelectAdapter.SelectionListener tagClickListener = new LeadSelectAdapter.SelectionListener()
    {
        // Multi-select taps from the adapter go to onTagClicked.
        @Override
        public void onLeadSelected(SelectableItem selectableItem)
        {
            onTagClicked(selectableItem);
        }
    };
    //endregion
}
