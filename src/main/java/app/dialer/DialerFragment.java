/*
 * Runs a contact list with a sliding dialer keypad: the list fills from the static contactList
 * cache or, on first use, from the call log database on a background thread, and the keypad edits
 * a number field whose text filters the list through the adapter. A bottom sheet holds the keypad.
 * The floating button opens it, first pulling a phone number from the clipboard, or resets it,
 * while list scrolling or an open keyboard collapses it. Sorting and search filtering change the
 * adapter, so during a scroll they are parked in pendingAction and run once scrolling goes idle.
 * The options menu holds the sort choices and a refresh that starts the contact-reading service
 * once the contacts permission is granted.
 */
package app.dialer;

import static android.content.ClipDescription.MIMETYPE_TEXT_PLAIN;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.services.ReadContactService;

import app.adapter.ContactAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallUtils;
import app.model.ContactDetailsItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code that ties the contacts permission prompt to onRequestPermissionsResult, which
     * retries the sync only for this code.
     */
    private static final int REQUEST_READ_CONTACTS_PERMISSIONS = 132;

    CallLogDbHelper contactRepository;
    BottomSheetBehavior bottomSheet;
    private LinearLayout dialerLayout, listLayout;
    private EditText phoneNumberField, searchField;
    private Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton,
            nineButton, starButton, hashButton;
    private ImageView deleteButton, callButton, dialButton, pasteButton, clearSearchImage, whatsappButton;
    private LinearLayout layoutInput;
    private ConstraintLayout zeroButtonLayout, dialFooter;
    private RecyclerView contactRecycler;
    private FloatingActionButton dialFab;
    private TextView emptyText;
    private ContactAdapter contactAdapter;
    private ProgressDialog progressDialog;
    /**
     * Static, so loaded contacts outlive this fragment's view: onCreateView shows them directly
     * instead of reloading, and sortByRecent redisplays this list. loadContacts replaces it from
     * the worker thread.
     */
    public static ArrayList<ContactDetailsItem> contactList = new ArrayList<>();

    /**
     * Backing list handed to each new ContactAdapter. showContacts appends to it, so callers clear
     * it first to avoid duplicate rows.
     */
    private final ArrayList<ContactDetailsItem> visibleContacts = new ArrayList<>();
    /**
     * Names a sort or search deferred while the list scrolls: "sort_AZ", "sort_recent",
     * "search_contact", or empty for none. The scroll listener runs it on idle, and each of those
     * methods resets it to empty.
     */
    String pendingAction = "";
    private Menu optionsMenu;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final String logTag = DialerFragment.class.getSimpleName();
    private View rootView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so only the items of contact_sort remain.
        menu.clear();
        inflater.inflate(R.menu.contact_sort, menu);

        // Only the first menu is kept. sortByName and sortByRecent move its checkmarks, so they
        // rely on the menu having been created.
        if (optionsMenu == null)
            optionsMenu = menu;

        // set deafult sort by recent
        menu.findItem(R.id.sort_recent).setChecked(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater
                                     inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_dialer_main, container, false);

        // Views are bound first because every later step uses them, and the repository is created
        // before any load reads from it.
        bindViews();
        initRepository();
        setupClickListeners();
        visibleContacts.clear();
        setHasOptionsMenu(true);
        // Reuses the static cache when it has rows; otherwise reads from the database in the
        // background behind a progress dialog.
        if (contactList != null && contactList.size() > 0)
            showContacts(contactList);
        else
            loadContactsInBackground();
        setupSearchWatcher();
        setupScrollListener();

        return rootView;
    }

    private void initRepository() {
        contactRepository = CallLogDbHelper.getInstance(getActivity());
    }

    private void setupClickListeners() {
        clearSearchImage.setOnClickListener(this);
        dialFab.setOnClickListener(this);
        starButton.setOnClickListener(this);
        hashButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        // Long-press clears the number. Returning false lets the normal click follow, which
        // reaches the delete case with an empty field and only refilters.
        deleteButton.setOnLongClickListener(view -> clearDialInput(view));
        callButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        dialFooter.setOnClickListener(this);
        layoutInput.setOnClickListener(this);
        dialButton.setOnClickListener(this);
        dialerLayout.setOnClickListener(view -> {
            // consume clicks on the dialer sheet
        });
        zeroButtonLayout.setOnClickListener(this);
        // Long-press on zero inserts "+" and returns true, which consumes the press so the click
        // that would add "0" does not also fire.
        zeroButtonLayout.setOnLongClickListener(view -> addPlusPrefix(view));
        whatsappButton.setOnClickListener(this);
    }

    private void setupScrollListener() {
        contactRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Any change of scroll state collapses the keypad and hides the keyboard,
                        // so the list is not covered while browsing.
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        hideKeyboard();
                        // A deferred sort or search runs only once scrolling settles, since those
                        // replace or filter the adapter's data.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE
                                && !CallUtils.isBlankText(pendingAction)) {
                            switch (pendingAction) {
                                case "sort_AZ":
                                    sortByName();
                                    break;
                                case "sort_recent":
                                    sortByRecent();
                                    break;
                                case "search_contact":
                                    filterContacts();
                                    break;
                            }
                        }
                    }
                }
        );
    }

    private void setupSearchWatcher() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters at once when the list is still; during a scroll the filter waits in
                // pendingAction for the scroll listener.
                if (contactRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                    filterContacts();
                else
                    pendingAction = "search_contact";
            }
        });
    }

    /**
     * Shown by showContacts when there are no rows to list.
     */
    public void showEmptyView() {
        emptyText.setVisibility(View.VISIBLE);
        contactRecycler.setVisibility(View.GONE);
        // With the sheet covering the lower screen, the message moves to the top with padding so
        // it stays visible.
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            emptyText.setGravity(Gravity.TOP);
            emptyText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            int topPadding = getResources().getDimensionPixelOffset(R.dimen._40dp);
            emptyText.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Undoes the top alignment and padding that showEmptyView may have applied, so a later empty
     * view starts centred.
     */
    public void hideEmptyView() {
        emptyText.setVisibility(View.GONE);
        contactRecycler.setVisibility(View.VISIBLE);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(0, 0, 0, 0);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_AZ:
                // Same deferral as search: a sort chosen during a scroll waits for the idle state.
                if (contactRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                    sortByName();
                else
                    pendingAction = "sort_AZ";
                break;
            case R.id.sort_recent:
                if (contactRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                    sortByRecent();
                else
                    pendingAction = "sort_recent";
                break;
            case R.id.refresh_contact:
                requestContactSync();
                break;
            default:
                break;
        }
        // Returns true for every item, including unknown ids, marking the selection as handled
        // here.
        return true;
    }

    /**
     * Asks for the contacts permission if missing; with it granted, starts ReadContactService
     * unless it is already running. Does nothing while the fragment is detached.
     */
    private void requestContactSync() {
        if (getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_READ_CONTACTS_PERMISSIONS);
        } else {
            boolean isRunning = CallUtils.isServiceRunning(getActivity(),
                    ReadContactService.class.getName());
            if (!isRunning) {
                Intent readContactService = new Intent(getActivity(),
                        ReadContactService.class);
                // From Android O a service started this way must call startForeground soon after,
                // so startForegroundService is used there and startService on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    getActivity().startForegroundService(readContactService);
                else
                    getActivity().startService(readContactService);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries the sync only for this request code and a granted first result; an empty grant
        // array, as from a cancelled prompt, is ignored.
        if (requestCode == REQUEST_READ_CONTACTS_PERMISSIONS
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestContactSync();
        }
    }

    /**
     * Collapses the keypad and clears the number only if it holds more than whitespace. When the
     * empty view is showing, the search text is cleared too, which refilters through the search
     * watcher.
     */
    public void resetDialer() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (phoneNumberField.getText().toString().trim().length() > 0) {
            phoneNumberField.setText("");
            if (emptyText.getVisibility() == View.VISIBLE) {
                clearSearchImage.setVisibility(View.GONE);
                searchField.setText("");
            }
        }
    }

    public void expandSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isSheetExpanded() {
        return bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Shows the progress dialog once, then runs loadContacts on a new single-thread executor; the
     * result comes back to onContactsLoaded on the main thread.
     */
    public void loadContactsInBackground() {
        if (progressDialog == null)
            showProgress();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::loadContacts);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindViews() {
        contactRecycler = rootView.findViewById(R.id.lvContact);
        @SuppressLint("WrongConstant")
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        contactRecycler.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(contactRecycler.getContext(), linearLayoutManager.getOrientation());
        contactRecycler.addItemDecoration(dividerItemDecoration);
        ConstraintLayout callTypeTab =
                rootView.findViewById(R.id.layout_call_type_tab);
        callTypeTab.setVisibility(View.GONE);
        searchField = rootView.findViewById(R.id.edtsearch);
        // The search box starts unfocusable so it does not take focus and raise the keyboard by
        // itself. The first touch makes it focusable, and returning false lets that touch still
        // reach the field.
        searchField.setFocusable(false);
        searchField.setOnTouchListener((view, motionEvent) -> {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            return false;
        });
        clearSearchImage = rootView.findViewById(R.id.imgCancel);
        clearSearchImage.setVisibility(View.GONE);
        emptyText = rootView.findViewById(R.id.tv_empty_contact_list);
        dialFab = rootView.findViewById(R.id.floating_dial);
        listLayout = rootView.findViewById(R.id.layoutListview);
        // Runs on every layout pass to detect the soft keyboard from the visible window height.
        listLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardLayoutChanged());
        phoneNumberField =  rootView.findViewById(R.id.edtPhoneNumber);
        layoutInput = rootView.findViewById(R.id.layout_input);
        dialFooter = rootView.findViewById(R.id.dialFooter);
        dialButton = rootView.findViewById(R.id.btnDial);
        starButton =  rootView.findViewById(R.id.btnStar);
        hashButton =  rootView.findViewById(R.id.btnHash);
        deleteButton = rootView.findViewById(R.id.btndel);
        pasteButton = rootView.findViewById(R.id.btnpaste);
        callButton = rootView.findViewById(R.id.btnCall);
        oneButton =  rootView.findViewById(R.id.btnOne);
        twoButton = rootView.findViewById(R.id.btnTwo);
        threeButton =  rootView.findViewById(R.id.btnThree);
        fourButton =  rootView.findViewById(R.id.btnFour);
        fiveButton =  rootView.findViewById(R.id.btnFive);
        sixButton = rootView.findViewById(R.id.btnSix);
        sevenButton =  rootView.findViewById(R.id.btnSeven);
        eightButton = rootView.findViewById(R.id.btnEight);
        nineButton =  rootView.findViewById(R.id.btnNine);
        // don't show the mobile keyboard when focused
        phoneNumberField.setShowSoftInputOnFocus(false);
        // bottomSheetBehaviour config
        dialerLayout = rootView.findViewById(R.id.layout_dialer);
        // The keypad panel is the sheet; its state drives expand, collapse and the floating button
        // toggle.
        bottomSheet = BottomSheetBehavior.from(dialerLayout);
        zeroButtonLayout = rootView.findViewById(R.id.btnZeroConstraint);
        whatsappButton = rootView.findViewById(R.id.btnWhatsapp);
    }

    /**
     * Treats the keyboard as open when it hides more than 15% of the root height. Example: root
     * 2000 px and a visible frame bottom of 1200 give 800 > 300, so the button hides and the
     * keypad collapses; a bottom of 1950 gives 50, so the button shows.
     */
    private void onKeyboardLayoutChanged() {
        Rect r = new Rect();
        listLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = listLayout.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        boolean isKeyboardOpen = keypadHeight > screenHeight * 0.15;

        if (isKeyboardOpen) {
            dialFab.hide();
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            dialFab.show();
        }
    }

    /**
     * Runs on the main thread after loadContacts. It dismisses the dialog only while the activity
     * is alive. An empty result prints a stack trace and leaves both the list and the empty view
     * as they were.
     */
    private void onContactsLoaded() {
        if (getActivity() != null
                && !getActivity().isFinishing()
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (contactList != null && contactList.size() > 0)
            showContacts(contactList);
        else {
            try {
                throw new CustomException("listCount is null or zero", new NullPointerException());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // These cases handle views outside the keypad; every other id (digits, star, hash, delete,
        // call and paste) goes to handleKeypadClick.
        switch (v.getId()) {
            case R.id.imgCancel:
                clearSearchImage.setVisibility(View.GONE);
                searchField.setText("");
                break;
            case R.id.floating_dial:
                // A first tap opens the keypad, filling it from the clipboard when that holds a
                // number; a tap while open resets it.
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    pasteFromClipboard();
                    expandSheet();
                } else
                    resetDialer();
                break;
            case R.id.btnWhatsapp:
                String number = phoneNumberField.getText().toString();
                sendWhatsappMessage(number);
                break;
            case R.id.dialFooter:
                // do nothing on dial footer click
                break;
            case R.id.btnDial:
                resetDialer();
                break;
            case R.id.layout_input:
                // do nothing on call number layout click
                break;
            default:
                handleKeypadClick(v);
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void handleKeypadClick(View v) {
        // Splits the text at the cursor so a key lands where the cursor is, not only at the end.
        int cursorPosition = phoneNumberField.getSelectionStart();
        String inputText = phoneNumberField.getText().toString();
        String text1 = String.valueOf(inputText.subSequence(0, cursorPosition));
        String text2 = String.valueOf(inputText.subSequence(cursorPosition,
                inputText.length()));
        String newText;
        // Any exception from the edits below is printed and that key press is dropped.
        try {
            switch (v.getId()) {
                case R.id.btnStar:
                    insertDigit(cursorPosition, "*", text1, text2);
                    break;
                case R.id.btnHash:
                    insertDigit(cursorPosition, "#", text1, text2);
                    break;
                case R.id.btnOne:
                    insertDigit(cursorPosition, "1", text1, text2);
                    break;
                case R.id.btnTwo:
                    insertDigit(cursorPosition, "2", text1, text2);
                    break;
                case R.id.btnThree:
                    insertDigit(cursorPosition, "3", text1, text2);
                    break;
                case R.id.btnFour:
                    insertDigit(cursorPosition, "4", text1, text2);
                    break;
                case R.id.btnFive:
                    insertDigit(cursorPosition, "5", text1, text2);
                    break;
                case R.id.btnSix:
                    insertDigit(cursorPosition, "6", text1, text2);
                    break;
                case R.id.btnSeven:
                    insertDigit(cursorPosition,"7", text1, text2);
                    break;
                case R.id.btnEight:
                    insertDigit(cursorPosition, "8", text1, text2);
                    break;
                case R.id.btnNine:
                    insertDigit(cursorPosition, "9", text1, text2);
                    break;
                case R.id.btnZeroConstraint:
                    insertDigit(cursorPosition, "0", text1, text2);
                    break;
                case R.id.btndel:
                    if (inputText != "" && inputText.length() > 0) {
                        // Removes the character before the cursor: "1234" with the cursor at 2
                        // gives text1 "1" and text2 "34", so the field becomes "134" with the
                        // cursor at 1.
                        cursorPosition = cursorPosition - 1;
                        text1 = String.valueOf(inputText.subSequence(0,
                                cursorPosition));
                        newText = text1.concat(text2);
                        phoneNumberField.setText(newText);
                        phoneNumberField.setSelection(cursorPosition);
                    }
                    // Refilters even when nothing was removed, and shows the input row.
                    updateDialFilter();
                    break;
                case R.id.btnCall:
                    String phoneNumber = phoneNumberField.getText().toString();
                    // Blank or whitespace-only input shows a prompt instead of dialling.
                    if (!phoneNumber.trim().equals(""))
                        callNumber(phoneNumber);
                    else
                        Toast.makeText(getActivity(), "Please enter number",
                                Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btnpaste:
                    pasteFromClipboard();
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts "+" at the cursor the same way a digit is inserted.
     */
    private boolean addPlusPrefix(View v) {
        int cursorPosition = phoneNumberField.getSelectionStart();
        String inputText = phoneNumberField.getText().toString();
        String text1 = String.valueOf(inputText.subSequence(0,
                cursorPosition));
        String text2 = String.valueOf(inputText.subSequence(cursorPosition,
                inputText.length()));
        insertDigit(cursorPosition, "+", text1, text2);
        return true;
    }

    private void callNumber(String phoneNumber) {
        if (!phoneNumber.trim().equals(""))
            CallUtils.callNumber(getActivity(),
                    phoneNumber.trim());
    }

    /**
     * Fills the number field from the clipboard's first item when it looks like a phone number.
     * Leaves the field alone when the clipboard is empty or unreadable.
     */
    private void pasteFromClipboard() {
        if (getActivity() == null)
            return;
        ClipboardManager clipboard =
                (ClipboardManager) getActivity().getSystemService(Context
                        .CLIPBOARD_SERVICE);
        String pasteData = "";

        // If it does contain data, decide if you can handle the data.
        if ((clipboard != null) && (clipboard.hasPrimaryClip())) {
            if (clipboard.getPrimaryClip() != null) {
                ClipData clipData = clipboard.getPrimaryClip();
                try {
                    clipData.getDescription().hasMimeType(MIMETYPE_TEXT_PLAIN);
                    // coerceToText turns the first item into text whatever its type; any failure
                    // leaves pasteData empty.
                    pasteData = clipboard.getPrimaryClip().getItemAt(0)
                            .coerceToText(getContext()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    pasteData = "";
                }
            }
        }

        if (!TextUtils.isEmpty(pasteData)) {
            // Accepts an optional leading "+" then 4 to 15 digits. "+12345678" passes and the
            // clipboard is then emptied so the same number is not pasted on the next open; "12 34"
            // fails and clears the field.
            if (pasteData.matches("^[+]?[0-9]{4,15}$")) {
                expandSheet();
                layoutInput.setVisibility(View.VISIBLE);
                phoneNumberField.setText(pasteData);
                phoneNumberField.setSelection(pasteData.length());
                // clear clipboard
                clipboard.setPrimaryClip(ClipData.newPlainText("label", ""));
            } else {
                phoneNumberField.setText("");
            }
        }
    }

    private void sendWhatsappMessage(String number) {
        // Requires "+" as the first character and more than six characters in all. Example:
        // "+1234567" passes and is stripped to "1234567" before the chat opens, while "1234567"
        // fails for lacking the prefix.
        if (CallUtils.isBlankText(number)
                || number.length() <= 6
                || !(number.contains("+")) || !(number.indexOf("+") == 0))
            Toast.makeText(getActivity(), "Please enter valid phone number with country code.",
                    Toast.LENGTH_SHORT).show();
        else {
            number = number.replace("+", "");
            try {
                CallUtils.openWhatsAppChat(getActivity(), number);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are also passed to ErrorLogger before the user sees the error toast.
                new ErrorLogger(getActivity(), e);
                Toast.makeText(getActivity(), getActivity().getString(R.string.intent_action_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the keyboard through rootView's window token, whichever view holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager mgr =
                (InputMethodManager)
                        rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    private boolean clearDialInput(View v) {
        phoneNumberField.setText("");
        updateDialFilter();
        return false;
    }

    /**
     * Runs on the executor thread, where only the database read happens. The UI update is posted
     * to the main looper because views may only be touched there.
     */
    private void loadContacts() {
        contactList = contactRepository.getFrequentContacts();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(this::onContactsLoaded);
    }

    /**
     * Shows the clear icon while search text exists, filters the current adapter by that text, and
     * clears any deferred action.
     */
    private void filterContacts() {
        if (searchField.getText().toString().length() > 0) {
            clearSearchImage.setVisibility(View.VISIBLE);
        } else if (searchField.getText().toString().trim().length() == 0) {
            clearSearchImage.setVisibility(View.GONE);
        }
        if (contactAdapter != null) {
            contactAdapter.filterContacts(searchField.getText().toString());
        }
        pendingAction = "";
    }

    /**
     * Reloads all contacts from the database and shows them; a null result becomes an empty list,
     * which shows the empty view.
     */
    private void sortByName() {
        visibleContacts.clear();
        ArrayList<ContactDetailsItem> sortedList = contactRepository.getAllContacts();
        if (sortedList == null) {
            sortedList = new ArrayList<>();
        }
        showContacts(sortedList);
        String searchText = searchField.getText().toString().trim();
        // Setting the search text again fires the watcher, which reapplies the filter to the newly
        // created adapter.
        if (!TextUtils.isEmpty(searchText))
            searchField.setText(searchText);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        hideKeyboard();
        // Moves the checkmark to A–Z by hand, unchecking the other item here.
        optionsMenu.findItem(R.id.sort_AZ).setChecked(true);
        optionsMenu.findItem(R.id.sort_recent).setChecked(false);
        pendingAction = "";
    }

    private void sortByRecent() {
        visibleContacts.clear();
        // Redisplays the cached contactList in the order it was loaded.
        showContacts(contactList);
        String searchText = searchField.getText().toString().trim();
        if (!TextUtils.isEmpty(searchText))
            searchField.setText(searchText);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        hideKeyboard();
        optionsMenu.findItem(R.id.sort_recent).setChecked(true);
        optionsMenu.findItem(R.id.sort_AZ).setChecked(false);
        pendingAction = "";
    }

    /**
     * Adds list to visibleContacts and builds a new adapter over it. With no rows it shows the
     * empty view and leaves the adapter as it was.
     */
    private void showContacts(ArrayList<ContactDetailsItem> list) {
        visibleContacts.addAll(list);
        if (visibleContacts.size() > 0) {
            hideEmptyView();
            contactAdapter =
                    new ContactAdapter(getActivity(), visibleContacts,
                            this);
            contactRecycler.setAdapter(contactAdapter);
        } else {
            showEmptyView();
        }
    }

    /**
     * Filters the list by the trimmed dialled text and makes sure the number row is visible.
     */
    private void updateDialFilter() {
        if (contactAdapter != null)
            contactAdapter.filterContacts(phoneNumberField.getText().toString().trim());
        layoutInput.setVisibility(View.VISIBLE);
    }

    /**
     * Inserts digit between before and after and puts the cursor after it, unless the field
     * already holds 50 characters. Example: "123" with the cursor at 1 and "9" gives "1923" with
     * the cursor at 2. Any search text is cleared first, so its watcher runs before
     * updateDialFilter applies the dial filter last.
     */
    private void insertDigit(int cursorPosition, String digit, String before, String after) {
        if (phoneNumberField.getText().length() < 50) {
            String newText = before.concat(digit).concat(after);
            phoneNumberField.setText(newText);
            phoneNumberField.setSelection(cursorPosition + 1);
            if (searchField.getText().toString().length() > 0) {
                clearSearchImage.setVisibility(View.GONE);
                searchField.setText("");
            }
            updateDialFilter();
        }
    }

    /**
     * Creates the dialog only once. It cannot be cancelled by the user and is shown only while the
     * activity is alive.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            if (getActivity() != null && !getActivity().isFinishing())
                progressDialog.show();
        }
    }
}
