package de.valmebex.zeappwithdrawer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;

import de.valmebex.zeappwithdrawer.util.DriveServiceHelper;
import de.valmebex.zeappwithdrawer.util.GoogleDriveFileHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton SQLiteOpenHelper for Zeiterfassung.db. All reads and writes go through the one
 * connection db2, and dates in times are stored already shifted by timeWithOffset.
 */
public class StampOpenDBHandler extends SQLiteOpenHelper {

    private static final String TAG = StampOpenDBHandler.class.getSimpleName();

    /**
     * Raising this runs onUpgrade with the old number, which needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 8;
    static final String DATABASE_NAME = "Zeiterfassung.db";
    DriveServiceHelper mDriveServiceHelper;
    String folderID = null;
    private static final String TABLE_TIMES_CREATE =
            "CREATE TABLE times (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type VARCHAR, tzoffset INTEGER);";
    private static final String TABLE_PAUSE_CREATE =
            "CREATE TABLE pause (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration REAL);";
    private static final String TABLE_NOTE_CREATE =
            "CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, text VARCHAR);";
    private static final String TABLE_FACTOR_CREATE =
            "CREATE TABLE factor (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, multi REAL);";
    private static final String TABLE_MANUAL_CREATE =
            "CREATE TABLE manual (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, booking REAL, comment VARCHAR);";
    private static final String TABLE_VACATION_CREATE =
            "CREATE TABLE vacation (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, value INTEGER);";
    private static final String TABLE_SETTINGS_CREATE =
            "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, sname VARCHAR, value VARCHAR);";

    private static final String TIMES_TABLE_NAME = "times";
    private static final String TIMES_ID = "_id";
    private static final String TIMES_DATE = "date";
    private static final String TIMES_TYPE = "type";
    private static final String TIMES_TZOFFSET = "tzoffset";
    /**
     * This array's order fixes the indexes read from times cursors: 0 = _id, 1 = date, 2 = type.
     * Reordering it breaks every getLong(1) and getString(2) in this class.
     */
    private String[] times_columns = {TIMES_ID, TIMES_DATE, TIMES_TYPE, TIMES_TZOFFSET};

    private static final String SETTINGS_TABLE_NAME = "settings";
    private static final String SETTINGS_ID = "_id";
    private static final String SETTINGS_NAME = "sname";
    private static final String SETTINGS_VALUE = "value";
    /**
     * Index 2 is value, read by getSettingFromName.
     */
    private String[] settings_columns = {SETTINGS_ID, SETTINGS_NAME, SETTINGS_VALUE};

    private static final String PAUSE_TABLE_NAME = "pause";
    private static final String PAUSE_ID = "_id";
    private static final String PAUSE_DATE = "date";
    private static final String PAUSE_DURATION = "duration";
    /**
     * Index 2 is duration, read by getPause.
     */
    private String[] pause_columns = {PAUSE_ID, PAUSE_DATE, PAUSE_DURATION};

    private static final String NOTE_TABLE_NAME = "note";
    private static final String NOTE_ID = "_id";
    private static final String NOTE_DATE = "date";
    private static final String NOTE_TEXT = "text";
    /**
     * Index 2 is text, read by getNote.
     */
    private String[] note_columns = {NOTE_ID, NOTE_DATE, NOTE_TEXT};

    private static final String FACTOR_TABLE_NAME = "factor";
    private static final String FACTOR_ID = "_id";
    private static final String FACTOR_TIME = "time";
    private static final String FACTOR_MULTI = "multi";
    /**
     * Index 2 is multi, read by getFactor.
     */
    private String[] factor_columns = {FACTOR_ID, FACTOR_TIME, FACTOR_MULTI};

    private static final String MANUAL_TABLE_NAME = "manual";
    private static final String MANUAL_ID = "_id";
    private static final String MANUAL_DATE = "date";
    private static final String MANUAL_BOOKING = "booking";
    private static final String MANUAL_COMMENT = "comment";
    /**
     * Index 2 is booking and index 3 is comment.
     */
    private String[] manual_columns = {MANUAL_ID, MANUAL_DATE, MANUAL_BOOKING, MANUAL_COMMENT};

    private static final String VACATION_TABLE_NAME = "vacation";
    private static final String VACATION_ID = "_id";
    private static final String VACATION_DATE = "date";
    private static final String VACATION_VALUE = "value";
    /**
     * Index 2 is value, summed in getVacationCorrectionFromYear.
     */
    private String[] vacation_columns = {VACATION_ID, VACATION_DATE, VACATION_VALUE};

    private static StampOpenDBHandler sInstance;

    Context dbContext;

    boolean isDb2Locked = false;
    /**
     * Field initializers run right after the super constructor and before the constructor body.
     * The database is therefore opened here, and onCreate or onUpgrade run, while dbContext is
     * still null, so those callbacks must not touch dbContext.
     */
    private SQLiteDatabase db2 = this.getWritableDatabase();

