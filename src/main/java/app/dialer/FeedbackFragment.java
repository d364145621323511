/*
 * Shows a feedback form with a type spinner and name, email, phone, country and description
 * fields. Tapping send runs validateForm, which trims every field into the string fields;
 * buildDeviceInfo and buildUserInfo then format those values, and sendFeedback checks the network.
 * With a connection, sendFeedback sets formSubmitted, thanks the user and asks MainActivity to
 * show DashboardFragment. The next onResume sees the flag and empties the form. bindViews must run
 * right after inflation, since every other method reads the views it stores.
 */
package app.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.call.util.NetworkStatus;
import app.call.util.PhoneValidator;

public class FeedbackFragment extends Fragment {
    private View rootView;
    private EditText nameField,emailField,descriptionField;
    private String deviceInfo,userInfo,formType;
    private Button sendButton;
    private AppCompatSpinner formTypeSpinner;
    private EditText phoneField,countryField;
    /**
     * Trimmed copies of the field text, written only by validateForm and read by the two builders
     * instead of the views; they stay null until validation first runs.
     */
    private String name, email, description,phone,country;
    private String tag = FeedbackFragment.class.getSimpleName();
    /**
     * Set by sendFeedback once the connectivity check passes, and cleared by onResume or
     * onActivityResult.
     */
    private boolean formSubmitted;

    private void showToast(String message) {

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The header and version lines sit inside the try, so if the fixed package name is not found
     * only the trace is printed. The closing lines and the name are still appended after it, so
     * the result always ends with them.
     */
    private String buildDeviceInfo() {

        StringBuilder mDeviceInfo = new StringBuilder();

        try {
            mDeviceInfo.append("<----- Device Information -----> \n");

            String packageName = "com.rallevo.callyzerbiz";
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);

            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            mDeviceInfo.append("Version Name: ").append(version).append("\n");
            mDeviceInfo.append("Version Code: ").append(versionCode).append("\n");


            mDeviceInfo.append("Model :").append(Build.MODEL).append("\n");
            mDeviceInfo.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
            mDeviceInfo.append("Board: ").append(Build.BOARD).append("\n");
            mDeviceInfo.append("Brand: ").append(Build.BRAND).append("\n");

            mDeviceInfo.append("App Version: ").append(Build.VERSION.RELEASE).append("\n");
            mDeviceInfo.append("SDK Version: ").append(Build.VERSION.SDK_INT).append("\n");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mDeviceInfo.append("<------------------------->\n\n" + " Thanks." + "\n");
        // Appends the name saved by validateForm; before any validation this is null, which
        // StringBuilder writes as the text null.
        mDeviceInfo.append(name);
        String finalOutput = "Device Information Log  " + mDeviceInfo;

        return mDeviceInfo.toString();
    }

    private void showFieldError(EditText editText, String message) {

        editText.requestFocus();
        editText.setError(message);
    }

    /**
     * Phone and country are never validated, so empty input gives empty values. A null value,
     * possible before validateForm has run, throws at its line, and the catch returns the lines
     * already built.
     */
    private String buildUserInfo() {
        StringBuilder mUserInfo = new StringBuilder();

        try {
            mUserInfo.append("Name : ").append(name.trim()).append(" \n");
            mUserInfo.append("Email Address : ").append(email.trim()).append(" \n");
            mUserInfo.append("Phone No : ").append(phone.trim()).append(" \n");
            mUserInfo.append("Country Code : ").append(country.trim()).append(" \n");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mUserInfo.toString();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: a spinner choice past position 0,
     * a non-empty name, an email PhoneValidator accepts, then a non-empty description. Only the
     * failing field gets focus and an error. For example, name Ann with an empty email marks the
     * email field and never checks the description.
     */
    private boolean validateForm() {

        if (nameField != null && emailField != null && descriptionField != null&& phoneField != null&& countryField != null) {

            name = nameField.getText().toString().trim();
            email = emailField.getText().toString().trim();
            description = descriptionField.getText().toString().trim();
            phone = phoneField.getText().toString().trim();
            country = countryField.getText().toString().trim();

            if (formTypeSpinner.getSelectedItemPosition() > 0) {
                if (name.length() > 0) {
                    if (PhoneValidator.isValidEmail(email.trim())) {
                        if (description.length() > 0) {
                            return true;
                        } else {
                            showFieldError(descriptionField, getResources().getString(R.string.feedback_some));
                        }
                    } else {
                        showFieldError(emailField, getResources().getString(R.string.email_error));
                    }
                } else {
                    showFieldError(nameField, getResources().getString(R.string.feedback_name));
                }
            } else {
                showToast("Please select type");
            }
        } else {
            showToast(getResources().getString(R.string.some_error));
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.feedback_fragment, container, false);
        setHasOptionsMenu(false);

        bindViews();

        formTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only positions past 0 update formType, so moving back to 0 keeps the earlier
                // value; validateForm rejects position 0 before that value is used.
                if (formTypeSpinner.getSelectedItemPosition() > 0) {
                    formType = formTypeSpinner.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both builders run only after validation, because they read the values it stores.
                if (validateForm()) {
                    deviceInfo = buildDeviceInfo();
                    userInfo = buildUserInfo();
                    sendFeedback(getContext(), formType, userInfo, description);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared first, so only the first resume after a submission resets the
        // fields.
        if(formSubmitted){
            formSubmitted=false;

            descriptionField.setText("");
            emailField.setText("");
            phoneField.setText("");
            countryField.setText("");
            nameField.setText("");

            nameField.requestFocus();
            nameField.setCursorVisible(true);
        }

    }

    /**
     * Looks up every form view in rootView. The description field keeps plain text input, wraps
     * instead of scrolling sideways and shows at most four lines.
     */
    public void bindViews() {
        TextView tvLink = (TextView) rootView.findViewById(R.id.tvLink);
        formTypeSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spFormType);
        nameField = (EditText) rootView.findViewById(R.id.ed_name);
        emailField = (EditText) rootView.findViewById(R.id.ed_email);
        phoneField = (EditText) rootView.findViewById(R.id.ed_phone_no);
        countryField = (EditText) rootView.findViewById(R.id.ed_country);
        descriptionField = (EditText) rootView.findViewById(R.id.ed_description);

        descriptionField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        descriptionField.setHorizontallyScrolling(false);
        descriptionField.setMaxLines(4);

        sendButton = (Button) rootView.findViewById(R.id.btnSend);
    }

    /**
     * Without a connection it shows a toast and returns, leaving formSubmitted unchanged;
     * otherwise it sets the flag, thanks the user and switches to DashboardFragment. The cast
     * requires the host context to be a MainActivity.
     */
    public void sendFeedback(final Context context, String formType, final String userInfo, final String description) {

        NetworkStatus networkStatus = new NetworkStatus(getActivity());
        if (!networkStatus.isConnected()) {
            Toast.makeText(context, "Please check internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        formSubmitted = true;
        Toast.makeText(getContext(), "Thank you for your message, our team will contact with you soon!", Toast.LENGTH_LONG).show();
          ((MainActivity) getContext()).showFragment(new DashboardFragment(),false,"Home",false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String requestCodeText = "requestCode " + requestCode;
        String resultCodeText = "resultCode " + resultCode;
        String dataText = "data " + data;
        // Clearing the flag here makes the next onResume keep what the user typed.
        formSubmitted = false;

    }
}
