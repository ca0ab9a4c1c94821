/*
 * Exercises Toybox helpers against Robolectric fakes, each test setting up its own state. An
 * in-memory SQLite content provider stands in for the phone's contacts for the picker. Shadowed
 * package info and the NFC adapter drive the NFC manager. The external files directory and a
 * java.util.logging handler capture the benchmark's output. An anonymous metric records its start
 * and stop calls.
 */
package com.meldelix.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelix.toybox.benchmark.Benchmark;
import com.meldelix.toybox.benchmark.metric.AbstractCollectableMetric;
import com.meldelix.toybox.benchmark.util.BenchmarkFactory;
import com.meldelix.toybox.contacts.Contact;
import com.meldelix.toybox.contacts.ContactListActivity;
import com.meldelix.toybox.contacts.ContactManager;
import com.meldelix.toybox.nfc.ToyboxNfcManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Toybox calls that no screen reaches, made as their callers would make them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnreachedCallsTest {

    /** Held here so the log writer's logger keeps the handler the test adds. */
    private static final Logger BENCH_LOG = Logger.getLogger("bench");

    /** The phone's contacts provider as a test fills it: contacts, phones and emails tables. */
    public static class ContactsProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // Passing null to create gives an in-memory database, so each provider instance starts
            // empty.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            mDb.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is named by the URI's last segment. Contacts.CONTENT_URI therefore reads
            // "contacts", Phone.CONTENT_URI "phones" and Email.CONTENT_URI "emails". There is no
            // join, so a selection may only name columns of that one table.
            return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; a failed insert returns -1, which yields
            // ".../-1".
            return Uri.withAppendedPath(uri, "" + mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void insert(ContentResolver cr, Uri uri, String column, String value, long contactId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // The URI is compared by identity, which works because callers pass the same static
        // constant. Contacts rows take the value as their key, while phone and email rows link to
        // a contact through contact_id.
        values.put(uri == ContactsContract.Contacts.CONTENT_URI ? ContactsContract.Contacts._ID : Phone.CONTACT_ID, contactId);
        cr.insert(uri, values);
    }

    @Test
    public void contactPickerListsThePhonesContactsAndReturnsTheChosenOneInFull() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Ada gets no phone or email, while Bo gets one of each, so choosing Bo checks that the
        // full details are returned.
        insert(cr, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, "Ada", 1);
        insert(cr, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, "Bo", 2);
        insert(cr, Phone.CONTENT_URI, Phone.NUMBER, "555-0102", 2);
        insert(cr, Email.CONTENT_URI, Email.ADDRESS, "bo@example.com", 2);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Toybox.getContactManager().displayContactSelection(caller, 7);
        // The manager is expected to start the picker for a result with request code 7. That
        // intent is replayed to build the picker.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, started).setup().get();

        ListView list = picker.getListView();
        assertEquals(2, list.getCount());
        // Position 1 is expected to be Bo's row, and the adapter's view for it is a TextView.
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Bo", row.getText().toString());
        // The click uses the adapter's own id for position 1, as a real tap would.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Contact chosen = shadowOf(picker).getResultIntent().getParcelableExtra(ContactManager.INTENT_EXTRA_KEY_CONTACT);
        assertEquals("Bo", chosen.getContactName());
        assertEquals(Arrays.asList("555-0102"), chosen.getPhoneNumbers());
        assertEquals(Arrays.asList("bo@example.com"), chosen.getEmailAddresses());
    }

    @Test
    public void nfcManagerReportsTheAdaptersState() {
        Context context = RuntimeEnvironment.getApplication();
        // Both the NFC feature and an enabled adapter are set, so all three queries should answer
        // yes.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);

        ToyboxNfcManager nfc = ToyboxNfcManager.getInstance(context);
        assertTrue(nfc.isNfcPresent());
        assertTrue(nfc.isBeamSupported());
        assertTrue(nfc.isNfcEnabled());
    }

    @Test
    public void nfcManagerWithoutTheNfcPermissionAnswersNoEvenWithTheHardware() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Clearing the requested permissions removes the NFC permission from the app's package
        // info while the hardware feature stays present.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = new String[0];

        ToyboxNfcManager nfc = ToyboxNfcManager.getInstance(context);
        assertFalse(nfc.isNfcPresent());
        assertFalse(nfc.isNfcEnabled());
    }

    @Test
    public void benchmarkWritesOneHeaderThenARowPerPollAndEachEventOnceToFileAndLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> logged = new CopyOnWriteArrayList<String>();
        // The benchmark is given the logger name "bench", so its log messages reach this handler.
        BENCH_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The file name given here is created in the external files directory, as the next line
        // expects.
        Benchmark benchmark = BenchmarkFactory.createFullBenchmark(context, "bench.csv", "bench", Level.INFO, null, 10);
        File file = new File(context.getExternalFilesDir(null), "bench.csv");
        // The event is added before start, so it should appear as a fourth column in the first
        // data row only.
        benchmark.addEvent("round", "42");
        benchmark.start();
        // Waits for the header plus two data rows. An exception from readAllLines propagates out
        // of the condition.
        LocalHttp.await(() -> file.exists() && Files.readAllLines(file.toPath()).size() >= 3);
        benchmark.stop();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Time,Average CPU Load,Total Used (MB)", lines.get(0));
        String[] first = lines.get(1).split(",");
        assertEquals(4, first.length);
        assertEquals("42", first[3]);
        // The CPU load column may hold -1, so only values below that fail.
        assertTrue(Integer.parseInt(first[1]) >= -1);
        assertTrue(Float.parseFloat(first[2]) > 0);
        // The second row has only the three header columns: the event was written once, not
        // repeated.
        assertEquals(3, lines.get(2).split(",").length);
        assertTrue(logged.contains("round: 42"));
        // The first log message is a metric reading, not the event.
        assertTrue(logged.get(0).startsWith("Average CPU Load: "));
    }

    @Test
    public void disablingARunningMetricStopsIt() {
        final List<String> calls = new ArrayList<String>();
        AbstractCollectableMetric metric = new AbstractCollectableMetric("Probe", new String[] { "Value" }) {
            @Override
            protected void start() {
                calls.add("start");
            }

            @Override
            protected void stop() {
                calls.add("stop");
            }

            @Override
            protected void updateValues(long timeSinceLastCollection) {
            }
        };
        metric.startCollecting();
        // Disabling a metric while it collects must call stop immediately after the earlier start.
        metric.setEnabled(false);
        assertEquals(Arrays.asList("start", "stop"), calls);
    }
}