    // Constructor
    private StampOpenDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        dbContext = context;
        isDb2Locked = false;
    }

    /**
     * synchronized so that two threads cannot each create a helper.
     */
    public static synchronized StampOpenDBHandler getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new StampOpenDBHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Every method repeats this check because closeDB, resetDB and importDatabase can leave db2
     * closed.
     */
    public void openDB (){
        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
    }

    /**
     * While isDb2Locked is true, db2 stays open.
     */
    public void closeDB(){
        if (!isDb2Locked){
            db2.close();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_TIMES_CREATE);
        db.execSQL(TABLE_PAUSE_CREATE);
        db.execSQL(TABLE_NOTE_CREATE);
        db.execSQL(TABLE_FACTOR_CREATE);
        db.execSQL(TABLE_MANUAL_CREATE);
        db.execSQL(TABLE_VACATION_CREATE);
        db.execSQL(TABLE_SETTINGS_CREATE);
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade. A file from
     * a newer version is opened as is, and its stored version is set to 8.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Old, new Version", oldVersion+", "+newVersion);
        // Each branch matches one exact old version and carries the schema all the way to version
        // 8 on its own, so at most one branch runs. A move to version 9 needs its steps appended
        // to every branch plus a new oldVersion == 8 branch. Versions below 3 get no changes here.
        if (oldVersion == 3){
            db.execSQL(TABLE_FACTOR_CREATE);
            db.execSQL(TABLE_MANUAL_CREATE);
            db.execSQL(TABLE_VACATION_CREATE);
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL("ALTER TABLE "+ TIMES_TABLE_NAME +" ADD COLUMN "+ TIMES_TZOFFSET +" INTEGER DEFAULT 0");
        }
        if (oldVersion == 4) {
            db.execSQL(TABLE_MANUAL_CREATE);
            db.execSQL(TABLE_VACATION_CREATE);
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL("ALTER TABLE "+ TIMES_TABLE_NAME +" ADD COLUMN "+ TIMES_TZOFFSET +" INTEGER DEFAULT 0");
        }
        if (oldVersion == 5) {
            db.execSQL(TABLE_VACATION_CREATE);
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL("ALTER TABLE "+ TIMES_TABLE_NAME +" ADD COLUMN "+ TIMES_TZOFFSET +" INTEGER DEFAULT 0");
        }
        if (oldVersion == 6) {
            db.execSQL(TABLE_SETTINGS_CREATE);
            db.execSQL("ALTER TABLE "+ TIMES_TABLE_NAME +" ADD COLUMN "+ TIMES_TZOFFSET +" INTEGER DEFAULT 0");
        }
        if (oldVersion == 7) {
            db.execSQL("ALTER TABLE "+ TIMES_TABLE_NAME +" ADD COLUMN "+ TIMES_TZOFFSET +" INTEGER DEFAULT 0");
        }

    }

    /**
     * Returns the new row id, or -1 when the insert fails. An 'aus' stamp with autoBackup set runs
     * autoBackupDB on the calling thread after the insert, so the backup contains this row.
     */
    public long insertStamp(long stampMilli, String type){

        long rowID = -1;
        try {
            ZEPreferences settings = new ZEPreferences(dbContext);

            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }

            Log.d(TAG, "Pfad: "+db2.getPath());

            ContentValues contentValues = new ContentValues();
            // The stored date is the shifted value from timeWithOffset, not stampMilli.
            contentValues.put(TIMES_DATE, timeWithOffset(stampMilli));
            contentValues.put(TIMES_TYPE, type);
            // tzoffset is the shift just applied to date, so date - tzoffset gives back
            // stampMilli; in the timeWithOffset example it is +3,600,000. timeWithOffset is
            // evaluated twice here, reading the preferences and the default zone each time.
            contentValues.put(TIMES_TZOFFSET, timeWithOffset(stampMilli) - stampMilli);

            rowID = db2.insert(TIMES_TABLE_NAME, null, contentValues);

            if (type.equals("aus")){

                if (settings.autoBackup){
                    autoBackupDB();
                }

            }
        } catch (SQLiteException e){
            Log.e(TAG, "insertStamp()", e);
        } finally {
            Log.d(TAG, "insertStamp(): rowID=" + rowID);
        }

        return rowID;
    }

    void updateStamp(long id, long stampMilli){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        // Only date is rewritten, shifted with the home offset at the new instant; tzoffset keeps
        // the value written at insert.
        contentValues.put(TIMES_DATE, timeWithOffset(stampMilli));

        int numRowsAffected = db2.update(
                TIMES_TABLE_NAME,
                contentValues,
                TIMES_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "update(): id = " + id + " -> " + numRowsAffected);
    }

    void deleteStamp(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        int numRowsAffected = db2.delete(
                TIMES_TABLE_NAME,
                TIMES_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    /**
     * Picks the latest 'ein' row by date, also when an earlier stamp was added or moved later.
     * Returns 1 when there is none.
     */
    long getLastIn(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                TIMES_TYPE+"='ein'",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" DESC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Same as getLastIn, for 'aus' rows.
     */
    long getLastOut(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                TIMES_TYPE+"='aus'",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" DESC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Earliest date over rows of every type, including special-day rows; 1 when the table is
     * empty.
     */
    long getFirstStamp(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" ASC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Latest date over rows of every type; 1 when the table is empty.
     */
    long getLastStamp(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" DESC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Date of the latest row at or before dateMillisecond, of any type; 1 when there is none.
     */
    long getLastStampInBeforeDate(long dateMillisecond){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                TIMES_DATE+" <= "+dateMillisecond,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" DESC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Type of the latest row at or before date; "Exception" when there is none or the query
     * throws. Ascending order plus moveToLast selects the latest date.
     */
    public String getLastType(long date){
        String type = "Exception";
        try {

            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }

            Cursor cursor = db2.query(
                    TIMES_TABLE_NAME,  // The table to query
                    times_columns,            // The array of columns to return (pass null to get all)
                    TIMES_DATE + " <= " + date,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    TIMES_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()) {
                type = cursor.getString(2);
            }else {
                type = "Exception";
            }
            cursor.close();

            return type;

        } catch (Exception e){

        }
        return type;
    }

    /**
     * The window is (firstMillisecond, lastMillisecond]: first exclusive, last inclusive. The
     * result is true only when the latest row in it is 'ein'; an empty window or any exception
     * gives false.
     */
    boolean isStampedIn(long lastMillisecond, long firstMillisecond){
        String type;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    TIMES_TABLE_NAME,  // The table to query
                    times_columns,            // The array of columns to return (pass null to get all)
                    TIMES_DATE+" <= "+lastMillisecond+" AND "+
                            TIMES_DATE+" > "+firstMillisecond,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    TIMES_DATE+" ASC"               // The sort order
            );

            if (!cursor.moveToLast()){
                cursor.close();
                return false;
            }

            type = cursor.getString(2);

            cursor.close();

        } catch (Exception e){
            return false;
        }

        if (type.equals("ein")){
            return true;
        }
        else{
            return false;
        }

    }

    /**
     * The window is open at both ends, and any row of any type counts. The result is false when
     * the query throws.
     */
    boolean isStamped(long lastMillisecond, long firstMillisecond){
        boolean stamped = false;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    TIMES_TABLE_NAME,  // The table to query
                    times_columns,            // The array of columns to return (pass null to get all)
                    TIMES_DATE+" < "+lastMillisecond+" AND "+
                            TIMES_DATE+" > "+firstMillisecond,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    TIMES_DATE+" ASC"               // The sort order
            );

            int count = cursor.getCount();

            cursor.close();

            if (count > 0){
                stamped = true;
            } else {
                stamped = false;
            }

        } catch (Exception e){
        }
        return stamped;
    }

    /**
     * The window is [firstMillisecond, lastMillisecond): first inclusive, last exclusive, the
     * reverse of isStampedIn. The result is true only when the latest row in it is 'aus'.
     */
    boolean isStampedOut(long lastMillisecond, long firstMillisecond){
        String type;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor;

            cursor = db2.query(
                        TIMES_TABLE_NAME,  // The table to query
                        times_columns,            // The array of columns to return (pass null to get all)
                        TIMES_DATE +" >= "+firstMillisecond+" AND "+
                                TIMES_DATE+" < "+lastMillisecond,              // The columns for the WHERE clause
                        null,          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        TIMES_DATE+" ASC"               // The sort order
            );

            if (!cursor.moveToLast()){
                cursor.close();
                return false;
            }

            type = cursor.getString(2);

            cursor.close();

        } catch (Exception e){
            return false;
        }

        if (type.equals("aus")){
            return true;
        }
        else{
            return false;
        }

    }

    /**
     * BETWEEN includes both ends. The caller owns the returned cursor and must close it.
     */
    Cursor getEntriesBetweenFromTableTimes(long firstMillisecond, long lastMillisecond){
        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        return db2.query(
                TIMES_TABLE_NAME,  // The table to query
                times_columns,            // The array of columns to return (pass null to get all)
                TIMES_DATE+" BETWEEN "+firstMillisecond+" AND "+lastMillisecond,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                TIMES_DATE+" ASC"               // The sort order
        );

    }

    public String isSpecialDay(long timeInMillisecondDate){
        String type = "Exception";
        // The day window covers 00:00:00 through 23:59:00 local time, both inclusive, as built by
        // getBeginOfDay and getEndOfDay.
        long firstMillisecond = getBeginOfDay(timeInMillisecondDate);
        long lastMillisecond = getEndOfDay(timeInMillisecondDate);
        try {

            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }

            Cursor cursor = db2.query(
                    TIMES_TABLE_NAME,  // The table to query
                    times_columns,            // The array of columns to return (pass null to get all)
                    TIMES_DATE+" BETWEEN "+firstMillisecond+" AND "+lastMillisecond,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    TIMES_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()) {
                type = cursor.getString(2);
            }else {
                type = "Exception";
            }
            cursor.close();

        } catch (Exception e){

        }
        // Only the latest row of the day decides. "x" comes back when that row has any other type,
        // when the day has no rows, or when the query throws.
        if (type.equals("vacation") || type.equals("gaz") || type.equals("sick") || type.equals("training") || type.equals("trip") || type.equals("public") ){
            return type;
        }else {

            return "x";
        }

    }

    long getBeginOfDay(long timeInMillisecondDate){

        // Year, month and day are read in the device's default time zone, and getTimeMilliFromDate
        // rebuilds the instant in that same zone.
        String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(timeInMillisecondDate);
        String month = new SimpleDateFormat("MM", Locale.getDefault()).format(timeInMillisecondDate);
        String day = new SimpleDateFormat("dd", Locale.getDefault()).format(timeInMillisecondDate);

        return( getTimeMilliFromDate(Integer.parseInt(year),Integer.parseInt(month),Integer.parseInt(day),0 ,0));
    }


    private long getEndOfDay(long timeInMillisecondDate){

        String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(timeInMillisecondDate);
        String month = new SimpleDateFormat("MM", Locale.getDefault()).format(timeInMillisecondDate);
        String day = new SimpleDateFormat("dd", Locale.getDefault()).format(timeInMillisecondDate);

        return( getTimeMilliFromDate(Integer.parseInt(year),Integer.parseInt(month),Integer.parseInt(day),23 ,59));
    }

    private static long getTimeMilliFromDate(int year, int month, int day, int hour, int minute){
        Calendar calendar = Calendar.getInstance();
        // month arrives 1-based and Calendar months are 0-based, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, 0);
        // The calendar from getInstance keeps the current millisecond field, which set() does not
        // clear; dividing and multiplying by 1000 drops it. Example: 1,700,000,000,123 becomes
        // 1,700,000,000,000.
        return (calendar.getTimeInMillis() / 1000) * 1000;
    }

    long insertPause(long dateMilli, double duration){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(PAUSE_DATE, dateMilli);
            contentValues.put(PAUSE_DURATION, duration);

            rowID = db2.insert(PAUSE_TABLE_NAME, null, contentValues);

        } catch (SQLiteException e){
            Log.e(TAG, "insertPause()", e);
        } finally {
            Log.d(TAG, "insertPause(): rowID="+rowID);
        }

        return rowID;

    }

    void updatePause(long id, double duration){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAUSE_DURATION, duration);

        int numRowsAffected = db2.update(
                PAUSE_TABLE_NAME,
                contentValues,
                PAUSE_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "update(): id = " + id + " -> " + numRowsAffected);
    }

    /**
     * Duration of the latest pause row dated within [startTime, endTime], both inclusive. Returns
     * 24.0 when nothing matches or the query throws.
     */
    double getPause(long startTime, long endTime){

        double returnDouble = 24.0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    PAUSE_TABLE_NAME,  // The table to query
                    pause_columns,            // The array of columns to return (pass null to get all)
                    PAUSE_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    PAUSE_DATE+" ASC"               // The sort order
            );
        if (cursor.moveToLast()){
            returnDouble = cursor.getDouble(2);
        }
            cursor.close();
        } catch (Exception e){
            return returnDouble;
        }
        return returnDouble;

    }

    /**
     * _id of the latest pause row in the window. Returns 0 when there is none, a value no
     * AUTOINCREMENT row gets, since ids start at 1. getInt narrows the id to int.
     */
    int getPauseId(long startTime, long endTime){

        int returnInt = 0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    PAUSE_TABLE_NAME,  // The table to query
                    pause_columns,            // The array of columns to return (pass null to get all)
                    PAUSE_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    PAUSE_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnInt = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e){
            return returnInt;
        }
        return returnInt;

    }

    void deletePause(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        int numRowsAffected = db2.delete(
                PAUSE_TABLE_NAME,
                PAUSE_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    long insertFactor(long dateMilli, double factor){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(FACTOR_TIME, dateMilli);
            contentValues.put(FACTOR_MULTI, factor);

            rowID = db2.insert(FACTOR_TABLE_NAME, null, contentValues);

        } catch (SQLiteException e){
            Log.e(TAG, "insertFactor()", e);
        } finally {
            Log.d(TAG, "insertFactor(): rowID="+rowID);
        }

        return rowID;

    }

    void updateFactor(long id, double factor){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(FACTOR_MULTI, factor);

        int numRowsAffected = db2.update(
                FACTOR_TABLE_NAME,
                contentValues,
                FACTOR_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "update(): id = " + id + " -> " + numRowsAffected);
    }

    /**
     * Multiplier of the latest factor row in the window; 1 when nothing matches or the query
     * throws.
     */
    double getFactor(long startTime, long endTime){

        double returnDouble = 1;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    FACTOR_TABLE_NAME,  // The table to query
                    factor_columns,            // The array of columns to return (pass null to get all)
                    FACTOR_TIME+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    FACTOR_TIME+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnDouble = cursor.getDouble(2);
            }
            cursor.close();
        } catch (Exception e){
            return returnDouble;
        }
        return returnDouble;

    }

    /**
     * _id of the latest factor row in the window; 0 when there is none.
     */
    int getFactorId(long startTime, long endTime){

        int returnInt = 0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    FACTOR_TABLE_NAME,  // The table to query
                    factor_columns,            // The array of columns to return (pass null to get all)
                    FACTOR_TIME+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    FACTOR_TIME+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnInt = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e){
            return returnInt;
        }
        return returnInt;

    }

    void deleteFactor(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        int numRowsAffected = db2.delete(
                FACTOR_TABLE_NAME,
                FACTOR_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    long insertNote(long dateMilli, String text){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(NOTE_DATE, dateMilli);
            contentValues.put(NOTE_TEXT, text);

            rowID = db2.insert(NOTE_TABLE_NAME, null, contentValues);

        } catch (SQLiteException e){
            Log.e(TAG, "insertNote()", e);
        } finally {
            Log.d(TAG, "insertNote(): rowID="+rowID);
        }

        return rowID;

    }

    void updateNote(long id, String text){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(NOTE_TEXT, text);

        int numRowsAffected = db2.update(
                NOTE_TABLE_NAME,
                contentValues,
                NOTE_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "update(): id = " + id + " -> " + numRowsAffected);
    }

    /**
     * Text of the latest note in the window; "" when nothing matches.
     */
    String getNote(long startTime, long endTime){

        String returnString = "";
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    NOTE_TABLE_NAME,  // The table to query
                    note_columns,            // The array of columns to return (pass null to get all)
                    NOTE_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    NOTE_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnString = cursor.getString(2);
            }
            cursor.close();
        } catch (Exception e){
            return returnString;
        }
        return returnString;

    }

    /**
     * _id of the latest note row in the window; 0 when there is none.
     */
    int getNoteId(long startTime, long endTime){

        int returnInt = 0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    NOTE_TABLE_NAME,  // The table to query
                    note_columns,            // The array of columns to return (pass null to get all)
                    NOTE_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    NOTE_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnInt = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e){
            return returnInt;
        }
        return returnInt;

    }

    void deleteNote(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        int numRowsAffected = db2.delete(
                NOTE_TABLE_NAME,
                NOTE_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    long insertManual(long dateMilli, double booking, String comment){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MANUAL_DATE, dateMilli);
            contentValues.put(MANUAL_BOOKING, booking);
            contentValues.put(MANUAL_COMMENT, comment);

            rowID = db2.insert(MANUAL_TABLE_NAME, null, contentValues);

        } catch (SQLiteException e){
            Log.e(TAG, "insertManual()", e);
        } finally {
            Log.d(TAG, "insertManual(): rowID="+rowID);
        }

        return rowID;

    }

    void updateManual(long id, double booking, String comment){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(MANUAL_BOOKING, booking);
        contentValues.put(MANUAL_COMMENT, comment);

        int numRowsAffected = db2.update(
                MANUAL_TABLE_NAME,
                contentValues,
                MANUAL_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "update(): id = " + id + " -> " + numRowsAffected);
    }

    /**
     * Booking of the latest manual row in the window; 0 when nothing matches or the query throws.
     */
    double getManualBooking(long startTime, long endTime){

        double returnDouble = 0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    MANUAL_TABLE_NAME,  // The table to query
                    manual_columns,            // The array of columns to return (pass null to get all)
                    MANUAL_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    MANUAL_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()) {
                double booking = cursor.getDouble(2);
                cursor.close();
                return booking;
            }
            cursor.close();
        } catch (Exception e){
            return returnDouble;
        }
        return returnDouble;

    }

    /**
     * Comment of the latest manual row in the window; "" when nothing matches.
     */
    String getManualComment(long startTime, long endTime){

        String returnString = "";
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    MANUAL_TABLE_NAME,  // The table to query
                    manual_columns,            // The array of columns to return (pass null to get all)
                    MANUAL_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    MANUAL_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnString = cursor.getString(3);
            }
            cursor.close();
        } catch (Exception e){
            return returnString;
        }
        return returnString;

    }

    /**
     * _id of the latest manual row in the window; 0 when there is none.
     */
    int getManualId(long startTime, long endTime){

        int returnInt = 0;
        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            Cursor cursor = db2.query(
                    MANUAL_TABLE_NAME,  // The table to query
                    manual_columns,            // The array of columns to return (pass null to get all)
                    MANUAL_DATE+" BETWEEN "+startTime+" AND "+endTime,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    MANUAL_DATE+" ASC"               // The sort order
            );
            if (cursor.moveToLast()){
                returnInt = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e){
            return returnInt;
        }
        return returnInt;

    }

    /**
     * Date of the earliest manual row; 1 when the table is empty.
     */
    long getFirstManual(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                MANUAL_TABLE_NAME,  // The table to query
                manual_columns,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                MANUAL_DATE+" ASC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * Date of the latest manual row; 1 when the table is empty.
     */
    long getLastManual(){

        long returnLong = 1;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                MANUAL_TABLE_NAME,  // The table to query
                manual_columns,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                MANUAL_DATE+" DESC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            returnLong = cursor.getLong(1);
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    void deleteManual(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        int numRowsAffected = db2.delete(
                MANUAL_TABLE_NAME,
                MANUAL_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    long insertVacationCorrection(long dateMilli, int value){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(VACATION_DATE, dateMilli);
            contentValues.put(VACATION_VALUE, value);

            rowID = db2.insert(VACATION_TABLE_NAME, null, contentValues);

        } catch (SQLiteException e){
            Log.e(TAG, "insertVacationCorrection()", e);
        } finally {
            Log.d(TAG, "insertVacationCorrection(): rowID="+rowID);
        }

        return rowID;

    }

    /**
     * Sums value over all rows in the year window; 0 when there are none. Each value is read with
     * getInt and added into a long.
     */
    long getVacationCorrectionFromYear(long dateMilli){

        long returnLong = 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMilli);
        int year = c.get(Calendar.YEAR);
        // set() leaves MILLISECOND as taken from dateMilli, so both bounds keep its millisecond
        // part. The window runs from one second before 1 January of that year to one second before
        // 1 January of the next, and BETWEEN includes both ends. Example: for year Y and
        // millisecond 0, begin is 31 December of Y-1 at 23:59:59.000 and end is 31 December of Y
        // at 23:59:59.000.
        c.set(year, 0,1,0,0,0);
        long begin = c.getTimeInMillis()-1000;
        c.set(Calendar.YEAR, year+1);
        long end = c.getTimeInMillis()-1000;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                VACATION_TABLE_NAME,  // The table to query
                vacation_columns,            // The array of columns to return (pass null to get all)
                VACATION_DATE+" BETWEEN "+begin+" AND "+end,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                VACATION_DATE+" ASC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                returnLong = returnLong + cursor.getInt(2);
                cursor.moveToNext();
            }
            cursor.close();
            return returnLong;
        }
        else {
            cursor.close();
            return returnLong;
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    Cursor getAllVacationCorrections(){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        return db2.query(
                VACATION_TABLE_NAME,  // The table to query
                vacation_columns,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                VACATION_DATE+" ASC"               // The sort order
        );

    }

    void deleteVacation(long id){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        int numRowsAffected = db2.delete(
                VACATION_TABLE_NAME,
                VACATION_ID + " = ?",
                new String[] { Long.toString(id)});

        Log.d(TAG, "delete(): id=" + id + " -> " + numRowsAffected);
    }

    /**
     * Upsert by name: inserts when no row has this name, otherwise updates every row that has it.
     * rowID stays -1 on the update path, so the log then shows -1.
     */
    void insertSettings(String name, String value){

        long rowID = -1;

        try {
            if (!db2.isOpen()){
                db2 = this.getWritableDatabase();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(SETTINGS_NAME, name);
            contentValues.put(SETTINGS_VALUE, value);

            if (!isSettingAvailable(name)){
                rowID = db2.insert(SETTINGS_TABLE_NAME, null, contentValues);
            }
            else {
                int numRowsAffected = db2.update(
                        SETTINGS_TABLE_NAME,
                        contentValues,
                        SETTINGS_NAME + " = ?",
                        new String[] { name });
            }

        } catch (SQLiteException e){
            Log.e(TAG, "insertSettings()", e);
        } finally {
            Log.d(TAG, "insertSettings(): rowID="+rowID);
        }


    }

    /**
     * Returns "" when the name is absent; with duplicate names the lowest _id wins.
     */
    String getSettingFromName(String name){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                SETTINGS_TABLE_NAME,  // The table to query
                settings_columns,            // The array of columns to return (pass null to get all)
                SETTINGS_NAME+" =?",              // The columns for the WHERE clause
                new String[] { name },          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                SETTINGS_ID+" ASC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            String returnString = cursor.getString(2);
            cursor.close();
            return returnString;
        }
        else {
            cursor.close();
            return "";
        }
    }

    boolean isSettingAvailable(String name){

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        Cursor cursor = db2.query(
                SETTINGS_TABLE_NAME,  // The table to query
                settings_columns,            // The array of columns to return (pass null to get all)
                SETTINGS_NAME+" =?",              // The columns for the WHERE clause
                new String[] { name },          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                SETTINGS_ID+" ASC"               // The sort order
        );

        if (cursor.getCount()>0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }

    }

    /**
     * db2 is the helper's cached connection, so once it is closed, the next isOpen check reopens
     * through getWritableDatabase, which runs onCreate on the now missing file.
     */
    void resetDB(){
        db2.close();
        dbContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Overwrites the database file with the content at path. this.close() closes the helper's
     * connection, which is the same object as db2, before the copy. The getWritableDatabase call
     * afterwards runs onUpgrade, or the empty onDowngrade, for the imported file's version, then
     * closes it again. Any exception during the copy gives false.
     */
    boolean importDatabase(Uri path) throws IOException {
        SQLiteDatabase newDB;
        // Close the SQLiteOpenHelper before the database file is overwritten.
        this.close();
        File newDbFile = dbContext.getDatabasePath(DATABASE_NAME);
        try {
            try (InputStream input = dbContext.getContentResolver().openInputStream(path);
                 FileOutputStream output = new FileOutputStream(newDbFile)) {
                IOUtils.copy(input, output);
            }
            newDB = StampOpenDBHandler.this.getWritableDatabase();
            newDB.close();
            return true;
        } catch (Exception e) {
            Log.d("File copy failed", e.toString());
            return false;
        }
    }

    private void autoBackupDB(){

        ZEPreferences settings = new ZEPreferences(dbContext);
        // Writes the preferences into the settings table before the copy, so the backup carries
        // them.
        settings.settingsToDB();

        try {
            // The backup below copies the raw .db file byte for byte, so the write-ahead log is
            // checkpointed into the main file first. Without this, commits still held in the log
            // would be missing from the copy.
            writeWALtoDB();
            if (URLUtil.isValidUrl(settings.backupFolder)) {
                Calendar c = Calendar.getInstance();
                String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
                String newName = "ZEapp_auto_backup_" + date + ".db";

                Log.d("Backup Folder", settings.backupFolder);
                DocumentFile df = DocumentFile.fromTreeUri(dbContext, Uri.parse(settings.backupFolder));
                DocumentFile autoBackupDir;
                // The AutoBackup subfolder is created on first use and reused afterwards.
                if (df.findFile("AutoBackup") == null) {
                    autoBackupDir = df.createDirectory("AutoBackup");
                } else {
                    autoBackupDir = df.findFile("AutoBackup");
                }
                DocumentFile backupFile = autoBackupDir.createFile("text/*", newName);

                ParcelFileDescriptor pfd = dbContext.getContentResolver().openFileDescriptor(backupFile.getUri(), "w");
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                // The listing is taken after createFile, so the new, still empty backup is
                // counted, and so is anything else in the folder. Only the single entry with the
                // smallest lastModified is deleted per run. Example: ten earlier backups plus the
                // new one give eleven, the oldest is removed, and ten remain. On equal timestamps
                // the earlier entry in the listing is the one deleted.
                DocumentFile[] files = autoBackupDir.listFiles();
                // Keep at most ten backups: remove the oldest one
                if (files.length > 10) {
                    long d = files[0].lastModified();
                    long d2;
                    int k = 0;
                    for (int i = 0; i < files.length; i++) {
                        d2 = files[i].lastModified();
                        if (d2 < d) {
                            d = d2;
                            k = i;
                        }
                    }
                    files[k].delete();
                }

                //derzeitige DB holen und in neue kopieren
                File currentDB = dbContext.getDatabasePath(DATABASE_NAME);
                FileInputStream fileInputStream = new FileInputStream(currentDB);
                FileChannel src = fileInputStream.getChannel();
                FileChannel dst = fileOutputStream.getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                pfd.close();
            }
            else {
                Toast.makeText(dbContext,R.string.toast_autobackup_not_possible, Toast.LENGTH_LONG).show();
            }

            if (settings.driveBackup){
                // With no signed-in account only a toast is shown and no Drive backup starts.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(dbContext);
                if (account == null){
                    Toast.makeText(dbContext,R.string.toast_drivebackup_not_possible, Toast.LENGTH_LONG).show();
                }else {
                    mDriveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(dbContext,account,"ZEappWithDrawer"));

                    mDriveServiceHelper.createFolderIfNotExist("ZEapp",null)
                            .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                @Override
                                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                    String folderId = googleDriveFileHolder.getId();
                                    folderID = folderId;
                                    mDriveServiceHelper.createFolderIfNotExist("Autobackup",folderId)
                                            .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                                                @Override
                                                public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                                                    Calendar c = Calendar.getInstance();
                                                    String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());

                                                    Gson gson = new Gson();
                                                    // folderID moves from the ZEapp folder, set at the
                                                    // outer callback, to the Autobackup subfolder.
                                                    // uploadFileToFolder reads this field, so this
                                                    // assignment must stay ahead of the upload call.
                                                    folderID = googleDriveFileHolder.getId();

                                                    //Drive anzahl Dateien prüfen
                                                    mDriveServiceHelper.queryFiles(folderID).addOnSuccessListener(new OnSuccessListener<List<GoogleDriveFileHolder>>() {
                                                        @Override
                                                        public void onSuccess(List<GoogleDriveFileHolder> googleDriveFileHolders) {

                                                            Gson gson = new Gson();
                                                            Log.d(TAG, "Drive: "+gson.toJson(googleDriveFileHolders));
                                                            int k = 0;
                                                            // Same rule as the local folder: with more than nine
                                                            // entries, the one with the smallest modified time
                                                            // is deleted, one per run.
                                                            if (googleDriveFileHolders.size() > 9){
                                                                long d = googleDriveFileHolders.get(0).getModifiedTime().getValue();
                                                                long d2;
                                                                for (int i = 0; i < googleDriveFileHolders.size(); i++) {
                                                                    d2 = googleDriveFileHolders.get(i).getModifiedTime().getValue();
                                                                    if (d2 < d) {
                                                                        d = d2;
                                                                        k = i;
                                                                    }
                                                                }
                                                                mDriveServiceHelper.deleteFolderFile(googleDriveFileHolders.get(k).getId())
                                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                            @Override
                                                                            public void onSuccess(Void aVoid) {
                                                                                Log.d(TAG, "Drive: deleted oldest file");
                                                                            }
                                                                        })
                                                                        .addOnFailureListener(new OnFailureListener() {
                                                                            @Override
                                                                            public void onFailure(Exception e) {

                                                                            }
                                                                        });
                                                            }
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                        }
                                                    });

                                                    String newName = "ZEapp_auto_backup_" + date + ".db";
                                                    File currentDB = dbContext.getDatabasePath(DATABASE_NAME);
                                                    // The upload starts without waiting for the file
                                                    // query or the deletion above; those callbacks run
                                                    // independently of it.
                                                    uploadFileToFolder(currentDB,newName);

                                                    Log.d(TAG, "onSuccess: "+gson.toJson(googleDriveFileHolder));
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.d(TAG, "onFailure: "+e.getMessage());
                                        }
                                    });
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "onFailure: "+e.getMessage());
                        }
                    });

                }
            }
        } catch (Exception e) {
            // Every backup failure ends here, so insertStamp still returns the new row id.
            e.printStackTrace();
        }
    }

    /**
     * Precondition: mDriveServiceHelper and folderID must already be set, and autoBackupDB assigns
     * both before calling this. Failures are only logged.
     */
    void uploadFileToFolder(File file, String file_name){
        mDriveServiceHelper.uploadFile(file,"application/x-sqlite3",file_name,folderID)
                .addOnSuccessListener(new OnSuccessListener<GoogleDriveFileHolder>() {
                    @Override
                    public void onSuccess(GoogleDriveFileHolder googleDriveFileHolder) {
                        Gson gson = new Gson();
                        Log.d(TAG, "Drive: "+gson.toJson(googleDriveFileHolder));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "Drive: "+e.getMessage());
                    }
                });
    }

    /**
     * The nested finally closes toChannel even when closing fromChannel throws.
     */
    private static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        java.nio.channels.FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    long getVacation(long dateMilli){

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMilli);
        int year = c.get(Calendar.YEAR);
        // Same year window as getVacationCorrectionFromYear.
        c.set(year, 0,1,0,0,0);
        long begin = c.getTimeInMillis()-1000;
        c.set(Calendar.YEAR, year+1);
        long end = c.getTimeInMillis()-1000;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        // Counts times rows typed 'vacation' in the year window.
        return DatabaseUtils.queryNumEntries(db2, TIMES_TABLE_NAME, TIMES_TYPE+" = 'vacation' AND "+TIMES_DATE+" BETWEEN "+begin+" AND "+end);

    }

    long getVacationUnilDateInYear(long dateMilli){

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMilli);
        int year = c.get(Calendar.YEAR);
        // The lower bound is built as in getVacationCorrectionFromYear.
        c.set(year, 0,1,0,0,0);
        long begin = c.getTimeInMillis()-1000;
        c.set(Calendar.YEAR, year+1);

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        // The upper bound is dateMilli itself, inclusive.
        return DatabaseUtils.queryNumEntries(db2, TIMES_TABLE_NAME, TIMES_TYPE+" = 'vacation' AND "+TIMES_DATE+" BETWEEN "+begin+" AND "+dateMilli);

    }

    long getCompensation(long dateMilli){

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMilli);
        int year = c.get(Calendar.YEAR);
        // Same year window as getVacationCorrectionFromYear.
        c.set(year, 0,1,0,0,0);
        long begin = c.getTimeInMillis()-1000;
        c.set(Calendar.YEAR, year+1);
        long end = c.getTimeInMillis()-1000;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        // Counts times rows typed 'gaz' in the year window.
        return DatabaseUtils.queryNumEntries(db2, TIMES_TABLE_NAME, TIMES_TYPE+" = 'gaz' AND "+TIMES_DATE+" BETWEEN "+begin+" AND "+end);

    }

    long getSick(long dateMilli){

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMilli);
        int year = c.get(Calendar.YEAR);
        // Same year window as getVacationCorrectionFromYear.
        c.set(year, 0,1,0,0,0);
        long begin = c.getTimeInMillis()-1000;
        c.set(Calendar.YEAR, year+1);
        long end = c.getTimeInMillis()-1000;

        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }

        // Counts times rows typed 'sick' in the year window.
        return DatabaseUtils.queryNumEntries(db2, TIMES_TABLE_NAME, TIMES_TYPE+" = 'sick' AND "+TIMES_DATE+" BETWEEN "+begin+" AND "+end);

    }

    /**
     * Returns 0 for null, empty or unparseable input.
     */
    private double parseDouble(String strNumber) {
        if (strNumber != null && strNumber.length() > 0) {
            try {
                return Double.parseDouble(strNumber);
            } catch(Exception e) {
                return 0;
            }
        }
        else return 0;
    }

    /**
     * Returns input + deviceOffset - homeOffset, so the stored value read in the home zone shows
     * the clock time the device showed. Example: the device is at UTC+2 (7,200,000 ms) and home is
     * at UTC+1 (3,600,000 ms). Then offset is -3,600,000 and the result is input + 3,600,000. Both
     * offsets are taken at the given instant, so daylight saving in either zone is respected. An
     * unrecognized homeTimeZone ID makes TimeZone.getTimeZone return GMT.
     */
    private long timeWithOffset(long dateInMillisec){
        ZEPreferences settings = new ZEPreferences(dbContext);
        long offsetDevice = TimeZone.getDefault().getOffset(dateInMillisec);
        long offsetHome = TimeZone.getTimeZone(settings.homeTimeZone).getOffset(dateInMillisec);
        long offset = offsetHome-offsetDevice;

        Log.d("Offsets",(offsetDevice/1000/60/60)+" "+(offsetHome/1000/60/60)+" "+(offset/1000/60/60));

        long shiftedDate = dateInMillisec-offset;
        Log.d("Offsets Date",""+shiftedDate+" "+dateInMillisec);
        return shiftedDate;
    }

    void writeWALtoDB (){
        if (!db2.isOpen()){
            db2 = this.getWritableDatabase();
        }
        Cursor c = db2.rawQuery("pragma wal_checkpoint", null);
        c.moveToFirst();
        c.close();
    }

}
