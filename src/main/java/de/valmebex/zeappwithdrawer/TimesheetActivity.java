/*
 * Builds a monthly timesheet as an HTML file and hands it to another app, either to send it or to
 * open it. onCreate preselects the previous month and fills the name, employee and address fields
 * from settings stored through StampOpenDBHandler. showDatePicker lets the user move mReportMonth
 * to another month. The create button runs createReport on a worker thread. createReport walks the
 * month day by day, reads stamps, day marks and manual bookings, uses CalculateTimes for target,
 * worked and overtime hours, writes table rows and an overview, then calls shareFile. The shared
 * database handler's isDb2Locked flag is true from the start of a run until the UI thread clears
 * it, and onPause writes the three text fields back to settings.
 */
package de.valmebex.zeappwithdrawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class TimesheetActivity extends AppCompatActivity {
    //stuff für picker
    private static final String TAG = "TimesheetActivity";
    static String fromToDate;
    long toLong;
    /**
     * Timestamp of the newest stamp in the database, read once in onCreate.
     */
    long veryLast;
    /**
     * Start of the report month in milliseconds. onCreate and the picker set it to midnight of the
     * 1st, and createReport moves it forward by 4000000 ms before it reads the month.
     */
    long mReportMonth;

    TextView tvReportMonth;

    /**
     * Does the per-day and per-month hour arithmetic. createReport also reads its reportPause
     * field after each calculateOneDay call.
     */
    private CalculateTimes mCalcTime;
    EditText etName;
    EditText etEmployee;
    EditText etAddress;

    /**
     * Static, so the worker thread in the button handler uses the same handler as the UI.
     * createReport fetches it again at its start and calls close() on it at its end.
     */
    static StampOpenDBHandler openHandler;
    private ZEPreferences prefs;
    /**
     * Only the "html" case of the switch in createReport writes a file. shareFile turns this value
     * into a MIME type.
     */
    String format = "html";
    /**
     * Set by onRadioButtonClicked. "share" sends the file, and any other value opens it in a
     * viewer.
     */
    String share = "share";
    // ein Tag in Millisekunden
    static final long ONE_DAY_LONG = 86400000L;
    Button btnCreatReport;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet);

        // getSupportActionBar() can return null when the theme has no action bar, so the title and
        // up arrow are set only when it is non-null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_timesheet);
        }

        // The handler must be set before the settings and stamp reads below, and before any click
        // can reach createReport or showDatePicker.
        openHandler = StampOpenDBHandler.getInstance(this);
        prefs = new ZEPreferences(this);

        mCalcTime = new CalculateTimes(MainActivity.getAppContext());

        // Bericht beginnt mit dem ersten Tag des Vormonats
        Calendar reportCal = Calendar.getInstance();
        // The month is moved back before the day is set. A mid-month date becomes the 1st of the
        // month before, and getBeginOfDay then drops the time of day.
        reportCal.add(Calendar.MONTH, -1);
        reportCal.set(Calendar.DATE, 1);
        mReportMonth = mCalcTime.getBeginOfDay(reportCal.getTimeInMillis());

        veryLast = openHandler.getLastStamp();

        // Ende auf den letzten Stempel bzw. auf jetzt begrenzen
        if (toLong > veryLast)
            toLong = veryLast + 1;

        // On a new instance toLong still holds its default 0, so the check above does not change
        // it when veryLast is positive. This check then replaces it with the current time whenever
        // mReportMonth is positive.
        if (toLong < mReportMonth)
            toLong = System.currentTimeMillis();

        // The label shows the full month name and four-digit year in the device language. The same
        // format is used again in the picker's OK handler, so both ways of setting the month give
        // the same label.
        SimpleDateFormat reportDateSdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        // Monat für den Bericht anzeigen
        String reportTxt = reportDateSdf.format(mReportMonth);
        tvReportMonth = (TextView) findViewById(R.id.timesheet_month);
        tvReportMonth.setText(reportTxt);
        tvReportMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens preset to the month currently held in mReportMonth. After a
                // report run that value carries the 4000000 ms shift, which still falls in the
                // same month.
                showDatePicker(mReportMonth);
            }
        });

        etName = (EditText) findViewById(R.id.edittext_name);
        // These setting names are the same keys that onPause writes. Text typed before the last
        // pause reappears here.
        String namePref = openHandler.getSettingFromName("timesheet_name");
        etName.setText(namePref);
        etEmployee = (EditText) findViewById(R.id.edittext_employee);
        String employeePref = openHandler.getSettingFromName("timesheet_employee");
        etEmployee.setText(employeePref);
        etAddress = (EditText) findViewById(R.id.edittext_address);
        String addressPref = openHandler.getSettingFromName("timesheet_address");
        etAddress.setText(addressPref);

        btnCreatReport = (Button) findViewById(R.id.buttonCreateReport);
        btnCreatReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The spinner and its overlay appear before the thread starts. They are hidden
                    // again only by the runnable posted at the end of the thread.
                    final ProgressBar pBar = (ProgressBar) findViewById(R.id.report_progress_bar);
                    final View pBarOver = (View) findViewById(R.id.report_progress_overlay);
                    pBar.setVisibility(View.VISIBLE);
                    pBarOver.setVisibility(View.VISIBLE);
                    // create the report in a new thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag is set before createReport starts and cleared only in
                                // the runnable posted below. It therefore stays true until the UI
                                // thread runs that runnable, whether the report succeeded or
                                // failed with an IOException.
                                openHandler.isDb2Locked = true;
                                // database is locked while the report is created
                                createReport();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An IOException from creating or writing the file comes out of
                                // createReport and is reported to the user here.
                                runOnUiThread(() -> Toast.makeText(TimesheetActivity.this, R.string.toast_berichtnichtmoeglich, Toast.LENGTH_LONG).show());
                            }
                            // Posting through the progress bar runs this on the UI thread, which
                            // views require. It runs after both success and a caught IOException.
                            pBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    // release progress bar
                                    pBar.setVisibility(View.INVISIBLE);
                                    pBarOver.setVisibility(View.INVISIBLE);
                                    // notify database Access class
                                    openHandler.isDb2Locked = false;
                                }
                            });
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    // This catch only covers work done on the UI thread while starting the job.
                    // Exceptions thrown later inside the worker thread do not reach it.
                    Log.e(TAG, "onClick createReport: " + e);
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, so the three fields are saved even if no report is created.
        // Empty text is saved as an empty string.
        openHandler.insertSettings("timesheet_name", etName.getText().toString());
        openHandler.insertSettings("timesheet_employee", etEmployee.getText().toString());
        openHandler.insertSettings("timesheet_address", etAddress.getText().toString());
    }


    /**
     * dd is any timestamp. Its year and month become the picker's starting values.
     */
    public void showDatePicker(long dd) {
        // erzeugt den picker Monate
        final int yearInc;
        final int year;
        final int month;
        final String values[];
        String years[];

        // Formatting with a fixed locale gives plain digits that Integer.parseInt can read.
        SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy", Locale.GERMAN);
        SimpleDateFormat monthSdf = new SimpleDateFormat("MM", Locale.GERMAN);
        year = Integer.parseInt(yearSdf.format(dd));
        // Calendar months start at 0, so the formatted "03" becomes 2. The month picker below adds
        // 1 again.
        month = Integer.parseInt(monthSdf.format(dd)) - 1;
        // now we need to fill the years
        yearSdf = new SimpleDateFormat("yyyy", Locale.GERMAN);
        // year is now the earliest
        String firstYearString = yearSdf.format(openHandler.getFirstStamp());
        // The year list runs from the year of the first stamp to the year of the last. A first
        // year Y and last year Y+2 give three entries.
        int firstYear = Integer.parseInt(firstYearString);
        // now get the latest
        String lastYearString = yearSdf.format(openHandler.getLastStamp());
        int lastYear = Integer.parseInt(lastYearString);
        // create array for values
        int yearsCount = lastYear - firstYear + 1;
        years = new String[yearsCount];
        // If the year of dd is outside the stamp range, no entry matches and this stays 1.
        // setValue below then asks for the second entry.
        int yearsPicker = 1;
        //create array with years in it
        for (int i = 0; i < yearsCount; i++) {
            years[i] = "" + (firstYear + i);
            if (years[i].equals("" + year)) {
                yearsPicker = i;
            }
        }


        // show the custom dialog for month and year picker
        //custom layout
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null root because the dialog, not a parent view, will hold this layout.
        final View promptsView = inflater.inflate(R.layout.picker_month, null);

        // Month
        final NumberPicker monthPicker = (NumberPicker) promptsView.findViewById(R.id.numberPickerMonth);
        DateFormatSymbols dfs = new DateFormatSymbols();
        // Month names come from the default-locale DateFormatSymbols. The picker runs from 1 to
        // the array length, so the value shown is month + 1 and the OK handler subtracts 1.
        values = dfs.getMonths();
        monthPicker.setMinValue(1);                  //from array first value
        //Specify the maximum value/number of NumberPicker
        monthPicker.setMaxValue(values.length);
        monthPicker.setValue(month + 1);

        monthPicker.setDisplayedValues(values);

        // Year
        final NumberPicker yearPicker = (NumberPicker) promptsView.findViewById(R.id.numberPickerYear);
        // A final copy of the year array for the anonymous OK listener, which reads the chosen
        // year back as inhalt[value - 1].
        final String[] inhalt = years;
        yearInc = yearsPicker;
        yearPicker.setMinValue(1);                      //from array first value
        //Specify the maximum value/number of NumberPicker
        yearPicker.setMaxValue(inhalt.length);
        // Picker values are 1-based positions in inhalt, so index i is shown as i + 1.
        yearPicker.setValue(yearInc + 1);

        yearPicker.setDisplayedValues(inhalt);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.dialog_header_monthpicker)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Setting the day to 1 keeps today's day of the month from
                                // spilling over. On the 31st, picking a 30-day month would
                                // otherwise give the 1st of the following month.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.DATE, 1);
                                cal.set(Calendar.MONTH, monthPicker.getValue() - 1);
                                cal.set(Calendar.YEAR, Integer.parseInt(inhalt[yearPicker.getValue() - 1]));

                                // getBeginOfDay removes the current time of day that came from
                                // Calendar.getInstance().
                                mReportMonth = mCalcTime.getBeginOfDay(cal.getTimeInMillis());

                                SimpleDateFormat reportDateSdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                                // Monat für den Bericht anzeigen
                                String reportTxt = reportDateSdf.format(mReportMonth);
                                tvReportMonth.setText(reportTxt);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.button_abbrechen),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });

        alertDialogBuilder.setView(promptsView);

        // Alertdialog Anzeigen
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Runs on the worker thread started in onCreate. A SQLiteException is caught inside, while an
     * IOException from the file work is thrown to the caller.
     */
    private void createReport() throws IOException {
        // Fetched again for this run, because the end of this method calls close() on the handler.
        openHandler = StampOpenDBHandler.getInstance(this);
        Calendar cal = Calendar.getInstance();
        // The timestamp becomes part of the file name. Two runs within the same second use the
        // same name, and the FileOutputStream below then overwrites the earlier file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String heute = sdf.format(cal.getTime());
        // The user's system short date format, combined below with the weekday for the first cell
        // of each day.
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        // "ccc" gives the abbreviated stand-alone weekday name in the default locale.
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("ccc", Locale.getDefault());

        SimpleDateFormat monthSdf = new SimpleDateFormat("MMMM yyyy");

        FileOutputStream fos;
        OutputStreamWriter out;

        File baseDirectory = new File(MainActivity.getAppContext().getExternalCacheDir(), "ZEapp");
        baseDirectory.mkdir();

        // Only a writable directory leads to a report. Otherwise the else branch shows a toast and
        // no file is made.
        if (baseDirectory.canWrite()) {
            File filepath = new File(baseDirectory, "Exports");
            filepath.mkdir();

            // Only "html" is handled. Any other format writes nothing, and the method still
            // reaches close() at its end.
            switch (format) {
                case "html":
                    try {
                        File dbfile = new File(filepath, "/Export_" + heute + ".html");
                        dbfile.createNewFile();
                        fos = new FileOutputStream(dbfile);
                        // No charset is given, so the platform default is used. On Android that
                        // default is UTF-8, which matches the meta charset written below.
                        out = new OutputStreamWriter(fos);
                        // wir fangen an und bauen unsere html Datei auf
                        out.append("<!DOCTYPE html>\n");
                        out.append("<html>\n");
                        out.append("<head>\n");
                        out.append("<meta charset=\"utf-8\">\n");
                        out.append("<title>" + getString(R.string.title_activity_timesheet) + " " + monthSdf.format(mReportMonth) + "</title>\n");
                        out.append("<style>\n");
                        out.append("table {border-collapse: collapse;}\n");
                        out.append("div {background: #009; color: #fff; padding: 10px; margin-bottom: 10px;}\n");
                        out.append("h1 {margin-top: 0px;}\n");
                        out.append("h2 {padding: 0px; margin: 0px;}\n");
                        out.append("th, td {padding: 5px;}\n");
                        out.append("table {width: 100%; margin-bottom: 10px;}\n");
                        out.append("table, td, th {border: 1px solid black;}\n");
                        // The "double" id marks the totals row. The "even" and "odd" ids give the
                        // alternating day shading used in the table rows.
                        out.append("#double {border-top: 2px solid black; border-bottom: thick double;}\n");
                        out.append("th {background-color: #333; color: #FFF;}\n");
                        out.append("#even {background-color: #FFF;}\n");
                        out.append("#odd {background-color: #DDD;}\n");
                        out.append("</style>\n");
                        out.append("</head>\n");
                        out.append("<body>\n");
                        // Anfangsdetails
                        out.append("<div>\n");
                        out.append("<h1>" + getString(R.string.title_activity_timesheet) + " " + monthSdf.format(mReportMonth) + "</h1>\n");
                        out.append("<h3>\n");
                        out.append(etName.getText() + " <br />\n");
                        out.append(etEmployee.getText() + " <br />\n");
                        out.append("</h3>\n");
                        // Line breaks typed in the address field are turned into HTML breaks so
                        // the address keeps its layout.
                        out.append(etAddress.getText().toString().replace("\n", "<br />") + " <br />\n");
                        out.append("</div>\n");
                        out.append("<div>\n");
                        out.append("<h2>" + getString(R.string.report_daily_overview) + "</h2>\n");
                        out.append("</div>\n");
                        out.append("<table>\n");
                        // The table has eight columns: date, in, out, target, duration, pause,
                        // overtime and comment. Every row below fills eight cells, using colspan
                        // where cells are merged.
                        out.append("<tr><th>" + getString(R.string.report_date) + "</th>" +
                                "<th>" + getString(R.string.button_ein) + "</th>" +
                                "<th>" + getString(R.string.button_aus) + "</th>" +
                                "<th>" + getString(R.string.report_target) + "</th>" +
                                "<th>" + getString(R.string.report_duration) + "</th>" +
                                "<th>" + getString(R.string.report_pause) + "</th>" +
                                "<th>" + getString(R.string.report_overtime) + "</th>" +
                                "<th>" + getString(R.string.report_comment) + "</th></tr>\n");

                        // wir durchlaufen alle Tage im Monat, auch die angefangenen
                        mReportMonth = mCalcTime.getBeginOfDay(mReportMonth) + 4000000L;
                        // From here on mReportMonth carries that shift. calculateUntil,
                        // calculateOneMonthOvertime and the getEndOfMonth lookups below all
                        // receive the shifted value; each run starts again from midnight of the
                        // 1st, so the shift is not added up over runs.
                        long dd;
                        // dayCount controls the row shading. The three sums feed the totals row
                        // after the loop.
                        long dayCount = 0;
                        double shouldSum = 0;
                        double totalSum = 0;
                        double diffSum = 0;
                        // The loop steps in fixed 24-hour steps from the shifted start of the 1st
                        // and stops before getEndOfMonth of that same shifted value.
                        for (dd = mReportMonth; dd < mCalcTime.getEndOfMonth(mReportMonth); dd += ONE_DAY_LONG) {
                            boolean anfang = false;
                            String eo = "even";
                            // Shading follows the day and not the row, so every row of one day
                            // gets the same background.
                            if (dayCount % 2 == 0) eo = "even";
                            else eo = "odd";
                            // calculateOneDay can return the values -2.0 and -1.0, which the
                            // branch below handles separately. Any other value is the day's hours.
                            double dayHours = mCalcTime.calculateOneDay(dd);
                            // reportPause is read right after calculateOneDay(dd). This call must
                            // stay after that line so it reads the field once the current day has
                            // been calculated.
                            String pause = getTimeString(mCalcTime.reportPause);
                            String date = dayOfWeek.format(dd) + ", " + df.format(dd);

                            double shouldDay = mCalcTime.getDailyWorkingHours(dd);
                            // The target is added for every day, including days where
                            // calculateOneDay returned -2.0.
                            shouldSum += shouldDay;

                            double flexDay = 0;
                            // A result of -2.0 skips the overtime calculation and both sums.
                            // flexDay stays 0 and is printed as 0 in any row for that day.
                            if (dayHours != -2.0) {
                                if (dayHours == -1.0) {
                                    // -1 wird als 0 Stunden gewertet
                                    dayHours = 0;
                                }
                                // Gets the day's hours after a -1.0 result has been turned into 0.
                                flexDay = mCalcTime.calculateOneDayOverime(dd, dayHours);

                                // nach der Berechnung runden wir auf 2 Stellen
                                if (prefs.rounding.equals("2")) {
                                    // With rounding setting "2", flexDay is cut to two decimals.
                                    // For example 1.23456 becomes 123.456, rounds to 123, and ends
                                    // as 1.23.
                                    flexDay = Math.round(flexDay * 100);
                                    flexDay = flexDay / 100;
                                }
                                // und auch hier summieren wir auf
                                totalSum += dayHours;
                                diffSum += flexDay;
                            }
                            // Zeiten, TimeIDs, Tags aus db lesen
                            Cursor cur = openHandler.getEntriesBetweenFromTableTimes(mCalcTime.getReverseOffsetDate(mCalcTime.getBeginOfDay(dd)),
                                    mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(dd)));
                            int recordCnt = cur.getCount();
                            // With no records, recordCnt is 0 and the stamp loop below does not
                            // run.
                            cur.moveToFirst();
                            // begonnene Zeile, die erst mit dem Ausstempeln geschrieben wird
                            String row = "";

                            // Stamps are read in cursor order. An even stamp index k is a
                            // clock-in that opens a row, and the following odd one is the
                            // clock-out that completes and writes it. A clock-in with no clock-out
                            // stays buffered in row. Marks get their own row and are not counted.
                            int k = 0;
                            for (int idx = 0; idx < recordCnt; idx++) {
                                // Column 1 holds the stamp time and column 2 the type string. A
                                // type in the list below marks the whole day instead of clocking
                                // in or out.
                                long homeTime = cur.getLong(1);
                                String typeMark = cur.getString(2);
                                // wir schauen uns an, ob der Tag markiert ist
                                if (typeMark.equals("vacation") ||
                                        typeMark.equals("gaz") ||
                                        typeMark.equals("training") ||
                                        typeMark.equals("trip") ||
                                        typeMark.equals("sick") ||
                                        typeMark.equals("public")) {
                                    String mark = "";
                                    switch (typeMark) {
                                        case "vacation":
                                            mark = getString(R.string.spezial_urlaub);
                                            break;
                                        case "gaz":
                                            mark = getString(R.string.spezial_ausgleichstag);
                                            break;
                                        case "training":
                                            mark = getString(R.string.spezial_training);
                                            break;
                                        case "trip":
                                            mark = getString(R.string.spezial_trip);
                                            break;
                                        case "sick":
                                            mark = getString(R.string.spezial_krank);
                                            break;
                                        case "public":
                                            mark = getString(R.string.spezial_feiertag);
                                            break;
                                        default:
                                            mark = getString(R.string.spezial_fehler);
                                            break;
                                    }
                                    anfang = true;
                                    //Tag markieren
                                    out.append(row + "<tr id=\"" + eo + "\"><td>" + date + "</td>");
                                    out.append("<td colspan=\"2\">" + mark + "</td>");
                                    out.append("<td>" + getTimeString(shouldDay) + "</td>");
                                    out.append("<td>" + getTimeString(dayHours) + "</td>");
                                    out.append("<td>" + "---" + "</td>");
                                    out.append("<td>" + getTimeString(flexDay) + "</td>");
                                    out.append("<td>" + "&nbsp;" + "</td>");
                                    out.append("</tr>\n");
                                    // Clock-out rows written later on this day show "---" in the
                                    // pause column.
                                    pause = "---";
                                    row = "";
                                    // The cursor moves on but k is not increased, so marks do not
                                    // break the pairing of clock-ins and clock-outs.
                                    cur.moveToNext();
                                } else {
                                    // Even k opens a row. Only the day's first clock-in shows the
                                    // date, and later pairs leave the date cell blank.
                                    if (k % 2 == 0) {
                                        if (k == 0) {
                                            // we start with input, therefore add a new line
                                            row = row + "<tr id=\"" + eo + "\"><td>" + date + "</td>";
                                            anfang = true;
                                        } else {
                                            // we already started an entry on this day
                                            row = row + "<tr id=\"" + eo + "\"><td>&nbsp;</td>";
                                        }
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                        // getHomeTimeInMillis converts the stored time before it
                                        // is shown as HH:mm.
                                        String stringStoppedTime = sdf2.format(mCalcTime.getHomeTimeInMillis(homeTime));
                                        row = row + "<td>" + stringStoppedTime + "</td>";
                                    } else {
                                        // dritte Zelle- die Zeit ausrechnen und ausgeben mit Zeilenumbruch
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                        String stringStoppedTime = sdf2.format(mCalcTime.getHomeTimeInMillis(homeTime));
                                        row = row + "<td>" + stringStoppedTime + "</td>\n";

                                        // wir schauen, ob dies der letzte Stempel an diesem Tag pro Stunden Zählung ist
                                        if (cur.isLast()) {
                                            // es kommt nichts mehr, also ist es der letzte, wir geben die Summe aus
                                            // first we need the factor
                                            double factor = openHandler.getFactor(mCalcTime.getReverseOffsetDate(mCalcTime.getBeginOfDay(dd)),
                                                    mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(dd)));
                                            String fac = "";
                                            // A factor other than 1 is shown as a whole percentage
                                            // in the comment cell. For example 1.25 becomes 125
                                            // and is shown as the factor label followed by "125%".
                                            if (factor != 1.0) {
                                                int nFactor = (int) (factor * 100.0);
                                                fac = getString(R.string.report_factor) + " " + nFactor + "%";
                                            }
                                            String soll = getTimeString(shouldDay);
                                            String ist = getTimeString(dayHours);
                                            String summe = getTimeString(flexDay);
                                            row = row + "</td><td>" + soll + "</td>";
                                            row = row + "<td>" + ist + "</td>";
                                            row = row + "<td>" + pause + "</td>";
                                            row = row + "<td>" + summe + "</td>";
                                            row = row + "<td>" + fac + "&nbsp;" + openHandler.getNote(mCalcTime.getReverseOffsetDate(mCalcTime.getBeginOfDay(dd)),
                                                    mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(dd))) + "</td>";
                                            row = row + "</tr>\n";
                                        } else {
                                            // wir erzeugen leere Spalten für die Berechnungen
                                            row = row + "</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>\n";
                                        }
                                        // A row is written only when its clock-out is reached. row
                                        // is then cleared for the next clock-in.
                                        out.append(row);
                                        row = "";
                                    }
                                    // und weiter zum nächsten Eintrag
                                    k++;
                                    cur.moveToNext();
                                }
                            } // ende Stempel des Tages

                            // wir schauen nach, ob es für den Tag manuelle Einträge gab
                            double manDay = openHandler.getManualBooking(mCalcTime.getReverseOffsetDate(mCalcTime.getBeginOfDay(mCalcTime.getLocalTimeInMillis(dd))),
                                    mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(mCalcTime.getLocalTimeInMillis(dd))));

                            if (manDay != 0) {
                                String manShould = getTimeString(shouldDay);
                                // wir starten eine neue Zeile mit Beginn, sofern das noch nicht passiert ist
                                if (!anfang) {
                                    // If no row for this day has been opened yet, a date row with
                                    // the target goes first so the manual row has a day above it.
                                    out.append("<tr id=\"" + eo + "\"><td colspan=\"3\">" + date + "</td><td>" + manShould + "</td><td colspan=\"4\">&nbsp;</td></tr>\n");
                                    anfang = true;
                                }
                                // A manual booking counts toward the overtime sum but not toward
                                // the worked-hours sum.
                                diffSum += manDay;
                                String manComm = openHandler.getManualComment(mCalcTime.getReverseOffsetDate(mCalcTime.getBeginOfDay(mCalcTime.getLocalTimeInMillis(dd))),
                                        mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(mCalcTime.getLocalTimeInMillis(dd))));
                                // wir erstellen eine neue Zeile für das Ergebnis
                                out.append("<tr  id=\"" + eo + "\"><td colspan=\"6\">" + getString(R.string.dialog_header_manual) + "</td><td>" + getTimeString(manDay) + "</td><td>" + manComm + "</td></tr>\n");
                            }

                            // falls wir noch keinen Beginn geschrieben haben müssen wir eine neue Zeile erstellen
                            if (!anfang) {
                                String manShould = getTimeString(shouldDay);
                                out.append("<tr id=\"" + eo + "\"><td colspan=\"3\">" + date + "</td><td>" + manShould + "</td><td colspan=\"4\">&nbsp;</td></tr>\n");
                            }

                            dayCount++;
                            // The cursor is closed once per day after all of its records have been
                            // read.
                            cur.close();
                        } // ende der tagesabrechnung
                        // build column summaries
                        out.append("<tr><td id=\"double\" colspan=\"3\">" + getString(R.string.report_total) + "</td>");
                        out.append("<td id=\"double\">" + getTimeString(shouldSum) + "</td>");
                        out.append("<td id=\"double\">" + getTimeString(totalSum) + "</td>");
                        out.append("<td id=\"double\">" + "&nbsp;" + "</td>");
                        out.append("<td id=\"double\">" + getTimeString(diffSum) + "</td>");
                        out.append("<td id=\"double\">" + "&nbsp;" + "</td></tr>\n");
                        out.append("</table>\n");
                        // now build an overview table
                        out.append("<div>\n");
                        out.append("<h2>" + getString(R.string.report_overview) + "</h2>\n");
                        out.append("</div>\n");
                        out.append("<table>\n");
                        // The overview table has four columns: overtime label and value, then
                        // vacation label and value.
                        out.append("<tr><th width=\"35%\">" + getString(R.string.report_overtime) + "</th><th width=\"15%\">&nbsp;</th>" +
                                "<th width=\"35%\">" + getString(R.string.spezial_urlaub) + "</th><th width=\"15%\">&nbsp;</th>\n");
                        out.append("<tr>");
                        out.append("<td>" + getString(R.string.report_total_overtime) + "</td>" +
                                "<td>" + mCalcTime.calculateUntil(mReportMonth - ONE_DAY_LONG) + "</td>");
                        // Whether remaining vacation is calculated depends on the user's setting.
                        // Without it, "---" is shown.
                        if (prefs.calcRemainingVacation)
                            out.append("<td>" + getString(R.string.report_remaining_vacation) + "</td>" +
                                    "<td>" + mCalcTime.calculateVacationWithRemaining(mCalcTime.getEndOfMonth(mReportMonth)) + "</td>");
                        else
                            out.append("<td>" + getString(R.string.report_remaining_vacation) + "</td>" + "<td>" + "---" + "</td>");
                        out.append("</tr>");
                        out.append("<tr>");
                        out.append("<td>" + getString(R.string.report_overtime_this_month) + "</td>" +
                                "<td>" + getTimeString(mCalcTime.calculateOneMonthOvertime(mReportMonth) + mCalcTime.calculateOneMonthManuals(mReportMonth)) + "</td>");
                        out.append("<td>" + getString(R.string.report_vacation_taken) + "</td>" +
                                "<td>" + openHandler.getVacationUnilDateInYear(mCalcTime.getEndOfMonth(mReportMonth)) + "</td>");
                        out.append("</tr>");
                        out.append("<tr>");
                        out.append("<td>" + getString(R.string.report_total_overtime_total) + "</td>" +
                                "<td>" + mCalcTime.calculateUntil(mCalcTime.getEndOfMonth(mReportMonth)) + "</td>");
                        out.append("<td>" + getString(R.string.report_vacation_available) + "</td>" +
                                "<td>" + mCalcTime.calculateRemainingVacation(mCalcTime.getEndOfMonth(mReportMonth)) + "</td>");
                        out.append("</tr>");
                        out.append("</table>\n");

                        out.append("</body>\n");
                        out.append("</html>\n");
                        // aufräumen
                        out.close();
                        fos.close();
                        shareFile(dbfile);
                    } catch (SQLiteException e) {
                        Log.e(TAG, "Could not create or Open the database");
                        // Inside this lambda, this refers to the activity, which serves as the
                        // toast's context.
                        runOnUiThread(() -> Toast.makeText(this, R.string.toast_berichtnichtmoeglich, Toast.LENGTH_LONG).show());
                    }
                    break;
            }
        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.getAppContext(), R.string.toast_berichtnichtmoeglich, Toast.LENGTH_LONG).show();
                }
            });
        // Reached after the html branch, an unhandled format, or the toast for an unwritable
        // directory. An IOException thrown above leaves the method before this line.
        openHandler.close();
    }

    // Methode um die exportierte Datei  zu öffnen oder zu versenden
    public void shareFile(File filepath) {
        Intent intent;
        Calendar cal = Calendar.getInstance();
        // A new timestamp for the share text. It can differ from the one in the file name because
        // time has passed while the report was written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String heute = sdf.format(cal.getTime());
        String mime = "text/*";
        switch (format) {
            case "csv":
                mime = "text/csv";
                break;
            case "xls":
                mime = "application/*";
                break;
            case "html":
                mime = "text/html";
                break;
        }

        // share is "share" by default. The Open radio button switches it to view mode.
        if (share.equals("share")) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // If the file does not exist, no intent is started and no message is shown, in either
            // branch.
            if (filepath.exists()) {
                intent.setType(mime);
                String header = "ZEapp " + getString(R.string.drawer_report);
                String text = "ZEapp " + getString(R.string.report_report) + ", Format: " + format + ", " + heute;
                // getUriForFile throws IllegalArgumentException unless the authority matches a
                // FileProvider declared for the app whose paths cover this file.
                Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.zeappwithdrawer.provider", filepath);
                // ACTION_SEND_MULTIPLE expects a list of Uris in EXTRA_STREAM, so the single Uri
                // is wrapped in a one-element ArrayList.
                ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(uri));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.putExtra(Intent.EXTRA_SUBJECT, header);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, getString(R.string.report_intent_send)));
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            if (filepath.exists()) {
                Uri uri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.zeappwithdrawer.provider", filepath);
                intent.setDataAndType(uri, mime);
                // The read grant lets the chosen viewer open the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.report_intent_open)));
            }
        }
    }

    /**
     * Updates share from the Open and Share radio buttons. The new value is used by shareFile at
     * the end of the next report.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radioOpen:
                // The value is set only when a button becomes checked. Any other id leaves share
                // unchanged.
                if (checked)
                    share = "open";
                break;
            case R.id.radioShare:
                if (checked)
                    share = "share";
                break;
        }
    }

    /**
     * With format setting "2", hours are shown as H:MM. Otherwise they are shown as a decimal
     * number with two places.
     */
    public String getTimeString(double time) {
        // erst 2 Stellen erzwingen
        String timeString = "";
        NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
        ((DecimalFormat) f).applyPattern("##0.00");
        if (prefs.format.equals("2")) {
            // The int cast cuts toward zero. For -1.5 that leaves hours -1 and rest -0.5.
            int hours = (int) time;
            double rest = time - hours;
            double minutes = rest * 60;
            // The minutes are made positive, so any sign is carried by hours alone.
            minutes = Math.abs(Math.round(minutes));
            // Rounding can reach 60 minutes. For example 1.9999 gives round(59.994) = 60, so hours
            // become 2 and minutes 0, shown as "2:00". For -0.9999, hours drop to -1 and the
            // result is "-1:00".
            if (minutes == 60) {
                if (time < 0)
                    hours--;
                else
                    hours++;
                minutes = 0;
            }
            // 7.75 gives hours 7 and rest 0.75, so minutes are 45 and the result is "7:45".
            timeString = "" + hours + ":" + String.format("%02d", (long) minutes);
            // wir behandeln nur den Fall, das wir Stunden null haben
            // dh. hours ist null, aber die Minuten sind negativ
            // andere Fälle (zB. Stunden = -5) erzeugen negative Minuten
            if (time < 0 && hours == 0)
                timeString = "-" + timeString;
        } else {
            timeString = f.format(time);
        }
        return timeString;
    }
}
