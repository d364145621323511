/*
 * Shows one contact's call report in three tabs and can export it as a PDF. onCreateView binds
 * views, clears the static state, reads the arguments (date range, number, name, call types,
 * country code), loads matching calls through CallLogDbHelper and sets up the tabs. Export runs
 * from the menu item through startExport and launchSaveDialog to the system document picker.
 * onActivityResult passes the chosen Uri to exportToFile, which shows a progress dialog and runs
 * writePdf on a new thread. writePdf builds the document from callLogs and static figures of
 * TotalCallDetailFragment and ContactAnalysisFragment, then posts progress and completion to the
 * main thread through uiHandler; isExporting stays set from picker launch until the flow ends.
 */
package app.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Widget.CustomViewPager;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.TabPagerAdapter;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactReportFragment extends Fragment {
    /**
     * Matched in onRequestPermissionsResult, where a granted result restarts the export.
     */
    private static final int REQUEST_EXPORT_PERMISSION = 1230;
    /**
     * onActivityResult writes the PDF only for this code with RESULT_OK and a non-null data Uri.
     */
    private static final int REQUEST_SAVE_PDF = 150;
    /**
     * These fields are static, so every instance shares them; resetState empties them on each
     * onCreateView before readArguments fills them again.
     */
    static String startDate;
    static String endDate;
    static String phoneNumber;
    static String contactName;
    /**
     * Holds call type labels; loadCallLogs and the frequently-talked PDF section test it for the
     * literal strings "Incoming", "Outgoing", "Missed" and "Rejected".
     */
    public static ArrayList<String> callTypes = new ArrayList<>();
    /**
     * Rows for the current number and date range; a non-empty list is required for export, and its
     * size sets the number of progress steps in writePdf.
     */
    static List<CallLogDetailsItem> callLogs = new ArrayList<>();
    static TextView dateView;
    static TextView daysCountView;
    static String countryCode;
    /**
     * Set when the picker is launched and cleared by a rejected activity result, a failed write or
     * onPdfWritten; while it is true launchSaveDialog does nothing, so repeated taps open only one
     * picker.
     */
    private static boolean isExporting = false;
    CallLogDbHelper repository;
    /**
     * Bound to the main looper in initHelpers; the worker thread in writePdf posts every view
     * update through it.
     */
    Handler uiHandler;
    private AppPreferences prefs;
    private View rootView;
    public TabLayout tabLayout;
    private CustomViewPager viewPager;

    private TextView progressText;
    /**
     * Stays null until exportToFile creates it, and only when the hosting activity is alive.
     */
    private Dialog progressDialog=null;

    /**
     * Export the current report to a PDF file.
     */
    private void onExportClicked() {
        startExport();
    }

    /**
     * Empties the shared static state so a newly created view starts from blank values before
     * readArguments runs.
     */
    private void resetState() {
        startDate = "";
        endDate = "";
        phoneNumber = "";
        contactName = "";
        callTypes = new ArrayList<>();
        callLogs = new ArrayList<>();
        isExporting = false;
    }

    /**
     * Spotlights TotalCallDetailFragment.pieChart while the "Chart_show" flag is set, then saves
     * the flag as false, so later selections of the analysis tab skip the hint.
     */
    private void showChartHint() {
        boolean showCaseReq = prefs.getFlagOrTrue("Chart_show");
        if (showCaseReq) {
            FancyShowCaseView.Builder showCase = new FancyShowCaseView.Builder(getActivity());
            showCase.focusOn(TotalCallDetailFragment.pieChart);
            showCase.focusShape(FocusShape.ROUNDED_RECTANGLE);
            showCase.title(getResources().getString(R.string.chart_show_case_title));
            showCase.enableAutoTextPosition();
            showCase.titleStyle(R.style.fancyViewText, Gravity.CENTER);
            showCase.build().show();
            prefs.saveBoolean("Chart_show", false);
        }
    }

    /**
     * Start the PDF export flow if data is available.
     */
    private void startExport() {
        // With no loaded calls the flag is cleared and an alert is shown whose only button cancels
        // it; nothing is exported.
        if (callLogs != null && callLogs.size() > 0) {
            launchSaveDialog();
        } else {
            isExporting = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
            builder.setMessage(getString(R.string.data_not_available));
            builder.setCancelable(true);
            builder.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok), (dialog, id) -> dialog.cancel());
            builder.create().show();
        }
    }

    /**
     * Adds one bordered cell with a fixed 25-point height. PdfPTable fills cells row by row, so
     * callers add whole rows, for example the summary table gets six rows of three cells: header,
     * four call types and a total.
     */
    private void addAlignedCell(PdfPTable table, String text, int alignment, Font font) {
        Paragraph paragraph = new Paragraph(text, font);
        PdfPCell cell = new PdfPCell(paragraph);
        cell.setFixedHeight(25);
        cell.setHorizontalAlignment(alignment);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
    }

    /**
     * Same as addAlignedCell but always left-aligned and without a border; used for the label and
     * value pairs of the analysis tables.
     */
    private void addBorderlessCell(PdfPTable table, String text, Font font) {
        Paragraph chunk = new Paragraph(text, font);
        PdfPCell cell = new PdfPCell(chunk);
        cell.setFixedHeight(25);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(Rectangle.NO_BORDER);
        table.addCell(cell);
    }

    /**
     * Open the system file picker so the user can choose where to save the PDF.
     */
    private void launchSaveDialog() {
        // The flag is set before the picker starts, so a second call before the result arrives is
        // ignored. The suggested file name is the phone number plus ".pdf", e.g. "5551234" gives
        // "5551234.pdf".
        if (callLogs.size() > 0 && isExporting==false) {
            isExporting = true;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, phoneNumber + ".pdf");
            startActivityForResult(intent, REQUEST_SAVE_PDF);
        }

    }

    /**
     * Window features must be requested before setContentView, as Android requires. Keeps the
     * tvProgress view that updateProgress writes to, and makes the dialog non-cancelable so it
     * stays up while the file is written.
     */
    private void showProgressDialog(Context context) {
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progressbar_dialog);
        progressText = (TextView) progressDialog.findViewById(R.id.tvProgress);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs on the main thread after a successful write; the view and share buttons hand the same
     * Uri and this dialog to MainActivity helpers. The dialog is shown only while the activity
     * exists and is not finishing.
     */
    private void showReportDialog(Uri path) {
        Dialog reportDialog = new Dialog(MainActivity.appContext);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.custom_report);
        TextView path_text = (TextView) reportDialog.findViewById(R.id.tvPath);
        TextView btn_view = (TextView) reportDialog.findViewById(R.id.btn_view_report);
        TextView btn_share = (TextView) reportDialog.findViewById(R.id.btn_share);
        path_text.setText(MainActivity.appContext.getString(R.string.compare_report_path));
        btn_share.setOnClickListener(view -> {
            sharePdf(path, reportDialog, view);
        });
        btn_view.setOnClickListener(view -> {
            viewPdf(path, reportDialog, view);
        });

        if (getActivity()!=null && !getActivity().isFinishing() && !reportDialog.isShowing())
        {
            reportDialog.show();
        }

    }

    /**
     * Dialog setup sits in its own try so a failure there is only logged; the write still starts
     * on a new thread, keeping iText work off the main thread.
     */
    private void exportToFile(Uri uri) {
try {
    if (getActivity() != null && !getActivity().isFinishing()) {
        progressDialog = new Dialog(getActivity());
        showProgressDialog(getActivity());
    }
}catch (Exception e)
{
    e.printStackTrace();
}
        new Thread(() -> {
            writePdf(uri);
        }).start();
    }

    /**
     * Creates the summary, analysis and call history tabs in that order. Swiping is disabled in
     * bindViews, so the tab listener in onCreateView moves the pager, and the page listener keeps
     * the tab indicator in step. An offscreen limit of 3 keeps all three pages alive once created.
     */
    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.contact_summary)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.analysis)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.call_history)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * When the country code is not blank and the number has no "+", the subtitle becomes "+" +
     * code + number, e.g. code "91" and number "9876543210" give "+919876543210"; a number already
     * holding "+" is shown unchanged. writePdf applies the same rule to the Phone Number entry.
     */
    private void readArguments() {
        if (getArguments() != null) {
            startDate = getArguments().getString("start_date");
            endDate = getArguments().getString("end_date");
            contactName = getArguments().getString("name");
            phoneNumber = getArguments().getString("phoneNO");
            callTypes = getArguments().getStringArrayList("call_type");
            countryCode = getArguments().getString("countryCode");
            String s = !CallUtils.isBlankText(countryCode) && !(phoneNumber.contains("+")) ? "+" + countryCode + phoneNumber : phoneNumber;
            MainActivity.toolbar.setSubtitle(s);
        }
    }

    /**
     * Each type is wrapped in single quotes and joined with ", ", e.g. ["Incoming", "Missed"]
     * becomes "'Incoming', 'Missed'" for getCallsForNumberByTypes. When all four types are
     * selected the unfiltered getCallsForNumber is used instead. The number is trimmed for both
     * queries.
     */
    private void loadCallLogs() {
        callLogs.clear();
        ArrayList<String> callTypeQuery = new ArrayList<>();
        for (String callType : callTypes) {
            callTypeQuery.add("'" + callType + "'");
        }
        if (callTypes != null) {
            if (callTypes.contains("Incoming") && callTypes.contains("Outgoing") && callTypes.contains("Missed") && callTypes.contains("Rejected")) {
                callLogs = repository.getCallsForNumber(phoneNumber.trim(), startDate, endDate);
            } else {
                String callType = TextUtils.join(", ", callTypeQuery);
                callLogs = repository.getCallsForNumberByTypes(phoneNumber.trim(), callType, startDate, endDate);
            }
        }

    }

    /**
     * Paging is switched off so pages change only through tab selection.
     */
    private void bindViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        dateView = (TextView) rootView.findViewById(R.id.txtDate);
        daysCountView = (TextView) rootView.findViewById(R.id.txtDaysCount);
        viewPager.setPagingEnabled(false);
    }

    private void sharePdf(Uri uri, Dialog reportDialog, View view) {
        MainActivity.shareFile(getActivity(), uri, reportDialog, "application/pdf");
    }

    private void viewPdf(Uri uri, Dialog reportDialog, View view) {
        MainActivity.openFolderInFileManager(getActivity(), uri, reportDialog, "application/pdf");
    }

    /**
     * Runs on the worker thread started by exportToFile. Progress has callLogs.size() + 4 steps:
     * indices 0 to 3 after the four sections, then one per row from 4. With 10 calls there are 14
     * steps; the last row posts 13, shown as 13 * 100 / 14 = 92 %.
     */
    private void writePdf(Uri uri) {
        // Progress steps: four report sections plus one per call row
        int totalPage = callLogs.size() + 4;
        try {
            // Opens the picker-chosen Uri for writing; if the resolver returns null, nothing is
            // written.
            ParcelFileDescriptor pfd = requireActivity().getContentResolver().openFileDescriptor(uri, "w");
            if (pfd != null) {
                // A4 with 36-point side and bottom margins and a 90-point top margin, leaving room
                // for the 40-point header drawn near the top of every page by
                // PageHeaderEventHelper.
                Document document = new Document(PageSize.A4, 36, 36, 90, 36);
                Font bodyfont = new Font(Font.FontFamily.TIMES_ROMAN, 14);
                Font tablefont = new Font(Font.FontFamily.TIMES_ROMAN, 14, Font.BOLD);
                PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(pfd.getFileDescriptor()));
                PageHeaderEventHelper event = new PageHeaderEventHelper();
                // The page event is attached before document.open, so onOpenDocument fires and
                // onEndPage runs for every page, including the first.
                pdfWriter.setPageEvent(event);
                document.open();
                Paragraph paragraph = new Paragraph("Call Report For " + contactName, new Font(Font.FontFamily.TIMES_ROMAN, 16f, Font.BOLD));
                paragraph.setAlignment(Element.ALIGN_CENTER);
                document.add(paragraph);
                // Outer two-column layout: the left cell holds the summary table and the right
                // cell holds number, date range and day count. Its width is the page width minus
                // the two 36-point margins.
                PdfPTable mainTabel = new PdfPTable(2);
                mainTabel.setWidthPercentage(100f);
                mainTabel.setTotalWidth(document.getPageSize().getWidth() - 72);
                mainTabel.setLockedWidth(true);
                mainTabel.getDefaultCell().setPaddingTop(10f);
                Paragraph callTypeHead = new Paragraph("Summary :", tablefont);
                document.add(callTypeHead);
                postProgress(0, totalPage);
                // Summary table at half the outer width less 10 points, with relative column
                // widths 2 : 1.3 : 2.4; its first row is a header repeated if the table splits
                // across pages.
                PdfPTable table_first = new PdfPTable(3);
                table_first.setWidths(new float[]{2f, 1.3f, 2.4f});
                table_first.setTotalWidth(mainTabel.getTotalWidth() / 2 - 10);
                table_first.setLockedWidth(true);
                table_first.setSpacingAfter(5);
                table_first.setHorizontalAlignment(Element.ALIGN_LEFT);
                table_first.setHeaderRows(1);
                addAlignedCell(table_first, "CallType", Element.ALIGN_CENTER, tablefont);
                addAlignedCell(table_first, AppConstants.countLabel, Element.ALIGN_RIGHT, tablefont);
                addAlignedCell(table_first, "Duration", Element.ALIGN_RIGHT, tablefont);
                addAlignedCell(table_first, "Incoming", Element.ALIGN_CENTER, bodyfont);
                // Counts and durations are read from static fields of TotalCallDetailFragment
                // rather than recomputed from callLogs.
                addAlignedCell(table_first, String.valueOf(TotalCallDetailFragment.incomingCount), Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, CallFormatUtils.formatDuration(TotalCallDetailFragment.incomingDuration), Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, "Outgoing", Element.ALIGN_CENTER, bodyfont);
                addAlignedCell(table_first, String.valueOf(TotalCallDetailFragment.outgoingCount), Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, CallFormatUtils.formatDuration(TotalCallDetailFragment.outgoingDuration), Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, "Missed", Element.ALIGN_CENTER, bodyfont);
                addAlignedCell(table_first, String.valueOf(TotalCallDetailFragment.missedCount), Element.ALIGN_RIGHT, bodyfont);
                // Missed and rejected calls carry no duration, so their duration cells hold "-".
                addAlignedCell(table_first, "-", Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, "Rejected", Element.ALIGN_CENTER, bodyfont);
                addAlignedCell(table_first, String.valueOf(TotalCallDetailFragment.rejectedCount), Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, "-", Element.ALIGN_RIGHT, bodyfont);
                addAlignedCell(table_first, "Total", Element.ALIGN_CENTER, tablefont);
                addAlignedCell(table_first, String.valueOf(TotalCallDetailFragment.totalCount), Element.ALIGN_RIGHT, tablefont);
                addAlignedCell(table_first, CallFormatUtils.formatDuration(TotalCallDetailFragment.totalDuration), Element.ALIGN_RIGHT, tablefont);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(Rectangle.NO_BORDER);
                cell2.setPaddingTop(10f);
                cell2.setPaddingLeft(10f);
                cell2.addElement(new Chunk("Phone Number :", tablefont));
                // Same country code prefix rule as readArguments.
                String s = !CallUtils.isBlankText(countryCode) && !(phoneNumber.contains("+")) ? "+" + countryCode + phoneNumber : phoneNumber;
                cell2.addElement(new Chunk(s, bodyfont));

                cell2.addElement(new Chunk("Duration :", tablefont));
                cell2.addElement(new Phrase(startDate + " to " + endDate, bodyfont));
                cell2.addElement(new Chunk("Total Days :", tablefont));
                // Day count comes from a static field of ContactAnalysisFragment.
                cell2.addElement(new Phrase(ContactAnalysisFragment.dayCount + " days", bodyfont));
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.NO_BORDER);
                cell1.setPaddingTop(10f);
                cell1.setPaddingRight(10f);

                cell1.addElement(table_first);
                // cell1 is added before cell2, so the summary table lands in the left column.
                mainTabel.addCell(cell1);
                mainTabel.addCell(cell2);
                document.add(mainTabel);
                postProgress(1, totalPage);

                Paragraph analysisHead = new Paragraph("Analysis :", tablefont);
                document.add(analysisHead);
                // Two borderless columns placed side by side: longest call details and average
                // talk time, with inner widths of 200 and 270 points.
                PdfPTable analysis_table = new PdfPTable(2);
                analysis_table.setWidthPercentage(100);
                analysis_table.setTotalWidth(450);
                analysis_table.setLockedWidth(true);
                analysis_table.setPaddingTop(10);
                analysis_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                analysis_table.setHorizontalAlignment(Element.ALIGN_LEFT);
                PdfPCell longestCallCell = new PdfPCell();
                longestCallCell.setBorder(Rectangle.NO_BORDER);
                longestCallCell.addElement(new Paragraph(getString(R.string.longest_call), tablefont));
                // Label and value column widths are 2 : 3; each value is prefixed with ":   " to
                // line up the colons.
                PdfPTable longestCallTable = new PdfPTable(2);
                longestCallTable.setTotalWidth(200);
                longestCallTable.setWidths(new int[]{2, 3});
                longestCallTable.setLockedWidth(true);
                longestCallTable.setSpacingBefore(7);
                longestCallTable.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);

                addBorderlessCell(longestCallTable, getString(R.string.date), bodyfont);
                addBorderlessCell(longestCallTable, ":   " + ContactAnalysisFragment.callDate, bodyfont);
                addBorderlessCell(longestCallTable, getString(R.string.call_type), bodyfont);
                addBorderlessCell(longestCallTable, ":   " + ContactAnalysisFragment.callType, bodyfont);
                addBorderlessCell(longestCallTable, getString(R.string.duration), bodyfont);
                addBorderlessCell(longestCallTable, ":   " + CallFormatUtils.formatDuration(ContactAnalysisFragment.longestDuration), bodyfont);
                longestCallCell.addElement(longestCallTable);

                PdfPCell averageTalkCell = new PdfPCell();
                averageTalkCell.setBorder(Rectangle.NO_BORDER);
                averageTalkCell.addElement(new Paragraph(getString(R.string.average_talk), tablefont));
                // Inner table widths are 3 : 2 here because the average labels are longer than the
                // values.
                PdfPTable averageTalkTable = new PdfPTable(2);
                averageTalkTable.setTotalWidth(270);
                averageTalkTable.setWidths(new int[]{3, 2});
                averageTalkTable.setLockedWidth(true);
                averageTalkTable.setSpacingBefore(7);
                averageTalkTable.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);

                addBorderlessCell(averageTalkTable, getString(R.string.avg_per_call), bodyfont);
                addBorderlessCell(averageTalkTable, ":   " + CallFormatUtils.formatDuration(ContactAnalysisFragment.averageCall), bodyfont);
                addBorderlessCell(averageTalkTable, getString(R.string.avg_per_day), bodyfont);
                addBorderlessCell(averageTalkTable, ":   " + CallFormatUtils.formatDuration(ContactAnalysisFragment.averageDay), bodyfont);

                averageTalkCell.addElement(averageTalkTable);
                analysis_table.addCell(longestCallCell);
                analysis_table.addCell(averageTalkCell);
                document.add(analysis_table);
                postProgress(2, totalPage);
                Paragraph frequentlyTalkedHead = new Paragraph(getString(R.string.frequently_talked), tablefont);
                document.add(frequentlyTalkedHead);
                // Three columns (label, colon, value) sized 1.7 : 0.5 : 3.2 within 250 points; the
                // colon goes through the default cell, whose border is removed on the next line.
                PdfPTable frequentlyTalkedTable = new PdfPTable(3);
                frequentlyTalkedTable.setTotalWidth(250);
                frequentlyTalkedTable.setWidths(new float[]{1.7f, .5f, 3.2f});
                frequentlyTalkedTable.setLockedWidth(true);
                frequentlyTalkedTable.setSpacingBefore(7);
                frequentlyTalkedTable.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
                frequentlyTalkedTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                addBorderlessCell(frequentlyTalkedTable, getString(R.string.date), bodyfont);
                frequentlyTalkedTable.addCell(new Phrase(" : ", bodyfont));
                addBorderlessCell(frequentlyTalkedTable, ContactAnalysisFragment.talkedDay, bodyfont);

                addBorderlessCell(frequentlyTalkedTable, getString(R.string.no_calls), bodyfont);
                frequentlyTalkedTable.addCell(new Phrase(" : ", bodyfont));
                // Exactly one value cell is added in every branch, completing the three-column
                // row. With both incoming and outgoing selected the value shows the total and a
                // breakdown on a second line, e.g. "12 calls \n (7 Incoming 5 Outgoing)"; with
                // only one of them it shows the count and that label; with neither it shows
                // callsCount alone.
                if (callTypes.contains("Incoming") && callTypes.contains("Outgoing")) {
                    Paragraph callCountsAndTypePara = new Paragraph(ContactAnalysisFragment.callsCount + " calls \n (" + ContactAnalysisFragment.incomingTotal + " Incoming " + ContactAnalysisFragment.outgoingTotal + " Outgoing)", bodyfont);
                    PdfPCell callCountsAndTypeCell = new PdfPCell(callCountsAndTypePara);
                    callCountsAndTypeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    callCountsAndTypeCell.setVerticalAlignment(Element.ALIGN_CENTER);
                    callCountsAndTypeCell.setBorder(Rectangle.NO_BORDER);
                    frequentlyTalkedTable.addCell(callCountsAndTypeCell);
                } else {
                    if (callTypes.contains("Incoming"))
                        addBorderlessCell(frequentlyTalkedTable, ContactAnalysisFragment.callsCount + " Incoming calls", bodyfont);
                    if (callTypes.contains("Outgoing"))
                        addBorderlessCell(frequentlyTalkedTable, ContactAnalysisFragment.callsCount + " Outgoing calls", bodyfont);
                    if (!callTypes.contains("Incoming") && !callTypes.contains("Outgoing"))
                        addBorderlessCell(frequentlyTalkedTable, ContactAnalysisFragment.callsCount, bodyfont);
                }

                document.add(frequentlyTalkedTable);
                postProgress(3, totalPage);
                //Calls details
                Paragraph callDetailsHead = new Paragraph("Call History :", tablefont);
                // Leading is fixed 2 plus 2 times the 14-point font, giving 30 points, which adds
                // space above the heading.
                callDetailsHead.setLeading(2, 2f);
                document.add(callDetailsHead);
                Phrase table_call_details = new Phrase("");
                document.add(table_call_details);
                // The header row is its own table and each call gets its own four-column table, so
                // progress can be posted after every row; all of them use the A4 width minus 72,
                // matching the document's page size.
                PdfPTable call_details_table = new PdfPTable(4);
                call_details_table.setPaddingTop(10F);
                call_details_table.setTotalWidth(document.getPageSize().getWidth() - 72);
                call_details_table.setLockedWidth(true);
                addAlignedCell(call_details_table, AppConstants.dateLabel, Element.ALIGN_CENTER, tablefont);
                addAlignedCell(call_details_table, "Time", Element.ALIGN_CENTER, tablefont);
                addAlignedCell(call_details_table, "Duration", Element.ALIGN_CENTER, tablefont);
                addAlignedCell(call_details_table, "Type", Element.ALIGN_CENTER, tablefont);
                document.add(call_details_table);
                int no = 4;
                for (int i = 0; i < callLogs.size(); i++) {
                    PdfPTable call_details_sub_table = new PdfPTable(4);
                    call_details_sub_table.setTotalWidth(PageSize.A4.getWidth() - 72);
                    call_details_sub_table.setLockedWidth(true);
                    CallLogDetailsItem callLogDetailsItem = callLogs.get(i);
                    addAlignedCell(call_details_sub_table, callLogDetailsItem.getDate(), Element.ALIGN_CENTER, bodyfont);
                    addAlignedCell(call_details_sub_table, callLogDetailsItem.getTime(), Element.ALIGN_CENTER, bodyfont);
                    // The stored duration string is parsed as a long before formatting; text that
                    // is not a number throws, and the catch below ends the export.
                    addAlignedCell(call_details_sub_table, CallFormatUtils.formatDuration(Long.parseLong(callLogDetailsItem.getDuration())), Element.ALIGN_CENTER, bodyfont);
                    addAlignedCell(call_details_sub_table, callLogDetailsItem.getCallType(), Element.ALIGN_CENTER, bodyfont);
                    document.add(call_details_sub_table);
                    postProgress(no, totalPage);
                    no++;
                }
                // Closing the document writes the remaining pages; completion is posted only after
                // the descriptor and writer are closed.
                document.close();
                pfd.close();
                pdfWriter.close();
                // Posted to the main thread because onPdfWritten touches dialogs.
                uiHandler.post(() -> onPdfWritten(uri));
            }

        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.post(() -> {
                isExporting = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Clears the export flag, dismisses the progress dialog while the activity is alive, then
     * shows a toast when repository is null or the report dialog when a path exists.
     */
    private void onPdfWritten(Uri path) {
        isExporting = false;
        if (getActivity() != null && !getActivity().isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (repository == null) {
            Toast.makeText(MainActivity.appContext, MainActivity.appContext.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
        } else {
            if (path != null) {
                showReportDialog(path);
            }
        }

    }

    /**
     * values[0] is the step and values[1] the total, with integer division; step 3 of 14 gives 300
     * / 14 = 21, shown as "21 %". The total is at least 4, so the divisor is never zero.
     */
    private void updateProgress(Integer[] values) {
        int i = (values[0] * 100) / values[1];
        progressText.setText(i + " %");
    }

    /**
     * The varargs array is captured by the posted lambda, so progressText is changed only on the
     * main thread.
     */
    protected void postProgress(Integer... values) {
        uiHandler.post(() -> {
            updateProgress(values);
        });
    }

    /**
     * The handler uses the main looper whatever thread calls this.
     */
    public void initHelpers() {
        repository = CallLogDbHelper.getInstance(getActivity());
        prefs = new AppPreferences(getActivity());
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Clears any items already in the menu and inflates the export menu. The global layout
     * listener waits until the toolbar is laid out so the export_pdf view can be found, and
     * removes itself on its first call. The tooltip appears while "PDF_show" is set, after which
     * the flag is saved as false.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_export_pdf, menu);
        MainActivity.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View view = MainActivity.toolbar.findViewById(R.id.export_pdf);
                if (view != null && prefs.getFlagOrTrue("PDF_show")) {
                    DialogHelper.showTooltip(getActivity(), view, getString(R.string.pdf_show_case_title));
                    prefs.saveBoolean("PDF_show", false);
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tablayout_for_single_contact_details, container, false);
        bindViews();
        resetState();
        initHelpers();
        // The options menu, and with it the export action, appears only when the "isExportReport"
        // flag is set.
        setHasOptionsMenu(AppPreferences.getInstance(getActivity()).getFlag("isExportReport"));
        readArguments();
        // Without arguments nothing is loaded; a toast is shown and the back stack is popped.
        if (getArguments() != null) {
            loadCallLogs();
            setupTabs();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(@NonNull final TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    // Position 1 is the analysis tab, whose chart the hint spotlights.
                    if (tab.getPosition() == 1) {
                        showChartHint();
                    }
                }
                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(final TabLayout.Tab tab) {
                }
            });
        } else {
            Toast.makeText(getActivity(), "Something is wrong,Please try again", Toast.LENGTH_SHORT).show();
                //Fragment Navigation will happen here
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the subtitle set in readArguments so it does not remain on the next screen.
        MainActivity.toolbar.setSubtitle("");
    }

    @Override
    public boolean onOptionsItemSelected(final @NonNull MenuItem item) {
        // Returns true for every item, so any item is reported as handled here, not only
        // export_pdf.
        switch (item.getItemId()) {
            case R.id.export_pdf:
                onExportClicked();
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // After the permission request coded REQUEST_EXPORT_PERMISSION is granted, the export
        // flow is retried. A denial does nothing.
        if (requestCode == REQUEST_EXPORT_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startExport();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any other request code, a cancelled picker or a missing Uri clears isExporting so the
        // next export can start.
        if (requestCode == REQUEST_SAVE_PDF && resultCode == Activity.RESULT_OK && resultData.getData() != null) {
            exportToFile(resultData.getData());
        }
        else
        {
            isExporting = false;
        }
    }


    /**
     * iText page event that draws a header table at a fixed position each time a page ends.
     */
    public class PageHeaderEventHelper extends PdfPageEventHelper {

        Bitmap logo;

        /**
         * Two columns sized 20 : 5 over 527 points with a light gray bottom border. The logo
         * drawable's bitmap is PNG-encoded into bytes for iText's Image and scaled to fit 40 by
         * 40. Rows are written straight to the page at x 34 and y 803, measured from the bottom
         * edge (A4 is 842 points high), which sits inside the 90-point top margin.
         */
        private void drawHeader(PdfWriter writer) {
            PdfPTable headerTable = new PdfPTable(2);
            try {
                headerTable.setWidths(new int[]{20, 5});
                headerTable.setTotalWidth(527);
                headerTable.setLockedWidth(true);
                headerTable.getDefaultCell().setFixedHeight(40);
                Drawable logoDrawable = ContextCompat.getDrawable(MainActivity.appContext, R.drawable.ic_logo_in_white);
                if (logoDrawable != null) {
                    logo = ((BitmapDrawable) logoDrawable).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    logo.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    Image image = Image.getInstance(stream.toByteArray());
                    image.scaleToFit(40, 40);
                    image.setAlignment(Element.ALIGN_RIGHT);
                    PdfPCell imageCell = new PdfPCell();
                    imageCell.addElement(image);
                    imageCell.setBorder(PdfPCell.BOTTOM);
                    imageCell.setBorderColor(BaseColor.LIGHT_GRAY);
                    headerTable.addCell(imageCell);
                }

                PdfPCell textCell = new PdfPCell();
                textCell.setPaddingBottom(18);
                textCell.setPaddingLeft(10);
                textCell.setBorder(PdfPCell.BOTTOM);
                textCell.setBorderColor(BaseColor.LIGHT_GRAY);
                textCell.addElement(new Phrase("Reportly", new Font(Font.FontFamily.HELVETICA, 20)));
                headerTable.addCell(textCell);
                headerTable.writeSelectedRows(0, -1, 34, 803, writer.getDirectContent());
            } catch (DocumentException de) {
                throw new ExceptionConverter(de);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            drawHeader(writer);
        }

        public void onOpenDocument(PdfWriter writer, Document document) {
            PdfTemplate tpl = writer.getDirectContent().createTemplate(30, 16);
            try {
                Image totalPageNumImg = Image.getInstance(tpl);
                totalPageNumImg.setRole(PdfName.ARTIFACT);
            } catch (DocumentException de) {
                throw new ExceptionConverter(de);
            }
        }

        public void onCloseDocument(PdfWriter writer, Document document) {
        }

    }

}
