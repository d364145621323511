/*
 * Builds and shows Android dialogs, focus-circle tooltips and a bottom sheet, and sends user
 * choices back through CallbackAdapter. In the confirm, custom and non-cancelable dialogs, the
 * positive button calls cb.onEnd() and the negative button calls cb.onStart(). The
 * secondary-number sheet reports the picked number through onMessage and a cancel through onStart.
 * The AlertDialog helpers skip show() when the activity is finishing or destroyed, but they still
 * return the built dialog. Two chat and number helpers are instance methods; the rest are static.
 */
package app.call.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.NotePopUpActivity;
import com.rallevo.callyzerbiz.activity.NotesActivity;

import app.calllog.db.CallLogDbHelper;
import app.callback.CallbackAdapter;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

public class DialogHelper {
    /**
     * Shows a tooltip at the anchor view and, once it is dismissed, shows a second tooltip at the
     * icon view. The second one appears when the first is dismissed through the listener's onDismiss
     * or onSkipped callback.
     */
    public static void showTooltipWithAction(Activity activity, View anchorView, String title, View icon, String icon_title) {
        int[] props = new int[2];
        anchorView.getLocationOnScreen(props);
        FancyShowCaseView.Builder simpleTooltip = new FancyShowCaseView.Builder(activity);
        simpleTooltip.title(title);
        // The circle's centre is the view's top-left screen position plus 24dp on each axis, and
        // its radius is half the view's measured height. Example: a view at (100, 300) on a
        // density-2.0 screen gets its centre at (148, 348), and a measured height of 48 gives a
        // radius of 24.
        simpleTooltip.focusCircleAtPosition(((int) (((float) props[0]) + (24.0f * activity.getResources().getDisplayMetrics().density))), ((int) (((float) props[1]) + (24.0f * activity.getResources().getDisplayMetrics().density))), anchorView.getMeasuredHeight() / 2);
        simpleTooltip.enableAutoTextPosition();
        simpleTooltip.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        simpleTooltip.dismissListener(new DismissListener() {
            @Override
            public void onDismiss(String tag) {
                // Dismissing the first tooltip normally also chains to the second, so either way
                // the icon tooltip follows.
                showTooltip(activity, icon, icon_title);
            }

            @Override
            public void onSkipped(String tag) {
                // chain the second tooltip once the first one is dismissed
                showTooltip(activity, icon, icon_title);
            }
        });
        FancyShowCaseView toolTip = simpleTooltip.build();
        toolTip.show();
    }

