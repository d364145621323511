/*
 * Loads a company's employees from the server, lets the user filter them by name or mobile and
 * tick some, then hands the ticked ones back to the calling screen. onCreate reads the
 * already-selected ids from the intent and, when online, calls fetchEmployees. The response text
 * is parsed on a background thread, which posts the results back to the UI thread to refill the
 * shared employees list and build the adapter. Failures and empty results show a message whose
 * trailing reload text is tappable and retries the load. A connectivity receiver registered in
 * onResume shows or dismisses a snackbar and refetches when the network returns while the list is
 * empty.
 */
package com.rallevo.callyzerbiz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;

import app.adapter.EmployeeSelectAdapter;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.call.util.NetworkStatus;
import app.api.ApiCallServices;
import app.model.Employee;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLeadGetEmployee extends BaseActivity {

  /**
   * Stays null until the first successful load posts setupAdapter, so filterEmployees checks it
   * before use.
   */
  public EmployeeSelectAdapter adapter;
  private RecyclerView recyclerView;
  private EditText searchEdit;
  public TextView noDataText;
  private ImageView clearButton;
  private Snackbar snackbar;
  private FcmTokenReceiver networkReceiver;
  ProgressDialog progressDialog;
  /**
   * Full, unfiltered list whose items carry the selection flags. Filtering hands the adapter a new
   * list and leaves this one intact.
   */
  private ArrayList<Employee> employees;
  /**
   * Ids passed in as "selectedEmployeesId". Loaded employees whose id appears here start out
   * selected. May be null.
   */
  private ArrayList<String> selectedIds;
  private String logTag = MyLeadGetEmployee.class.getSimpleName();

  private void showErrorAndExit() {
    Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
    finish();
  }

  private void onBackClicked(View v) {
    finish();
  }

  private void hideProgress() {
    // Dismisses only while the dialog is showing and the activity is not finishing.
    if (progressDialog.isShowing() && !isFinishing()) {
      progressDialog.dismiss();
    }
  }

  private void showProgress() {
    if (progressDialog != null
        && !isFinishing()) {
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  /**
   * Retry path used by the reload link. When offline it shows the snackbar once and moves focus to
   * it instead of requesting.
   */
  private void checkConnectionAndLoad() {
    if (new NetworkStatus(this).isConnected()) {
      fetchEmployees();
    } else {
      if (!snackbar.isShown()) {
        snackbar.show();
      }
      snackbar.getView().requestFocus();
    }
  }

  private void setupSearchListener() {
    searchEdit.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // Any non-empty text, spaces included, shows the clear button. It is hidden only when the
      // field is empty. Every edit refilters the list.
      public void afterTextChanged(Editable editable) {
        if (searchEdit.getText().toString().length() > 0) {
          clearButton.setVisibility(View.VISIBLE);
        } else if (searchEdit.getText().toString().trim().length() == 0) {
          clearButton.setVisibility(View.GONE);
        }

        filterEmployees(editable.toString());
      }
    });
  }

  /**
   * A non-empty list gets its adapter through the view's message queue. Otherwise a toast is shown
   * and the screen closes.
   */
  private void showAdapterOrError() {
    if (employees != null
        && employees.size() > 0) {
      recyclerView.post(this::setupAdapter);
    } else {
      runOnUiThread(this::showErrorAndExit);
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setNavigationOnClickListener(MyLeadGetEmployee.this::onBackClicked);
    setTitle("Employees");
  }

  private void showNoDataMessage() {
    noDataText.setText(getString(R.string.no_data_found));
  }

  /**
   * Builds "something\n\nreload" and makes only the reload part clickable. Example: 20 chars + 2
   * newlines + a 6-char reload gives length 28, so startIndex is 22 and the span covers 22 to 28.
   */
  private void showReloadMessage() {
    String something = getString(R.string.something_went_wrong);
    String reload = getString(R.string.reload_txt);
    String fullText = something + "\n\n" + reload;

    SpannableString spannableString = new SpannableString(fullText);
    ClickableSpan clickableSpan = new ClickableSpan() {
      private void retry() {
        MyLeadGetEmployee.this.checkConnectionAndLoad();
      }

      @Override
      public void onClick(View v) {
        runOnUiThread(this::retry);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
        ds.setColor(ContextCompat.getColor(MyLeadGetEmployee.this
            .getApplicationContext(), R.color.colorPrimary));
        // A transparent background drops the highlight behind the link text.
        ds.bgColor = Color.TRANSPARENT;
      }
    };

    int startIndex = spannableString.length() - reload.length();
    spannableString.setSpan(clickableSpan, startIndex,
        spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
    noDataText.setMovementMethod(LinkMovementMethod.getInstance());
    noDataText.setText(spannableString);
  }

  /**
   * Name matching ignores case, while the mobile is a plain substring match. Example: "ra" matches
   * "Rahul". Empty text matches every item, because contains("") is true.
   */
  private void filterEmployees(String text) {
    ArrayList<Employee> filtered = new ArrayList<>();

    for (Employee item : employees) {
      if (item.getUserName().toLowerCase().contains(text.toLowerCase())
          || item.getMobile().contains(text)) {
        filtered.add(item);
      }
    }

    if (adapter != null) {
      adapter.setEmployees(filtered);
    }

    if (filtered.size() > 0) {
      noDataText.setVisibility(View.GONE);
    } else {
      // The "no data found" text is written only when employees were loaded. With nothing loaded,
      // the reload message stays in place.
      if (employees != null
          && employees.size() > 0) {
        showNoDataMessage();
      }

      noDataText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Needs both the "companyCode" and "simNumber" extras. If either is blank, it only logs and
   * toasts and sends no request. Otherwise it shows progress, hands success to the background
   * parser and errors to handleFetchError.
   */
  private void fetchEmployees() {
    String companyCode = getIntent().getStringExtra("companyCode");
    String simNumber = getIntent().getStringExtra("simNumber");

    if (CallUtils.isBlankText(companyCode)
        || CallUtils.isBlankText(simNumber)) {
      new ErrorLogger(this,
          " getAllEmployee >>> companyCode or mobile no is empty or null");

      Toast.makeText(this, R.string.something_wrong,
          Toast.LENGTH_LONG)
          .show();
    } else {
      Map<String, String> map = new HashMap<>();
      map.put("companyCode", companyCode);
      map.put("mobile", simNumber);

      showProgress();

      ApiCallServices.getEmployees(this, map,
          response -> parseResponseAsync(response),
          error -> handleFetchError(error));
    }
  }

  /**
   * Reuses the static list in MyLeadEditFormActivity by clearing it, or creates it when it is
   * null. Selections are copied from the full list, so items hidden by the current filter are
   * kept. The result intent carries no extras.
   */
  private void saveSelectedEmployees() {
    if (MyLeadEditFormActivity.selectedEmployees != null) {
      MyLeadEditFormActivity.selectedEmployees.clear();
    } else {
      MyLeadEditFormActivity.selectedEmployees = new ArrayList<>();
    }

    synchronized (MyLeadEditFormActivity.selectedEmployees) {
      for (Employee item : employees) {
        if (item.isSelected()) {
          MyLeadEditFormActivity.selectedEmployees.add(item);
        }
      }
    }

    Intent intent = new Intent();
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void parseResponseAsync(String response) {
    // JSON is parsed off the UI thread. Everything it changes on screen is posted back.
    new Thread(() -> parseEmployees(response)).start();
  }

  /**
   * A ClientError body is decoded with the charset from the response headers, falling back to
   * utf-8, and then logged. errorCode "3" shows the server's message. Other codes, like non-client
   * errors, show the reload message only when nothing is loaded yet.
   */
  private void handleFetchError(VolleyError error) {
    hideProgress();

    NetworkResponse response = error.networkResponse;

    if (error instanceof ClientError) {
      try {
        String json = new String(response.data,
            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        JSONObject object = new JSONObject(json);

        String msg =
            logTag + " APi appGetAllEmployee  " + object;

        new ErrorLogger(this, msg);

        if (object.optString("errorCode").equals("3")) {
          Toast.makeText(this, "" + object.optString("message"),
              Toast.LENGTH_LONG).show();
        } else {
          if (employees == null
              || employees.isEmpty()) {
            showReloadMessage();
            noDataText.setVisibility(View.VISIBLE);
          }
        }
      } catch (UnsupportedEncodingException | JSONException e1) {
        e1.printStackTrace();
      }
    } else {
      if (employees == null
          || employees.isEmpty()) {
        showReloadMessage();
        noDataText.setVisibility(View.VISIBLE);
      }

      String msg =
          logTag + " >> appGetAllEmployee >> onError >> " + error.getMessage();

      try {
        new ErrorLogger(this, msg);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the worker thread. The employees list is changed only inside runnables posted to the
   * UI thread, and those run in the order they were posted, so clear always happens before addAll.
   */
  private void parseEmployees(String response) {
    if (response != null) {
      runOnUiThread(employees::clear);
      ArrayList<Employee> parsed = new ArrayList<>();

      try {
        JSONObject object = new JSONObject(response);
        JSONArray dataArray = object.getJSONArray("data");

        if (dataArray.length() > 0) {
          for (int a = 0; a < dataArray.length(); a++) {
            JSONObject jsonObject = dataArray.getJSONObject(a);
            Employee employee = new Employee();
            employee.setId(jsonObject.getString("id"));
            employee.setUserName(jsonObject.getString("userName"));
            employee.setMobile(jsonObject.getString("mobile"));
            // Restores earlier choices by matching ids against selectedIds.
            employee.setSelected(selectedIds != null
                && selectedIds.size() > 0
                && selectedIds.contains(employee.getId()));

            parsed.add(employee);
          }

          runOnUiThread(() -> {
            employees.addAll(parsed);
            showAdapterOrError();
          });
          // Runs after the runnable that posts setupAdapter, so on a first load the adapter may
          // not exist yet. filterEmployees skips it in that case.
          runOnUiThread(this::resetSearchField);
        } else {
          // A response with an empty data array shows the reload state instead of an empty list.
          recyclerView.post(this::showEmptyState);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        // Malformed JSON or a missing id, userName or mobile field ends up here. Employees parsed
        // before the failure are discarded.
        recyclerView.post(this::showLoadError);
      }
    }

    // Reached on every path, including a null response, so the dialog never stays up.
    runOnUiThread(this::hideProgress);
  }

  private void resetSearchField() {
    // Going through the button's click runs clearSearch, which empties the field and shows the
    // whole list.
    clearButton.performClick();
  }

  private void showEmptyState() {
    recyclerView.setVisibility(View.GONE);
    showReloadMessage();
    noDataText.setVisibility(View.VISIBLE);
  }

  private void showLoadError() {
    recyclerView.setVisibility(View.GONE);
    showReloadMessage();
    noDataText.setVisibility(View.VISIBLE);
  }

  private void clearSearch(View view) {
    clearButton.setVisibility(View.GONE);
    searchEdit.setText("");
    filterEmployees("");
  }

  private void onSaveClicked(View view) {
    saveSelectedEmployees();
  }

  /**
   * Regaining the network refetches only when no employees are loaded, so an existing list and its
   * selections are not reloaded.
   */
  private void onConnectivityChanged(boolean onNetwork) {
    if (onNetwork) {
      if (snackbar.isShown()) {
        snackbar.dismiss();
      }

      if (employees == null
          || employees.size() == 0) {
        fetchEmployees();
      }
    } else {
      snackbar.show();
    }
  }

  /**
   * The adapter receives the full list, and later filtering replaces its contents through
   * setEmployees.
   */
  private void setupAdapter() {
    noDataText.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    adapter = new EmployeeSelectAdapter(this, employees);
    recyclerView.setAdapter(adapter);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mylead_get_employee);

    if (getIntent() != null) {
      // Absent when the caller passed no preselection. parseEmployees treats null as nothing
      // selected.
      selectedIds = getIntent()
          .getStringArrayListExtra("selectedEmployeesId");
    }

    networkReceiver = new FcmTokenReceiver();
    employees = new ArrayList<>();
    searchEdit = findViewById(R.id.edtsearch);
    Button btnSave = findViewById(R.id.btnSave);
    // The field starts unfocusable so the keyboard does not open on entry. The first touch makes
    // it focusable, and returning false lets the normal touch handling go on.
    searchEdit.setFocusable(false);
    searchEdit.setOnTouchListener((v, event) -> {
      v.setFocusable(true);
      v.setFocusableInTouchMode(true);
      return false;
    });

    clearButton = findViewById(R.id.imgCancel);
    clearButton.setVisibility(View.GONE);
    clearButton.setOnClickListener(this::clearSearch);
    btnSave.setOnClickListener(this::onSaveClicked);

    progressDialog = new ProgressDialog(this);
    recyclerView = findViewById(R.id.rv_call_history);
    noDataText = findViewById(R.id.tvNoDataFound);
    recyclerView.setNestedScrollingEnabled(false);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);

    setupToolbar();

    NetworkStatus networkStatus = new NetworkStatus(this);

    // When offline, no request is made here. The receiver's callback fetches once the network
    // comes back.
    if (networkStatus.isConnected()) {
      fetchEmployees();
    }

    // The reload text is placed in noDataText up front. Other methods decide whether it is
    // visible.
    showReloadMessage();
    setupSearchListener();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Unregistering a receiver that was never registered throws, so the call is wrapped in
    // try/catch.
    try {
      if (null != networkReceiver) {
        unregisterReceiver(networkReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    try {
      if (networkReceiver == null) {
        networkReceiver = new FcmTokenReceiver();
      }

      // The snackbar is rebuilt on every resume. checkConnectionAndLoad and onConnectivityChanged
      // rely on it existing.
      snackbar = CallUtils.makeCustomSnackbar(this,
          findViewById(R.id.show_snackbar), getString(R.string.no_internet));

      if (networkReceiver != null) {
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The listener links connectivity broadcasts to onConnectivityChanged.
        networkReceiver.setListener(this::onConnectivityChanged);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
