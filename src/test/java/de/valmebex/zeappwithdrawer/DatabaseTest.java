/*
 * Robolectric tests for the database settings screen: importing an old-version SQLite file picked
 * through the document picker, resetting behind a confirmation dialog, and automatic backup into a
 * document-tree folder on stamp-out. Each test seeds stamps through TestSupport.db() and starts
 * the main activity. It works the preference screen and feeds the picker results back by hand. It
 * then pauses and resumes the main screen so the shown total is read again before the asserts.
 * oldDatabase builds the import files. Tree maps document ids onto paths under the files
 * directory, so backups land as real files the test can list.
 */
package de.valmebex.zeappwithdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Database settings (backup folder, automatic backup, import, reset); old database versions are
 * upgraded on import.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from whatever TestSupport.reset() restores.
        TestSupport.reset();
    }

    /**
     * Epoch milliseconds for the given time on one fixed day in the default zone. Two stamps
     * differ by exactly their clock difference: at(17, 30) minus at(8, 0) is 34,200,000 ms, or
     * 9:30.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 2, hour, minute, 0); // a Monday with 8 target hours
        // Calendar.getInstance() carries the current milliseconds and set() leaves them, so
        // without this line two calls could differ by a few milliseconds.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * A database file of an old version (3 to 7) holding one day stamped from 8:00 for hours.
     */
    private static Uri oldDatabase(int version, int hours) {
        // The tables are listed in the order the versions add them. A file of version v gets the
        // times table plus the first v - 1 entries: version 3 gets pause and note, and version 7
        // gets all six. A version above 7 would index past the array.
        String[] tables = {"pause (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration REAL)",
                "note (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, text VARCHAR)",
                "factor (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, multi REAL)",
                "manual (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, booking REAL, comment VARCHAR)",
                "vacation (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, value INTEGER)",
                "settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, sname VARCHAR, value VARCHAR)"};
        // One file per version, so each round imports a file written just for it.
        File file = new File(TestSupport.context().getCacheDir(), "v" + version + ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type VARCHAR)");
        for (int i = 0; i < version - 1; i++) {
            db.execSQL("CREATE TABLE " + tables[i]);
        }
        // One day with a single 'ein' and 'aus' pair, the same types insertStamp takes. For
        // version 5 that is 8:00 to 11:00.
        db.execSQL("INSERT INTO times (date, type) VALUES (?, 'ein'), (?, 'aus')",
                new Object[]{at(8, 0), at(8 + hours, 0)});
        // Stores the number as SQLite's user_version, so the imported file reports the old schema
        // version rather than the current one.
        db.setVersion(version);
        db.close();
        return Uri.fromFile(file);
    }

    @Test
    public void importReplacesTheStampsAndUpgradesOldVersions() throws Exception {
        // The seeded day spans 9:30. Less a 0:45 pause that is 8:45, or +0:45 over the 8 target
        // hours, which the first assertion expects.
        TestSupport.db().insertStamp(at(8, 0), "ein");
        TestSupport.db().insertStamp(at(17, 30), "aus");
        ActivityController<MainActivity> main = TestSupport.startMain();
        assertEquals("+0:45", TestSupport.total(main.get()));
        // Each round's file holds only version - 2 hours: version 3 gives 1 h and -7:00, and
        // version 7 gives 5 h and -3:00. The total matches that file alone, so neither the seeded
        // day nor an earlier import survives an import.
        for (int version = 3; version <= 7; version++) {
            PreferenceFragment database = TestSupport.settings(SettingsActivity.DatabasePreferenceFragment.class);
            TestSupport.clickPreference(database, "import_database");
            Activity settings = database.getActivity();
            // Pops the intent the import preference started, which is the request whose result is
            // delivered next.
            Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            // Answers that same request with RESULT_OK and a file Uri to the old database, as a
            // document picker would.
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(oldDatabase(version, version - 2)));
            assertEquals(settings.getString(R.string.settings_toast_import_ok), ShadowToast.getTextOfLatestToast());

            // Pausing and resuming the main screen makes it show the imported data. The total is
            // awaited before it is read.
            main.pause().resume();
            TestSupport.waitForTotal(main.get());
            // version - 2 hours worked of 8
            assertEquals("-" + (10 - version) + ":00", TestSupport.total(main.get()));
        }
        // the last file's stamps on their day
        main.get().findViewById(R.id.toolbar_title).performClick();
        ((DatePickerDialog) TestSupport.latestDialog()).updateDate(2020, Calendar.MARCH, 2);
        // The date picker jumps to the seeded day, so the stamp rows of the last import show.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Row 1 is the first stamp row: the version 7 file's 5 hours, from 8:00 to 13:00.
        assertEquals("08:00 | 13:00 | 5:00", TestSupport.rows(main.get()).get(1));
    }

    @Test
    public void resetEmptiesTheDatabaseAfterConfirmation() throws Exception {
        TestSupport.db().insertStamp(at(8, 0), "ein");
        TestSupport.db().insertStamp(at(17, 30), "aus");
        ActivityController<MainActivity> main = TestSupport.startMain();
        PreferenceFragment database = TestSupport.settings(SettingsActivity.DatabasePreferenceFragment.class);
        TestSupport.clickPreference(database, "reset_database");
        // The negative button only dismisses; the seeded day and its +0:45 must still be there
        // afterwards.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        main.pause().resume();
        TestSupport.waitForTotal(main.get());
        assertEquals("+0:45", TestSupport.total(main.get()));

        database = TestSupport.settings(SettingsActivity.DatabasePreferenceFragment.class);
        TestSupport.clickPreference(database, "reset_database");
        // Only confirming empties the database, which brings the total to +0:00.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, TestSupport.db().getLastOut());         // reopens the closed connection
        main.pause().resume();
        TestSupport.waitForTotal(main.get());
        assertEquals("+0:00", TestSupport.total(main.get()));
    }

    /**
     * A document tree on the files directory, as a file manager serves one. A plain provider that
     * speaks the documents protocol: Robolectric hands DocumentFile's queries to the old query
     * method, which DocumentsProvider refuses.
     */
    public static class Tree extends ContentProvider {
        /**
         * A document id is a path relative to the files directory, so "root/AutoBackup" is the
         * folder the auto-backup test creates there.
         */
        static File file(String id) {
            return new File(TestSupport.context().getFilesDir(), id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor uses the caller's projection, and RowBuilder.add(column, value) drops
            // columns outside it, so each row can offer all four columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A path ending in "/children" lists the directory's entries. Any other query
            // describes the document itself, marked by the single null name.
            String[] names = uri.getPath().endsWith("/children") ? file(id).list() : new String[]{null};
            for (String name : names) {
                // A child's id is the parent's id plus "/" plus its name, such as
                // "root/AutoBackup/old0".
                String document = name == null ? id : id + "/" + name;
                File file = file(document);
                // Directories report MIME_TYPE_DIR and everything else a plain type. The
                // last-modified value carries the times the backup test sets, which decide which
                // file counts as oldest.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, document)
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only two document calls arrive here: "android:deleteDocument" removes the file, and
            // every other method is handled as creating a document.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            if (method.equals("android:deleteDocument")) {
                file(id).delete();
                return null;
            }
            id += "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            // mkdir reserves the name and fails if it exists, so each clash appends "_": "x"
            // becomes "x_", then "x__".
            while (!file(id).mkdir()) { // taken: a new name, as providers do
                id += "_";
            }
            // For anything that is not a folder, the reserved directory is removed again, so
            // openFile can later create a regular file at that path.
            if (!Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) {
                file(id).delete(); // a plain file, created when written
            }
            Bundle out = new Bundle();
            // The new id goes back inside the caller's tree Uri, so later openFile and query calls
            // resolve it through file().
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into flags. "w" includes MODE_CREATE and
            // MODE_TRUNCATE, which is how a created document's file comes into being.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Test
    public void autoBackupOnStampOutKeepsTen() throws Exception {
        // Registers Tree under the authority "test.tree", so tree and document Uris with that
        // authority reach it.
        Robolectric.buildContentProvider(Tree.class).create("test.tree");
        File folder = Tree.file("root/AutoBackup");
        folder.mkdirs();
        // Nine files last modified at 1e9, 2e9, and on up to 9e9 ms, which makes old0 the oldest.
        for (int i = 0; i < 9; i++) {
            File old = new File(folder, "old" + i);
            old.createNewFile();
            old.setLastModified(1_000_000_000L * (i + 1));
        }
        ActivityController<MainActivity> main = TestSupport.startMain();
        // Committed after the main screen started, so the stamp-out below sees the premium flag.
        TestSupport.prefs().edit().putBoolean("pref_is_premium", true).commit(); // bought

        PreferenceFragment database = TestSupport.settings(SettingsActivity.DatabasePreferenceFragment.class);
        TestSupport.clickPreference(database, "pref_backup_folder");
        Activity settings = database.getActivity();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.tree", "root");
        // Answers the folder picker with the tree rooted at the "root" document, which is the
        // files directory's root folder.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Uri.decode(tree.toString()), database.findPreference("pref_backup_folder").getSummary());
        // Clicking the switch turns automatic backup on before the stamp-out.
        TestSupport.clickPreference(database, "pref_auto_backup");

        main.get().findViewById(R.id.button_stamp_out).performClick();
        String[] files = folder.list();
        Arrays.sort(files);
        assertEquals(10, files.length); // nine kept and the new one
        // Sorted by String order, the backup's name sorts first because uppercase 'Z' comes before
        // lowercase 'o'.
        assertTrue(files[0].startsWith("ZEapp_auto_backup_"));
        byte[] copy = Files.readAllBytes(new File(folder, files[0]).toPath());
        // The first 15 bytes of an SQLite database file spell this header, so the copy is a real
        // database and not an empty file.
        assertEquals("SQLite format 3", new String(copy, 0, 15, "US-ASCII"));
        assertEquals("old0", files[1]);

        // An eleventh file would exceed the limit. old0 has the smallest last-modified time and is
        // deleted, leaving two backups and then old1 in sorted order.
        main.get().findViewById(R.id.button_stamp_out).performClick();
        files = folder.list();
        Arrays.sort(files);
        assertEquals(10, files.length); // the oldest gave way
        assertEquals("old1", files[2]);
    }
}