    /**
     * The activity must not be null because it is dereferenced without a check. Yes dismisses the
     * dialog and then calls cb.onEnd(); No calls cb.onStart(). If the activity is finishing, the
     * dismiss is skipped but the callback still runs.
     */
    public static Dialog showConfirmDialog(Activity activity, String title, CallbackAdapter cb) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(title);
        String btnYes = activity.getString(R.string.btn_yes);
        String btnNo = activity.getString(R.string.btn_no);
        builder.setPositiveButton(btnYes, (dialog, which) -> {
            if (dialog != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onEnd();
        });
        builder.setNegativeButton(btnNo, (dialog, which) -> {
            if (dialog != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onStart();
        });
        final Dialog dialog = builder.create();
        // Showing is skipped for a finishing or destroyed activity, so callers cannot assume the
        // returned dialog is visible.
        if (!activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    /**
     * Works like showConfirmDialog, but the caller supplies the message and both button labels.
     * Positive still maps to cb.onEnd() and negative to cb.onStart().
     */
    public static Dialog showCustomDialog(Activity activity, String titleMsg, String positiveStr, String negativeStr, CallbackAdapter cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(titleMsg);
        builder.setPositiveButton(positiveStr, (dialog, which) -> {
            if (dialog != null && activity != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onEnd();
        });
        builder.setNegativeButton(negativeStr, (dialog, which) -> {
            if (dialog != null && activity != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onStart();
        });
        Dialog dialog = builder.create();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    public static Dialog showNonCancelableDialog(Activity activity, String titleMsg, String positiveStr, String negativeStr,
                                                 CallbackAdapter cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(titleMsg);
        // With cancel turned off, back presses and outside taps do not close the dialog. The user
        // leaves through one of the two buttons, so one of the two callbacks always runs.
        builder.setCancelable(false);
        builder.setPositiveButton(positiveStr, (dialog, which) -> {
            if (dialog != null && activity != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onEnd();
        });
        builder.setNegativeButton(negativeStr, (dialog, which) -> {
            if (dialog != null && activity != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onStart();
        });
        Dialog dialog = builder.create();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    /**
     * Does nothing for a null context. The settings button opens this app's system details page
     * and dismisses the dialog. It then sets a resume flag on one screen: sourceScreen 1 targets
     * NotesActivity, 2 targets NotePopUpActivity, and any other value sets neither flag.
     */
    public static void showMicrophonePermissionDialog(Context context, int sourceScreen) {
        if (context != null) {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.microphone_permission_dialog);
            Button btnSetting = (Button) dialog.findViewById(R.id.btn_setting);
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnSetting.setOnClickListener(v -> {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", context.getPackageName(), null));
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page off the back stack
                // and out of recents.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(i);
                dialog.dismiss();
                if (sourceScreen == 1) {
                    NotesActivity.startSpeechOnResume = true;
                } else if (sourceScreen == 2) {
                    NotePopUpActivity.startSpeechOnResume = true;
                }

            });

            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    /**
     * A single OK button dismisses the dialog and reports nothing back to the caller.
     */
    public static Dialog showMessageDialog(Activity activity, String title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(title);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if (dialog != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        if (!activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    public static Dialog showMessageDialogWithCallback(Activity activity, String title, CallbackAdapter cb) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(title);
        // Not cancelable, so OK is the only way out by the user, and cb.onEnd() runs on that path.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if (dialog != null && !activity.isFinishing()) {
                dialog.dismiss();
            }
            cb.onEnd();
        });
        final Dialog dialog = builder.create();
        if (!activity.isFinishing() && !activity.isDestroyed())
            dialog.show();
        return dialog;
    }

    /**
     * The context must be an Activity, because the cast throws otherwise. Setup and show() are
     * posted to the UI thread, so the dialog may be returned before it appears. A failure in
     * show() is only printed, and the caller still gets the dialog to dismiss later.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        ((Activity) context).runOnUiThread(() -> {
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        return progressDialog;
    }


    /**
     * Uses the same focus-circle position and radius as showTooltipWithAction, but has no dismiss
     * listener, so nothing follows it.
     */
    public static void showTooltip(Activity activity, final View view, String label) {
        int[] props = new int[2];
        view.getLocationOnScreen(props);
        FancyShowCaseView.Builder simpleTooltip = new FancyShowCaseView.Builder(activity);
        simpleTooltip.title(label);
        simpleTooltip.focusCircleAtPosition(((int) (((float) props[0]) + (24.0f * activity.getResources().getDisplayMetrics().density))), ((int) (((float) props[1]) + (24.0f * activity.getResources().getDisplayMetrics().density))), view.getMeasuredHeight() / 2);
        simpleTooltip.enableAutoTextPosition();
        simpleTooltip.titleStyle(R.style.fancyViewText, Gravity.CENTER);
        FancyShowCaseView toolTip = simpleTooltip.build();
        toolTip.show();
    }

    /**
     * Does nothing when the activity is null or either number is blank. A number without a plus
     * sign takes its country code from the database, keyed by the trimmed SIM number. A number
     * with a plus sign is parsed, and the dialog fills in its country code and display form.
     */
    public void showWhatsappDialog(Activity activity, String simNumber, String leadNumber) {
        if (activity != null && !CallUtils.isBlankText(simNumber) && !CallUtils.isBlankText(leadNumber)) {
            try {
                Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
                dialog.setContentView(R.layout.layout_show_whatsapp_number);
                EditText ed_country_code = dialog.findViewById(R.id.ed_country_code);
                EditText ed_lead_number = dialog.findViewById(R.id.ed_lead_number);
                Button btn_sent = dialog.findViewById(R.id.btn_sent);
                if (!leadNumber.startsWith("+")) {
                    CallLogDbHelper callLogDbHelper = CallLogDbHelper.getInstance(activity);
                    String countryCodeFromDb = callLogDbHelper.getCustomerCountryCode(simNumber.trim());
                    try {
                        if (countryCodeFromDb != null && !CallUtils.isBlankText(countryCodeFromDb))
                            ed_country_code.setText(countryCodeFromDb.trim());
                        // Only one leading zero is dropped. Example: 09876543210 becomes
                        // 9876543210.
                        if (leadNumber.startsWith("0")) {
                            leadNumber = leadNumber.substring(1).trim();
                        }
                        ed_lead_number.setText(leadNumber.trim());
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                        try {
                            // The error is wrapped with both numbers and the stored code, caught
                            // right away and printed. After the toast, the dialog is not shown.
                            throw new CustomException(" direct message on whatsapp error toNumber >> " + leadNumber + " simNumber >> " + simNumber + " retrieve customer country code >> " + countryCodeFromDb, e);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                    }

                } else {
                    try {
                        Phonenumber.PhoneNumber leadPhoneNumber = CallUtils.parseNumber(leadNumber, "", false, true);
                        // A null parse result leaves the dialog unshown, with no toast.
                        if (leadPhoneNumber != null) {
                            ed_country_code.setText(String.valueOf(leadPhoneNumber.getCountryCode()));
                            ed_lead_number.setText(CallUtils.formatPhoneForDisplay(leadPhoneNumber));
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
                btn_sent.setOnClickListener(v -> {
                    // If either field is blank, the user sees a toast and the dialog stays open.
                    if (CallUtils.isBlankText(ed_country_code.getText().toString()) || CallUtils.isBlankText(ed_lead_number.getText().toString())) {
                        Toast.makeText(activity, activity.getString(R.string.feedback_Phone), Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog.isShowing() && !activity.isFinishing())
                            dialog.dismiss();
                        try {
                            // Example: a country code of +91 and a number of 98765 43210 join as
                            // +9198765 43210. Removing spaces and the plus sign gives
                            // 919876543210.
                            String urlString = ed_country_code.getText().toString().trim().concat(ed_lead_number.getText().toString().trim()).replace(" ", "").replace("+", "");
                            CallUtils.openWhatsAppChat(activity, urlString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a bottom sheet with a primary and a secondary number. Tapping a number reports it
     * through cb.onMessage(). Cancelling by back press or outside tap reports cb.onStart(). A
     * dismiss() does not fire the cancel listener, so picking a number does not also call onStart.
     */
    public void showSecondaryNumberPopup(Activity activity, String customerName, String primaryNumber, String secondaryNumber, CallbackAdapter cb) {
        if (activity != null) {
            try {
                com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity, R.style.MyBottomSheetDialogTheme);
                dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.secondary_number_popup, null));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setDismissWithAnimation(true);
                TextView tvTitle = dialog.findViewById(R.id.tv_popup_title);
                TextView tv_primary_number = dialog.findViewById(R.id.tv_primary_number);
                TextView tv_seconday_number = dialog.findViewById(R.id.tv_seconday_number);
                if (!CallUtils.isBlankText(customerName))
                    tvTitle.setText(customerName);
                tv_primary_number.setText(primaryNumber);
                tv_seconday_number.setText(secondaryNumber);
                // The Handler posts to the click thread's looper. After 200 ms it closes the sheet
                // if it is still showing, then passes on the primary number.
                tv_primary_number.setOnClickListener(v -> new Handler().postDelayed(() -> {
                    if (!activity.isFinishing() && dialog.isShowing())
                        dialog.dismiss();
                    cb.onMessage(primaryNumber);
                }, 200));
                tv_seconday_number.setOnClickListener(v -> new Handler().postDelayed(() -> {
                    if (!activity.isFinishing() && dialog.isShowing())
                        dialog.dismiss();
                    cb.onMessage(secondaryNumber);
                }, 200));
                dialog.setOnCancelListener(dialog1 -> {
                    cb.onStart();
                });
                if (!activity.isFinishing() && !activity.isDestroyed())
                    dialog.show();
            } catch (Exception e) {
                try {
                    // A setup failure is wrapped in a CustomException with a label, caught at once
                    // and printed, so the caller gets no callback.
                    throw new CustomException("BottomNumberPopup ", e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
