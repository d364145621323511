package app.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.call.util.AppPreferences;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;

/** What the report tests share: calls in the app's database, the app's navigation, the document picker. */
public final class ReportFixtures {

    private ReportFixtures() {
    }

    /** Fresh singletons (HistoryHost.reset) and report selections for each test; exports allowed. */
    static void reset() throws Exception {
        HistoryHost.reset();
        MainActivity.excludeNames = new ArrayList<>();
        CompareFragment.selectedContacts.clear();
        app.adapter.ContactSelectionAdapter.selectedContacts.clear();
        IncomingFrequentFragment.countSortActive = false;
        OutgoingFrequentFragment.countSortActive = false;
        MostFrequentCallDetailsFragment.isIncomingTab = true;
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveBoolean("isExportReport", true);
        PickedDocuments.folder = Files.createTempDirectory("picked").toFile();
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
    }

    /** Stores one call as the call-log reader stores it. */
    static void addCall(String name, String number, String type, Calendar when, int seconds) {
        ArrayList<CallLogDetailsItem> calls = new ArrayList<>();
        calls.add(HistoryHost.call(name, number, type, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(when.getTime()),
                new SimpleDateFormat("hh:mm aa", Locale.ENGLISH).format(when.getTime()),
                new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(when.getTime()), String.valueOf(seconds)));
        CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLogs(calls);
    }

    /** Stores a contact of the phone book as the contact reader stores it. */
    static void addContact(String name, String number) {
        CallLogDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO contact_table (name, phone_number, country_code, photo_uri) VALUES (?, ?, ?, ?)",
                new Object[]{name, number, "91", ""});
    }

    /** Taps row i of the list in the dialog shown last (the contact pickers). */
    static void tapPickerRow(int i) {
        android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lvContact);
        shadowOf(list).populateItems();
        list.getChildAt(i).findViewById(R.id.llContact).performClick();
        idle();
    }

    /** Today (or daysAgo days before) at the given hour. */
    static Calendar day(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** Starts the main screen and opens a screen from its drawer. */
    public static MainActivity openFromDrawer(int itemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return activity;
    }

    /** Runs what is due on the main looper, frames included (the toolbar builds the screens' menus in a frame). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (work the screens do on their own threads posts back to it). */
    static void idleUntil(BooleanSupplier condition) {
        if (!HistoryHost.waitFor(() -> {
            idle();
            return condition.getAsBoolean();
        })) throw new AssertionError("timed out");
    }

    /** The text of the TextView with this id in root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        FragmentManager fm = parent.getChildFragmentManager();
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Answers the create-document picker the screen opened, as the system picker does: the document the user
     * named, under a content URI of a documents provider. Returns the file behind it.
     */
    static File answerPicker(Activity activity, String expectedType) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction()) || !expectedType.equals(request.getType())) {
            throw new AssertionError("not a create-document request: " + request);
        }
        Uri uri = PickedDocuments.create(request.getStringExtra(Intent.EXTRA_TITLE));
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return PickedDocuments.file(uri);
    }

    /** The documents provider of the picker: a document is a file under a temporary folder. */
    public static class PickedDocuments extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        static File folder;

        static Uri create(String name) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(name).build();
        }

        static File file(Uri uri) {
            return new File(folder, uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getLastPathSegment().endsWith(".csv") ? "text/csv" : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
