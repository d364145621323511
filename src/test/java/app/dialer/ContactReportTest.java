package app.dialer;

import static app.dialer.ReportFixtures.addCall;
import static app.dialer.ReportFixtures.day;
import static app.dialer.ReportFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.call.util.CallFormatUtils;

@RunWith(RobolectricTestRunner.class)
public class ContactReportTest {

    @Before
    public void setUp() throws Exception {
        ReportFixtures.reset();
        ReportFixtures.addContact("Asha", "9812345670");
        addCall("Asha", "9812345670", "Incoming", day(2, 9, 0), 60);
        addCall("Asha", "9812345670", "Incoming", day(1, 9, 0), 30);
        addCall("Asha", "9812345670", "Outgoing", day(1, 18, 0), 120);
        addCall("Asha", "9812345670", "Missed", day(0, 0, 5), 0);
        addCall("Ravi", "9833300022", "Incoming", day(1, 10, 0), 300);
    }

    @Test
    public void contactReportShowsTotalsAndCallsAndExportsThemAsPdf() throws Exception {
        MainActivity activity = ReportFixtures.openFromDrawer(R.id.nav_contact_summary);
        View form = ReportFixtures.shown(activity).getView();
        form.findViewById(R.id.llContactAdd).performClick();
        ReportFixtures.tapPickerRow(0);
        form.findViewById(R.id.btnView).performClick();
        ReportFixtures.idle();

        ContactReportFragment report = (ContactReportFragment) ReportFixtures.shown(activity);
        View overview = ReportFixtures.child(report, TotalCallDetailFragment.class).getView();
        assertEquals("2", text(overview, R.id.tvtotalIncoming));
        assertEquals("1", text(overview, R.id.tvtotalOutgoing));
        assertEquals("1", text(overview, R.id.tvtotalMissed));
        assertEquals("4", text(overview, R.id.tv_totalCall));
        assertEquals(CallFormatUtils.formatDuration(210), text(overview, R.id.tv_totalDuration));
        ListView calls = ReportFixtures.child(report, ContactHistoryFragment.class).getView().findViewById(R.id.lvContactHistoryDisplay);
        assertEquals(4, calls.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.export_pdf);
        File pdf = ReportFixtures.answerPicker(activity, "application/pdf");
        ReportFixtures.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_share) != null);

        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder content = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            content.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        String pdfText = content.toString();
        assertTrue(pdfText, pdfText.contains("Call Report For Asha"));
        assertTrue(pdfText, pdfText.contains("+919812345670"));
        assertTrue(pdfText, pdfText.contains("Total 4 " + CallFormatUtils.formatDuration(210)));
        assertEquals(pdfText, 4, countCallRows(pdfText));
    }

    /** Rows of the call history table: one line per call, ending with its type. */
    private static int countCallRows(String pdfText) {
        int rows = 0;
        for (String line : pdfText.split("\n")) {
            if (line.matches(".*\\d\\d:\\d\\d [AP]M .* (Incoming|Outgoing|Missed|Rejected)$")) {
                rows++;
            }
        }
        return rows;
    }
}
