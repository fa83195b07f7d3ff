/*
 * Builds a report of recorded working times for a chosen date range, writes it as a CSV or HTML
 * file in the app's external cache, and hands the file to another app to share or open. onCreate
 * picks a default range, from the first of the previous month to just past the last stored stamp,
 * and wires the date fields, radio buttons and create button, which only update the fields
 * fromLong, toLong, ansicht, format and share. The create button runs createReport on a worker
 * thread. createReport reads those fields and queries StampOpenDBHandler and CalculateTimes per
 * day, week or month, writes the rows, and then calls shareFile. getTimeString and the two
 * snapping helpers format durations and align periods for both output formats.
 */
package de.valmebex.zeappwithdrawer;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Report settings are plain instance fields set on the UI thread. createReport reads each one on
 * its worker thread at the moment it needs it, not from a copy taken at the start.
 */
public class ReportActivity extends AppCompatActivity {

    private static final String TAG = ReportActivity.class.getSimpleName();
    /**
     * Static and shared. onCreate fetches it, createReport fetches it again and closes it as its
     * last step, and the click handler sets and clears its isDb2Locked flag around the report.
     */
    static StampOpenDBHandler openHandler;
    /**
     * Built with the application context from MainActivity. It supplies day, week and month
     * totals, overtime, day bounds, the time conversions used on stamps, and the reportPause value
     * read after each calculateOneDay call.
     */
    private CalculateTimes mCalcTime;
    private ZEPreferences prefs;

    /**
     * Time of the newest stamp, read once in onCreate. It caps toLong at veryLast + 1, both for
     * the default range and after the user picks an end date.
     */
    long veryLast;
    /**
     * Start of the report range in milliseconds. The default is the start of the first day of the
     * previous month; the picker sets 00:00 of the chosen day. The day loops begin half a day
     * after it.
     */
    long fromLong;
    /**
     * End of the range. Every loop runs while its cursor is before getEndOfDay(toLong), so the
     * whole day containing toLong is included.
     */
    long toLong;
    /**
     * Report granularity: 1 gives one block per day, 7 one row per week, and 31 one row per month.
     * createReport writes header and body rows only for these three values.
     */
    long ansicht = 1;
    /**
     * Output format, "csv" or "html". It selects the branch in createReport and the MIME type in
     * shareFile, and it decides whether getTimeString wraps its result in quotes.
     */
    String format = "csv";
    /**
     * "share" sends the file with ACTION_SEND_MULTIPLE; any other value opens it with ACTION_VIEW.
     */
    String share = "share";

    TextView tvTo;
    TextView tvFrom;
    Button btnCreatReport;

    /**
     * Replaced in onCreate from prefs.csvSeparatorInt before any report can run. Only the CSV
     * branch uses it.
     */
    String mSeparator = ";";

    // definiere wie viele Millisekunden in Tag, Woche und Monat sind
    static final long ONE_DAY_LONG = 86400000L;
    /**
     * 7.5 days (648000000 / 86400000). It is added only to a value already snapped to a week
     * start, so the result lands at midday of the next week, and the next snap drops the extra
     * half day.
     */
    static final long ONE_WEEK_LONG = 648000000L;
    /**
     * 31.5 days. Added to the first of any month, which lasts 28 to 31 days, it always lands in
     * the following month. For example, 1 Jan 00:00 becomes 1 Feb 12:00, and 1 Feb in a non-leap
     * year becomes 4 Mar 12:00, so snapping back gives the next first of month.
     */
    static final long ONE_MONTH_LONG = 2721600000L;


    /**
     * Sets the default range and labels, attaches the click listeners, and picks the CSV
     * separator. The separator is set before this method returns, so before any click can start a
     * report.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_report);
        }

        // Same shared handler instance that createReport fetches again later.
        openHandler = StampOpenDBHandler.getInstance(this);
        prefs = new ZEPreferences(this);
        mCalcTime = new CalculateTimes(MainActivity.getAppContext());

        // hole zeit, die ungefähr 1 Monat zuückliegt
        Calendar calendar = Calendar.getInstance();
        // Example: on 17 March this moves to 17 February, then to 1 February, and getBeginOfDay
        // gives the start of that day as fromLong.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        fromLong = mCalcTime.getBeginOfDay(calendar.getTimeInMillis());

        // hole letzten Eintrag in DB und setze diese Zeit als Ende
        toLong = System.currentTimeMillis();
        veryLast = openHandler.getLastStamp();
        // When the newest stamp is older than now, the range ends 1 ms after it, so that stamp
        // lies before toLong. Example: newest stamp 10 March 17:30 and today 17 March give toLong
        // 10 March 17:30:00.001.
        if (toLong > veryLast) {
            toLong = veryLast + 1;
        }
        // If the newest stamp is before fromLong, for instance because nothing was stamped since
        // before last month, the capped end would come before the start, so the current time is
        // used instead.
        if (toLong < fromLong) {
            toLong = System.currentTimeMillis();
        }

        String fromText = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(fromLong);
        // Shows toLong - 1. With the default toLong of veryLast + 1 this is the newest stamp's own
        // day, and an end that falls exactly on midnight shows the day before.
        String toText = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(toLong - 1);

        tvFrom = (TextView) findViewById(R.id.reportFrom);
        tvFrom.setText(fromText);
        tvFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current start, and the "from" tag makes its listener
                // write fromLong.
                showDatePicker(fromLong, "from");
            }
        });
        tvTo = (TextView) findViewById(R.id.reportTo);
        tvTo.setText(toText);
        tvTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tag other than "from" makes the listener write toLong.
                showDatePicker(toLong, "to");
            }
        });
        btnCreatReport = (Button) findViewById(R.id.buttonCreateReport);
        // Shows the progress bar and overlay, then moves database reads and file writing to a new
        // thread so they do not block the UI thread.
        btnCreatReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final ProgressBar pBar = (ProgressBar) findViewById(R.id.report_progress_bar);
                    final View pBarOver = findViewById(R.id.report_progress_overlay);
                    pBar.setVisibility(View.VISIBLE);
                    pBarOver.setVisibility(View.VISIBLE);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag is set just before createReport and cleared only in the
                                // runnable posted below. It therefore stays set until the UI
                                // thread runs that runnable, even after createReport has returned
                                // or thrown an IOException.
                                openHandler.isDb2Locked = true;
                                createReport();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // View visibility must change on the UI thread, so the cleanup is
                            // posted through the progress bar rather than run on the worker
                            // thread.
                            pBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    pBar.setVisibility(View.INVISIBLE);
                                    pBarOver.setVisibility(View.INVISIBLE);
                                    openHandler.isDb2Locked = false;
                                }
                            });
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    // This catch covers only finding the views and starting the thread. An
                    // exception thrown inside the worker's run method does not reach it.
                    Log.e(TAG, "onClick createReport: " + e);
                }
            }
        });

        // A value of 1 selects ";" and any other value, for example 0 or 2, selects ",".
        if (prefs.csvSeparatorInt == 1){
            mSeparator = ";";
        } else {
            mSeparator = ",";
        }

        Log.d("report", fromLong + " " + toLong);
    }

    /**
     * Splits longDate into year, month and day strings and parses them back to ints to seed the
     * dialog. Month is reduced by 1 because DatePickerDialog counts months from 0. The listener
     * adds 1 back, and the helper methods subtract it again for Calendar.
     */
    public void showDatePicker(long longDate, final String type) {
        String yearString = new SimpleDateFormat("yyyy", Locale.GERMAN).format(longDate);
        String monthString = new SimpleDateFormat("MM", Locale.GERMAN).format(longDate);
        String dayString = new SimpleDateFormat("dd", Locale.GERMAN).format(longDate);
        DatePickerDialog datePicker = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only the exact tag "from" writes the start; every other tag is treated
                        // as the end.
                        if (type.equals("from")) {
                            // wähle 00:00 Uhr
                            fromLong = getTimeMilliFromDate(year, monthOfYear + 1, dayOfMonth, 0, 0);
                            // fromLong is 00:00:00.000 of the picked day, so the label shows that
                            // same day.
                            tvFrom.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(fromLong));
                        } else {
                            // wähle 00:00 Uhr des Folgetags
                            toLong = getTimeMilliFromNextDay(year, monthOfYear + 1, dayOfMonth, 0, 0) - 1;
                            // The label is set before the cap below, so it shows the picked day.
                            // Example: picking 20 March gives 20 March 23:59:59.999; if the newest
                            // stamp is 10 March, toLong becomes 10 March plus 1 ms, but the label
                            // still reads 20.03.
                            tvTo.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(toLong));
                            // andernfalls setze to gleich dem Wert der letzten Abfrage in Datenbank
                            if (toLong > veryLast) {
                                // Keeps the end at most 1 ms past the newest stamp, as onCreate
                                // does.
                                toLong = veryLast + 1;
                            }
                        }
                        Log.d("report", fromLong + " " + toLong);
                    }
                }, Integer.parseInt(yearString), Integer.parseInt(monthString) - 1, Integer.parseInt(dayString));
        datePicker.show();
    }

    /**
     * Takes a 1-based month and returns that local date and time with seconds and milliseconds at
     * zero, in the default time zone.
     */
    public static long getTimeMilliFromDate(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        // Abrunden auf volle Sekunden
        long date = calendar.getTimeInMillis() / 1000;
        // Calendar.getInstance keeps the current milliseconds, and set(...) with 0 seconds does
        // not clear them. The division and multiplication drop them: 12:00:00.347 becomes
        // 12:00:00.000.
        date *= 1000;
        return date;
    }

    /**
     * Like getTimeMilliFromDate, but one calendar day later. Because the day is added through
     * Calendar, month and year roll over: 31 Dec gives 1 Jan of the next year.
     */
    public static long getTimeMilliFromNextDay(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        // Added as a calendar field rather than as 24 hours, so the hour stays at the requested
        // value across a daylight-saving change.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Abrunden auf volle Sekunden
        long date = calendar.getTimeInMillis() / 1000;
        // Drops the milliseconds left over from getInstance, as in getTimeMilliFromDate.
        date *= 1000;
        return date;
    }

    /**
     * Runs on the worker thread. It creates the export folder and writes one file in the chosen
     * format, then passes it to shareFile. A failing file call throws IOException to the caller.
     * An SQLiteException inside a format branch is logged and ends that branch, skipping the
     * share. In every path that returns normally, the handler is closed at the end.
     */
    private void createReport() throws IOException {

        // Fetches the shared handler again before querying; it is closed as the last step below.
        openHandler = StampOpenDBHandler.getInstance(this);

        // hole das heutige Datum
        Calendar calendar = Calendar.getInstance();
        // Timestamp for the file name and HTML title, e.g. 20240317_143005-style digits, formatted
        // in the default locale.
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(calendar.getTime());
        // definiere die Formater für die Anzeige von Tag, Woche und Monat
        SimpleDateFormat datePartDay = new SimpleDateFormat("EEE, dd.MM.yyyy");
        // "w" is the week of the year under the default locale's Calendar rules, followed by the
        // date of the value passed in.
        SimpleDateFormat datePartWeek = new SimpleDateFormat("w, dd.MM.yyyy");
        // Full month name and year in the default locale, for the month view.
        SimpleDateFormat datePartMonth = new SimpleDateFormat("MMMM yyyy");


        // hole Speicherplatz
        File state = new File(MainActivity.getAppContext().getExternalCacheDir(), "ZEapp");
        // The result of mkdir is not checked; the canWrite test below decides whether any export
        // is written.
        state.mkdir();
        if (state.canWrite()) {
            // All exports go into the Exports subfolder; its mkdir result is also unchecked.
            File appFolder = new File(state, "Exports");
            appFolder.mkdir();

            // The "html" and "csv" branches build the same rows and totals and differ only in
            // markup, quoting and separators. Any other format value writes nothing.
            switch (format) {
                case "html":
                    try {
                        // stunden and ueberstunden hold running sums in the day view and
                        // per-period values in the week and month views. The gesamt variables hold
                        // the week and month grand totals.
                        double stunden = 0;
                        double ueberstunden = 0;
                        double durationOfDay = 0;
                        double ueberstundenOfDay = 0;
                        double gesamtStunden = 0;
                        double gesamtUeberstunden = 0;
                        long beginOfDay;

                        // The timestamp in the name changes every second, so a new name is used
                        // each run. Opening the FileOutputStream truncates any existing file
                        // anyway.
                        File myExport = new File(appFolder, "/Export_" + dateString + ".html");
                        myExport.createNewFile();

                        // The writer uses the platform default charset.
                        FileOutputStream fosCSV = new FileOutputStream(myExport);
                        OutputStreamWriter outputWriter = new OutputStreamWriter(fosCSV);
                        outputWriter.append("<!DOCTYPE html>\n");
                        outputWriter.append("<html>\n");
                        outputWriter.append("<head>\n");
                        outputWriter.append("<meta charset=\"utf-8\">\n");
                        outputWriter.append("<title>Export ZEapp " + dateString +"</title>\n");
                        outputWriter.append("<style>\n");
                        outputWriter.append("table {border-collapse: collapse;}");
                        outputWriter.append("th, td {padding: 5px;}");
                        outputWriter.append("table, td, th {border: 1px solid black;}\n");
                        outputWriter.append("#double {border-top: 2px solid black; border-bottom: thick double;}\n");
                        outputWriter.append("th {background-color: #333; color: #FFF;}\n");
                        outputWriter.append("#even {background-color: #FFF;}\n");
                        outputWriter.append("#odd {background-color: #DDD;}\n");
                        outputWriter.append("</style>\n");
                        outputWriter.append("</head>\n");
                        outputWriter.append("<body>\n");
                        // Every row of every view goes into this one table.
                        outputWriter.append("<table>\n");

                        // Write first row for Content
                        if (ansicht == 1) {
                            // The day view uses seven columns: date, check-in, check-out,
                            // duration, pause, overtime and comment.
                            outputWriter.append("<tr><th>" + getString(R.string.report_date) + "</th><th>" + getString(R.string.button_ein) + "</th><th>" + getString(R.string.button_aus) + "</th><th>"
                                    + getString(R.string.report_duration) + "</th><th>" + getString(R.string.report_pause) + "</th><th>"
                                    + getString(R.string.report_overtime) + "</th><th>" + getString(R.string.report_comment) + "</th></tr>\n");
                            // gehe jeden Tag des Berichtzeitraums durch
                            // From noon of the first day, so the 24-hour steps stay inside each
                            // day when a day has 23 or 25 hours (daylight saving).
                            long start = fromLong + ONE_DAY_LONG / 2;
                            // Counts only days that wrote at least one row, so the even/odd
                            // shading alternates between shown days rather than calendar days.
                            int zaehler = 0;
                            // The bound is recomputed from toLong on each pass. Stepping by 24
                            // hours from noon visits each day up to the one containing toLong.
                            while (start < mCalcTime.getEndOfDay(toLong)) {
                                String evenOdd;
                                if (zaehler % 2 == 0) {
                                    evenOdd = "even";
                                } else {
                                    evenOdd = "odd";
                                }
                                // Set once the day has written something dated, which controls the
                                // shading counter and the date-only row for manual bookings.
                                boolean wasSomething = false;

                                // berechne Tagessumme
                                durationOfDay = mCalcTime.calculateOneDay(start);
                                // reportPause is read right after calculateOneDay for the same
                                // day, so it reflects the value that call left; moving this line
                                // would pair a day with another day's pause.
                                String pauseOfDay = getTimeString(mCalcTime.reportPause);
                                // Formatted from the noon value, so it names the right calendar
                                // day even when that day has 23 or 25 hours.
                                String dateString1 = datePartDay.format(start);
                                // A result of -2.0 leaves both totals untouched and sets the day's
                                // overtime to 0. A result of -1.0 counts as 0 hours, but overtime
                                // is still computed for the day.
                                if (durationOfDay != -2.0) {
                                    dateString1 = datePartDay.format(start);
                                    if (durationOfDay == -1.0) {
                                        durationOfDay = 0;
                                    }
                                    // Berechne gesamte Stunden und Überstunden
                                    ueberstundenOfDay = mCalcTime.calculateOneDayOverime(start, durationOfDay);
                                    // With rounding setting "2", the day's overtime is rounded to
                                    // two decimals before it is added, e.g. 1.23456 becomes 1.23.
                                    if (prefs.rounding.equals("2")) {
                                        ueberstundenOfDay = (double) Math.round(ueberstundenOfDay * 100) / 100;
                                    }
                                    // Both totals grow only for days whose result is not -2.0.
                                    ueberstunden = ueberstunden + ueberstundenOfDay;
                                    stunden = stunden + durationOfDay;

                                    // end Überstundenberechnung
                                } else {
                                    ueberstundenOfDay = 0;
                                }

                                // The day's stamp window: begin and end of the day, each passed
                                // through getReverseOffsetDate before the query.
                                beginOfDay = mCalcTime.getBeginOfDay(start);
                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                long endOfDay = mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(start));
                                // Column 1 of each row is read as the stamp time and column 2 as
                                // the entry type.
                                Cursor cursor = openHandler.getEntriesBetweenFromTableTimes(beginOfDay, endOfDay);
                                int howManyEntries = cursor.getCount();
                                // With an empty cursor, howManyEntries is 0 and the loop below
                                // does not run.
                                cursor.moveToFirst();
                                String tempString = "";
                                // Rows pair up by the index k of the day's stamps. An even k
                                // opens a row with a check-in, and an odd k closes it with a
                                // check-out. A special entry gets its own row and is not counted.
                                int k = 0;
                                // j counts every row, while k counts only normal stamps. A special
                                // entry between two stamps therefore does not break their in/out
                                // pairing.
                                for (int j = 0; j < howManyEntries; j++) {
                                    long stampTime = cursor.getLong(1);
                                    String art = cursor.getString(2);
                                    // Prüfe ob normaler Eintrag oder Spezial
                                    if (!art.equals("vacation") && !art.equals("gaz") && !art.equals("training") && !art.equals("trip") && !art.equals("sick") && !art.equals("public")) {

                                        // Even k opens a row. Only the first pair of the day
                                        // prints the date; later pairs get an empty date cell.
                                        if (k % 2 == 0) {
                                            if (k == 0) {
                                                tempString = tempString + "<tr id=\"" + evenOdd + "\">" + "<td>" + dateString1 + "</td>";
                                                wasSomething = true;
                                            } else {
                                                tempString = tempString + "<tr id=\"" + evenOdd + "\">" + "<td>" + "&nbsp;" + "</td>";
                                            }
                                            // print the checkin
                                            // zeige alle Einträge an
                                            String clockTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mCalcTime.getHomeTimeInMillis(stampTime));
                                            // Stamp times pass through getHomeTimeInMillis before
                                            // being formatted as HH:mm.
                                            tempString = tempString + "<td>" + clockTime + "</td>";
                                        } else {
                                            // print the checkout
                                            // zeige alle Einträge an
                                            String clockTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mCalcTime.getHomeTimeInMillis(stampTime));
                                            // Odd k closes the row. If the day ends on a check-in
                                            // instead, that open row stays in tempString and is
                                            // written only if a special entry follows on the same
                                            // day.
                                            tempString = tempString + "<td>" + clockTime + "</td>" + "\n";

                                            // berechne tagesSumme, Pausezeit und Überstunden
                                            if (cursor.isLast()) {

                                                // Only the pair that ends on the cursor's last row
                                                // carries the day's duration, pause, overtime,
                                                // factor and note.
                                                double faktor;
                                                beginOfDay = mCalcTime.getBeginOfDay(start);
                                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                                endOfDay = mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(start));

                                                // A factor of exactly 1 shows nothing. Otherwise it
                                                // is shown as a truncated percentage: 1.25 gives
                                                // 125% and 0.755 gives 75%.
                                                faktor = openHandler.getFactor(beginOfDay,endOfDay);
                                                String stringFaktor = "";
                                                if (faktor != 1) {
                                                    stringFaktor = getString(R.string.report_factor) + " " + (int) (faktor * 100) + "%";
                                                }

                                                // The factor and the day's note share the comment
                                                // column, joined by a non-breaking space.
                                                tempString = tempString + "</td>" + "<td>" + getTimeString(durationOfDay) + "</td>"
                                                        + "<td>" + pauseOfDay + "</td>" + "<td>" + getTimeString(ueberstundenOfDay) + "</td>" + "<td>" + stringFaktor + "&nbsp;" +  openHandler.getNote(beginOfDay,endOfDay) + "</td>" + "</tr>\n";
                                                outputWriter.append(tempString);
                                                tempString = "";
                                            } else {
                                                // Earlier pairs of the day get empty cells in the
                                                // four summary columns.
                                                tempString = tempString + "</td>" + "<td>" + "&nbsp;" + "</td>"
                                                        + "<td>" + "&nbsp;" + "</td>" + "<td>" + "&nbsp;" + "</td>" + "<td>" + "&nbsp;" + "</td>" + "</tr>\n";
                                                outputWriter.append(tempString);
                                                tempString = "";
                                            }

                                        }
                                        // Both branches advance the cursor exactly once per row,
                                        // keeping j and the cursor position in step.
                                        k++;
                                        cursor.moveToNext();
                                    } else {
                                        // A special entry counts as dated output for the shading
                                        // counter and the manual-booking row.
                                        wasSomething = true;
                                        // zeige den speziellen Eintrag an

                                        String evenOdd2;
                                        // Same shading value as evenOdd for this day.
                                        if (zaehler % 2 == 0) {
                                            evenOdd2 = "even";
                                        } else {
                                            evenOdd2 = "odd";
                                        }

                                        int tempInt;
                                        // Maps the six special types to an index, and the index to
                                        // a localized label.
                                        switch (art) {
                                            case "vacation":
                                                tempInt = 0;
                                                break;
                                            case "gaz":
                                                tempInt = 1;
                                                break;
                                            case "training":
                                                tempInt = 2;
                                                break;
                                            case "trip":
                                                tempInt = 3;
                                                break;
                                            case "sick":
                                                tempInt = 4;
                                                break;
                                            case "public":
                                                tempInt = 5;
                                                break;
                                            default:
                                                tempInt = -1;
                                                break;
                                        }

                                        String art_string = "";
                                        switch (tempInt) {
                                            case 0:
                                                art_string = getString(R.string.spezial_urlaub);
                                                break;
                                            case 1:
                                                art_string = getString(R.string.spezial_ausgleichstag);
                                                break;
                                            case 2:
                                                art_string = getString(R.string.spezial_training);
                                                break;
                                            case 3:
                                                art_string = getString(R.string.spezial_trip);
                                                break;
                                            case 4:
                                                art_string = getString(R.string.spezial_krank);
                                                break;
                                            case 5:
                                                art_string = getString(R.string.spezial_feiertag);
                                                break;
                                            default:
                                                art_string = getString(R.string.spezial_fehler);
                                                break;
                                        }

                                        // Any half-built check-in row in tempString is written
                                        // first. The label spans the in and out columns, and the
                                        // pause cell shows "---".
                                        outputWriter.append(tempString + "<tr id=\"" + evenOdd2 + "\">" + "<td>" + dateString1 + "</td>" + "<td colspan=\"2\">" + art_string + "</td>" + "<td>" + getTimeString(durationOfDay) + "</td>" + "<td>" + "---" + "</td>" + "<td>" + getTimeString(ueberstundenOfDay) + "</td>" + "<td>&nbsp;</td></tr>" + "\n");
                                        // A closing row written later on the same day shows "---"
                                        // as its pause.
                                        pauseOfDay = "---";
                                        tempString = "";
                                        cursor.moveToNext();
                                    }
                                }

                                // Zeige die manuellen Einträge für Überstunden an
                                // berechne zuerst ob es Manuelle Einträge gibt
                                beginOfDay = mCalcTime.getLocalTimeInMillis(start);
                                // The manual-booking window starts from
                                // getLocalTimeInMillis(start), unlike the stamp window above, then
                                // takes the day bounds and applies getReverseOffsetDate.
                                beginOfDay = mCalcTime.getBeginOfDay(beginOfDay);
                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                long endOfDay2 = mCalcTime.getLocalTimeInMillis(start);
                                endOfDay2 = mCalcTime.getEndOfDay(endOfDay2);
                                endOfDay2 = mCalcTime.getReverseOffsetDate(endOfDay2);
                                // durationOfDay is reused here for the day's manual booking sum;
                                // the day's own duration has already been written.
                                durationOfDay = openHandler.getManualBooking(beginOfDay, endOfDay2);

                                if (durationOfDay != 0) {
                                    // If the day printed nothing else, a date-only row spanning
                                    // all seven columns comes first.
                                    if (!wasSomething) {
                                        outputWriter.append("<tr id=\"" + evenOdd + "\">" + "<td colspan=\"7\">" + dateString1 + "</td>" + "</tr>" + "\n");
                                        wasSomething = true;
                                    }

                                    // Manual bookings add to the overtime total only, not to the
                                    // hours total.
                                    ueberstunden = ueberstunden + durationOfDay;
                                    beginOfDay = mCalcTime.getLocalTimeInMillis(start);
                                    beginOfDay = mCalcTime.getBeginOfDay(beginOfDay);
                                    beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                    endOfDay2 = mCalcTime.getLocalTimeInMillis(start);
                                    endOfDay2 = mCalcTime.getEndOfDay(endOfDay2);
                                    endOfDay2 = mCalcTime.getReverseOffsetDate(endOfDay2);
                                    // The same window is rebuilt to fetch the comment stored for
                                    // the manual booking.
                                    String comment = openHandler.getManualComment(beginOfDay, endOfDay2);
                                    outputWriter.append("<tr  id=\"" + evenOdd + "\">" + "<td colspan=\"5\">" + getString(R.string.dialog_header_manual) + "</td>" + "<td>" + getTimeString(durationOfDay) + "</td>" + "<td>" + comment + "</td></tr>" + "\n");

                                }

                                // ----------------------------------------------------
                                if (wasSomething) {
                                    // Days with no output leave the shading counter unchanged.
                                    zaehler++;
                                }
                                // Tage-Addition für die nächste Wiederholung
                                start = start + ONE_DAY_LONG;
                                // Each day's cursor is closed before the next day opens a new one.
                                cursor.close();
                            }
                            // The totals row, with double borders, holds the summed hours and
                            // overtime, manual bookings included in overtime.
                            outputWriter.append("<tr><td id=\"double\">" + getString(R.string.report_total) + "</td><td id=\"double\">" + "&nbsp;" + "</td><td id=\"double\">" + "&nbsp;" + "</td><td id=\"double\">"
                                    + getTimeString(stunden) + "</td><td id=\"double\">&nbsp;</td><td id=\"double\">" + getTimeString(ueberstunden) + "</td><td id=\"double\">&nbsp;</td></tr>" + "\n");

                        } else if (ansicht == 7) {
                            // The week view has three columns: week, duration and overtime.
                            outputWriter.append("<tr><th>" + getString(R.string.report_week) + "</th><th>" + getString(R.string.report_duration) + "</th><th>" + getString(R.string.report_overtime) + "</th></tr>" + "\n");

                            long start = fromLong;
                            // The first row is the week containing fromLong, even if that week
                            // began before the range.
                            start = setDateToFirstOfWeek(start);

                            // The bound is checked against the week value at each step, so a week
                            // that starts before the end of toLong's day is still included.
                            while (start < mCalcTime.getEndOfDay(toLong)) {

                                // Hours and overtime come from CalculateTimes for the week
                                // containing start, and are shown with getTimeString.
                                stunden = mCalcTime.calculateOneWeek(start);
                                ueberstunden = mCalcTime.calculateOneWeekOvertimeAbsolut(start);
                                String stundenString = getTimeString(stunden);
                                final String ueberstundenString = getTimeString(ueberstunden);
                                // All week rows use the even shading.
                                outputWriter.append("<tr id=\"even\">" + "<td>" + "CW " + datePartWeek.format(start) + "</td>" + "<td>" + stundenString + "</td>" + "<td>" + ueberstundenString + "</td></tr>" + "\n");

                                gesamtStunden = gesamtStunden + stunden;
                                gesamtUeberstunden = gesamtUeberstunden + ueberstunden;
                                // berechnen der Manuellen Buchungen der Woche
                                double zaehlerWoche = mCalcTime.calculateOneWeekManuals(start);
                                // The week's manual bookings add to the overtime grand total and
                                // get their own row; a zero sum writes no row.
                                if (zaehlerWoche != 0) {
                                    gesamtUeberstunden = gesamtUeberstunden + zaehlerWoche;
                                    outputWriter.append("<tr id=\"even\">" + "<td colspan=\"2\">" + getString(R.string.dialog_header_manual) + "</td>" + "<td>" + getTimeString(zaehlerWoche) + "</td></tr>" + "\n");
                                }

                                // Folge Woche

                                start = setDateToFirstOfWeek(start) + ONE_WEEK_LONG ;
                            }
                            // The next week start is computed just above: snap to the week start,
                            // then add 7.5 days.
                            outputWriter.append("<tr><td id=\"double\">" + getString(R.string.report_total) + "</td><td id=\"double\">" + getTimeString(gesamtStunden) + "</td>" + "<td id=\"double\">" + getTimeString(gesamtUeberstunden) + "</td></tr>" + "\n");

                        } else if (ansicht == 31) {
                            // The month view has three columns: month, duration and overtime.
                            outputWriter.append("<tr><th>" + getString(R.string.report_month) + "</th><th>" + getString(R.string.report_duration) + "</th><th>" + getString(R.string.report_overtime) + "</th></tr>" + "\n");

                            long start = fromLong;
                            // The first row is the whole month containing fromLong.
                            start = setDateToFirstOfMonth(start);
                            // Alternates shading for every month row, since each month writes a
                            // row.
                            int zaehler = 0;

                            while (start < mCalcTime.getEndOfDay(toLong)) {
                                String evenOdd;
                                if (zaehler % 2 == 0) {
                                    evenOdd = "even";
                                } else {
                                    evenOdd = "odd";
                                }
                                zaehler++;

                                // Hours and overtime come from CalculateTimes for the month
                                // containing start.
                                stunden = mCalcTime.calculateOneMonth(start);
                                ueberstunden = mCalcTime.calculateOneMonthOvertime(start);
                                String stundenString = getTimeString(stunden);
                                final String ueberstundenString = getTimeString(ueberstunden);
                                outputWriter.append("<tr id=\"" + evenOdd + "\">" + "<td>" + datePartMonth.format(start) + "</td>" + "<td>" + stundenString + "</td><td>" + ueberstundenString + "</td></tr>" + "\n");

                                gesamtStunden = gesamtStunden + stunden;
                                gesamtUeberstunden = gesamtUeberstunden + ueberstunden;

                                // berechnen der Manuellen Buchungen des Monats
                                double zaehlerMonat = mCalcTime.calculateOneMonthManuals(start);
                                // As in the week view, manual bookings add to the overtime grand
                                // total and get their own row with the same shading.
                                if (zaehlerMonat != 0) {
                                    gesamtUeberstunden = gesamtUeberstunden + zaehlerMonat;
                                    outputWriter.append("<tr id=\"" + evenOdd + "\">" + "<td colspan=\"2\">" + getString(R.string.dialog_header_manual) + "</td>" + "<td>" + getTimeString(zaehlerMonat) + "</td></tr>" + "\n");
                                }

                                // Folge Monat
                                start = setDateToFirstOfMonth(setDateToFirstOfMonth(start) + ONE_MONTH_LONG);

                            }
                            // Totals row for the month view; the next month was reached above by
                            // snapping back, adding 31.5 days and snapping again.
                            outputWriter.append("<tr><td id=\"double\">" + getString(R.string.report_total) + "</td><td id=\"double\">" + getTimeString(gesamtStunden) + "</td><td id=\"double\">" + getTimeString(gesamtUeberstunden) + "</td></tr>" + "\n");
                        }

                        // Closes the table and document after whichever view ran.
                        outputWriter.append("</table>\n");
                        outputWriter.append("</body>\n");
                        outputWriter.append("</html>\n");

                        // Closing the writer flushes its buffer into the stream; the stream is
                        // closed after it.
                        outputWriter.close();
                        fosCSV.close();

                        // Called on the worker thread once the file is complete.
                        shareFile(myExport);

                    } catch (SQLiteException sqle) {
                        // Only this branch's database failure is caught. The partly written file
                        // is not shared, and the handler is still closed below.
                        Log.e(TAG, "Could not create or Open the database");
                    }
                    break;
                // Same structure as the HTML branch. Cells are quoted text joined by mSeparator,
                // one line per row.
                case "csv":
                    try {
                        double stunden = 0;
                        double ueberstunden = 0;
                        double durationOfDay = 0;
                        double ueberstundenOfDay = 0;
                        double gesamtStunden = 0;
                        double gesamtUeberstunden = 0;

                        // Same naming scheme as the HTML export, with a .csv extension.
                        File myExport = new File(appFolder, "/Export_" + dateString + ".csv");
                        myExport.createNewFile();

                        FileOutputStream fosCSV = new FileOutputStream(myExport);
                        OutputStreamWriter outputWriter = new OutputStreamWriter(fosCSV);

                        // Write first row for Content
                        if (ansicht == 1) {
                            // Seven quoted header cells in the same order as the HTML day view.
                            outputWriter.append("\"" + getString(R.string.report_date) + "\"" + mSeparator + "\"" + getString(R.string.button_ein) + "\"" + mSeparator + "\""
                                    + getString(R.string.button_aus) + "\"" + mSeparator + "\"" + getString(R.string.report_duration) + "\"" + mSeparator + "\""
                                    + getString(R.string.report_pause) + "\"" + mSeparator + "\"" + getString(R.string.report_overtime) + "\"" + mSeparator + "\""
                                    + getString(R.string.report_comment) + "\"\n");

                            // gehe jeden Tag des Berichtzeitraums durch
                            // From noon, as in the HTML day loop.
                            long start = fromLong + ONE_DAY_LONG / 2;
                            // Same noon-based day loop and end bound as the HTML day view.
                            while (start < mCalcTime.getEndOfDay(toLong)) {

                                // berechne Tagessumme
                                durationOfDay = mCalcTime.calculateOneDay(start);
                                long beginOfDay;
                                // getTimeString already quotes its result in CSV mode, so the
                                // pause cell arrives quoted.
                                String pauseOfDay = getTimeString(mCalcTime.reportPause);
                                String dateString1 = datePartDay.format(start);
                                if (durationOfDay != -2.0) {
                                    // The date is quoted only on days whose result is not -2.0; on
                                    // -2.0 days it keeps its unquoted form from the line above.
                                    dateString1 = "\"" + datePartDay.format(start) + "\"";
                                    if (durationOfDay == -1.0) {
                                        durationOfDay = 0;
                                    }
                                    // Berechne gesamte Stunden und Überstunden
                                    ueberstundenOfDay = mCalcTime.calculateOneDayOverime(start, durationOfDay);
                                    if (prefs.rounding.equals("2")) {
                                        ueberstundenOfDay = (double) Math.round(ueberstundenOfDay * 100) / 100;
                                    }
                                    ueberstunden = ueberstunden + ueberstundenOfDay;
                                    stunden = stunden + durationOfDay;

                                    // end Überstundenberechnung
                                } else {
                                    ueberstundenOfDay = 0;
                                }

                                // Same stamp window as the HTML branch: day bounds passed through
                                // getReverseOffsetDate.
                                beginOfDay = mCalcTime.getBeginOfDay(start);
                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                long endOfDay = mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(start));
                                Cursor cursor = openHandler.getEntriesBetweenFromTableTimes(beginOfDay, endOfDay);
                                int howManyEntries = cursor.getCount();
                                cursor.moveToFirst();
                                String tempString = "";
                                // Same pairing as the HTML export. An even k is a check-in and an
                                // odd k a check-out; special entries are not counted.
                                int k = 0;
                                // The same j/k pairing as the HTML branch, with special entries
                                // skipped by k.
                                for (int j = 0; j < howManyEntries; j++) {
                                    long stampTime = cursor.getLong(1);
                                    String art = cursor.getString(2);
                                    // Prüfe ob normaler Eintrag oder Spezial
                                    if (!art.equals("vacation") && !art.equals("gaz") && !art.equals("training") && !art.equals("trip") && !art.equals("sick") && !art.equals("public")) {

                                        if (k % 2 == 0) {
                                            if (k == 0) {
                                                // The first pair of the day starts with the date
                                                // cell.
                                                tempString = tempString + dateString1 + mSeparator;
                                            } else {
                                                // Later pairs start with an empty first cell so the
                                                // times stay in columns two and three.
                                                tempString = tempString + "" + mSeparator;
                                            }
                                            // print the checkin
                                            // zeige alle Einträge an
                                            String clockTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mCalcTime.getHomeTimeInMillis(stampTime));
                                            // The check-in cell ends with a separator, so the
                                            // check-out lands in column three.
                                            tempString = tempString + "\"" + clockTime + "\"" + mSeparator;
                                        } else {
                                            // print the checkout
                                            // zeige alle Einträge an
                                            String clockTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(mCalcTime.getHomeTimeInMillis(stampTime));
                                            // The check-out cell also ends with a separator, ready
                                            // for the duration column.
                                            tempString = tempString + "\"" + clockTime + "\"" + mSeparator;

                                            // berechne tagesSumme, Pausezeit und Überstunden
                                            if (cursor.isLast()) {
                                                // As in HTML, only the pair ending on the cursor's
                                                // last row gets the summary cells.
                                                double faktor;
                                                beginOfDay = mCalcTime.getBeginOfDay(start);
                                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                                endOfDay = mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(start));
                                                faktor = openHandler.getFactor(beginOfDay,endOfDay);
                                                String stringFaktor = "";
                                                if (faktor != 1) {
                                                    // The factor is quoted as one cell, e.g. 1.25 is
                                                    // written as the label and 125% inside quotes.
                                                    stringFaktor = "\"" + getString(R.string.report_factor) + " " + (int) (faktor * 100) + "%\"";
                                                }

                                                // Duration, pause and overtime are already quoted by
                                                // getTimeString; a space follows the factor before
                                                // the note.
                                                tempString = tempString + getTimeString(durationOfDay) + mSeparator + pauseOfDay + mSeparator + getTimeString(ueberstundenOfDay) + mSeparator + stringFaktor + " ";
                                                beginOfDay = mCalcTime.getBeginOfDay(start);
                                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                                endOfDay = mCalcTime.getReverseOffsetDate(mCalcTime.getEndOfDay(start));
                                                // The note uses the same day window, rebuilt from
                                                // start.
                                                String note = openHandler.getNote(beginOfDay,endOfDay);
                                                // An empty note just ends the line, so no empty
                                                // quoted cell is written.
                                                if (!note.equals("")) {
                                                    tempString = tempString + "\"" + note + "\"\n";
                                                } else {
                                                    tempString = tempString + "\n";
                                                }
                                            } else {
                                                // Non-final pairs add three separators so the line
                                                // keeps the column count.
                                                tempString = tempString + mSeparator + mSeparator + mSeparator + "\n";
                                            }
                                            // Each completed pair is written as one line;
                                            // tempString is then reset for the next pair.
                                            outputWriter.append(tempString);
                                            tempString = "";
                                        }
                                        k++;
                                        cursor.moveToNext();
                                    } else {
                                        // zeige den speziellen Eintrag an
                                        pauseOfDay = "\"---\"";

                                        // Same mapping of the six special types to an index and
                                        // then to a quoted label.
                                        int tempInt;
                                        switch (art) {
                                            case "vacation":
                                                tempInt = 0;
                                                break;
                                            case "gaz":
                                                tempInt = 1;
                                                break;
                                            case "training":
                                                tempInt = 2;
                                                break;
                                            case "trip":
                                                tempInt = 3;
                                                break;
                                            case "sick":
                                                tempInt = 4;
                                                break;
                                            case "public":
                                                tempInt = 5;
                                                break;
                                            default:
                                                tempInt = -1;
                                                break;
                                        }

                                        String art_string = "";
                                        switch (tempInt) {
                                            case 0:
                                                art_string = "\"" + getString(R.string.spezial_urlaub) + "\"";
                                                break;
                                            case 1:
                                                art_string = "\"" + getString(R.string.spezial_ausgleichstag) + "\"";
                                                break;
                                            case 2:
                                                art_string = "\"" + getString(R.string.spezial_training) + "\"";
                                                break;
                                            case 3:
                                                art_string = "\"" + getString(R.string.spezial_trip) + "\"";
                                                break;
                                            case 4:
                                                art_string = "\"" + getString(R.string.spezial_krank) + "\"";
                                                break;
                                            case 5:
                                                art_string = "\"" + getString(R.string.spezial_feiertag) + "\"";
                                                break;
                                            default:
                                                art_string = "\"" + getString(R.string.spezial_fehler) + "\"";
                                                break;
                                        }

                                        // Any pending check-in text is written first, on the same
                                        // line. The label goes in column two, and the overtime
                                        // cell ends the line without a comment column.
                                        outputWriter.append(tempString + dateString1 + mSeparator + art_string + mSeparator + mSeparator + getTimeString(durationOfDay) + mSeparator + "\"---\"" + mSeparator + getTimeString(ueberstundenOfDay) + "\n");
                                        // Clears the pending text so it is not written twice.
                                        tempString = "";
                                        cursor.moveToNext();

                                    }
                                }

                                // Zeige die manuellen Einträge für Überstunden an
                                // berechne zuerst ob es Manuelle Einträge gibt
                                beginOfDay = mCalcTime.getLocalTimeInMillis(start);
                                // Manual-booking window built from getLocalTimeInMillis(start), as
                                // in the HTML branch.
                                beginOfDay = mCalcTime.getBeginOfDay(beginOfDay);
                                beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                long endOfDay2 = mCalcTime.getLocalTimeInMillis(start);
                                endOfDay2 = mCalcTime.getEndOfDay(endOfDay2);
                                endOfDay2 = mCalcTime.getReverseOffsetDate(endOfDay2);
                                // Manual booking sum for the day; zero writes nothing.
                                durationOfDay = openHandler.getManualBooking(beginOfDay, endOfDay2);

                                if (durationOfDay != 0) {
                                    // Added to the overtime total only.
                                    ueberstunden = ueberstunden + durationOfDay;
                                    beginOfDay = mCalcTime.getLocalTimeInMillis(start);
                                    beginOfDay = mCalcTime.getBeginOfDay(beginOfDay);
                                    beginOfDay = mCalcTime.getReverseOffsetDate(beginOfDay);
                                    endOfDay2 = mCalcTime.getLocalTimeInMillis(start);
                                    endOfDay2 = mCalcTime.getEndOfDay(endOfDay2);
                                    endOfDay2 = mCalcTime.getReverseOffsetDate(endOfDay2);
                                    String comment = openHandler.getManualComment(beginOfDay,endOfDay2);
                                    // The row label is unquoted, the amount sits in column six and
                                    // the quoted comment in column seven.
                                    outputWriter.append(getString(R.string.dialog_header_manual)+ mSeparator+ mSeparator+ mSeparator+ mSeparator+ mSeparator + getTimeString(durationOfDay) + mSeparator + "\"" + comment + "\"" + "\n");
                                }
                                // ----------------------------------------------------

                                // Tage-Addition für die nächste Wiederholung
                                start = start + ONE_DAY_LONG;
                                // Closes each day's cursor before the next pass.
                                cursor.close();
                            }
                            // Totals row: hours in column four and overtime in column six, with
                            // trailing separators.
                            outputWriter.append("\"" + getString(R.string.report_total) + "\"" + mSeparator + mSeparator + mSeparator + getTimeString(stunden) + mSeparator + mSeparator + getTimeString(ueberstunden) + mSeparator + mSeparator + "\n");

                        } else if (ansicht == 7) {
                            // Week view header: week, duration, overtime.
                            outputWriter.append("\"" + getString(R.string.report_week) + "\"" + mSeparator + "\"" + getString(R.string.report_duration) + "\"" + mSeparator + "\"" + getString(R.string.report_overtime) + "\"" + "\n");

                            long start = fromLong;
                            // Starts at the week containing fromLong.
                            start = setDateToFirstOfWeek(start);

                            // Same bound as the HTML week loop.
                            while (start < mCalcTime.getEndOfDay(toLong)) {

                                // Per-week hours and overtime from CalculateTimes.
                                stunden = mCalcTime.calculateOneWeek(start);
                                ueberstunden = mCalcTime.calculateOneWeekOvertimeAbsolut(start);
                                String stundenString = getTimeString(stunden);
                                final String ueberstundenString = getTimeString(ueberstunden);
                                // The week label is quoted because it contains a comma and a date.
                                outputWriter.append("\"" + "CW " + datePartWeek.format(start) + "\"" + mSeparator + stundenString + mSeparator + ueberstundenString + "\n");

                                // Grand totals summed across weeks.
                                gesamtStunden = gesamtStunden + stunden;
                                gesamtUeberstunden = gesamtUeberstunden + ueberstunden;

                                // berechnen der Manuellen Buchungen der Woche
                                double zaehlerWoche = mCalcTime.calculateOneWeekManuals(start);
                                // Manual bookings of the week add to the overtime total and get
                                // their own line.
                                if (zaehlerWoche != 0) {
                                    gesamtUeberstunden = gesamtUeberstunden + zaehlerWoche;
                                    outputWriter.append("\""+getString(R.string.dialog_header_manual)+"\"" + mSeparator+ mSeparator+ getTimeString(zaehlerWoche) + "\n");
                                }

                                // Snap to the week start, then add 7.5 days, so the next value
                                // lands inside the next week.
                                start = setDateToFirstOfWeek(start) + ONE_WEEK_LONG ;
                            }
                            // Totals line for the week view.
                            outputWriter.append("\"" + getString(R.string.report_total) + "\"" + mSeparator + getTimeString(gesamtStunden) + mSeparator + getTimeString(gesamtUeberstunden) + "\n");

                        } else if (ansicht == 31) {
                            // Month view header: month, duration, overtime.
                            outputWriter.append("\"" + getString(R.string.report_month) + "\"" + mSeparator + "\"" + getString(R.string.report_duration) + "\"" + mSeparator + "\"" + getString(R.string.report_overtime) + "\"" + "\n");

                            // Starts at the first of the month containing fromLong.
                            long start = fromLong;
                            start = setDateToFirstOfMonth(start);

                            while (start < mCalcTime.getEndOfDay(toLong)) {

                                // Per-month hours and overtime from CalculateTimes.
                                stunden = mCalcTime.calculateOneMonth(start);
                                ueberstunden = mCalcTime.calculateOneMonthOvertime(start);
                                String stundenString = getTimeString(stunden);
                                final String ueberstundenString = getTimeString(ueberstunden);
                                // Month name, hours and overtime on one line.
                                outputWriter.append("\"" + datePartMonth.format(start) + "\"" + mSeparator + stundenString + mSeparator + ueberstundenString + "\n");

                                gesamtStunden = gesamtStunden + stunden;
                                gesamtUeberstunden = gesamtUeberstunden + ueberstunden;

                                // berechnen der Manuellen Buchungen des Monats
                                double zaehlerMonat = mCalcTime.calculateOneMonthManuals(start);
                                // Manual bookings of the month add to the overtime total and get
                                // their own line.
                                if (zaehlerMonat != 0) {
                                    gesamtUeberstunden = gesamtUeberstunden + zaehlerMonat;
                                    outputWriter.append("\"" + getString(R.string.dialog_header_manual) + "\"" + mSeparator+ mSeparator + getTimeString(zaehlerMonat) + "\n");
                                }
                                // Same stepping as the HTML month loop: snap back to the first,
                                // add 31.5 days and snap to the first of that month.
                                start = setDateToFirstOfMonth(setDateToFirstOfMonth(start) + ONE_MONTH_LONG);
                            }
                            // Totals line for the month view.
                            outputWriter.append("\"" + getString(R.string.report_total) + "\"" + mSeparator + getTimeString(gesamtStunden) + mSeparator + getTimeString(gesamtUeberstunden) + "\n");
                        }

                        // Flushes and closes the writer, then closes the stream.
                        outputWriter.close();
                        fosCSV.close();

                        // Shared from the worker thread, as in the HTML branch.
                        shareFile(myExport);

                    } catch (SQLiteException sqle) {
                        // Database failure in the CSV branch is logged at debug level, and nothing
                        // is shared.
                        Log.d(TAG, "Could not create or Open the database");
                    }
                    break;
                // An unknown format writes no file, but the handler is still closed below.
                default:
                    break;
            }
        } else {
            // The toast is posted to the UI thread, because this method runs on the worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.getAppContext(),R.string.toast_berichtnichtmoeglich,Toast.LENGTH_LONG).show();
                }
            });
        }

        // Closes the shared handler after every branch that returns normally.
        openHandler.close();
    }

    /**
     * Turns the export into a content URI and starts a chooser, either to send it or to view it.
     * Nothing happens if the file does not exist.
     */
    public void shareFile(File myFile) {

        Calendar calendar = Calendar.getInstance();
        // Second timestamp, used only in the message text; it can differ from the one in the file
        // name.
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(calendar.getTime());

        String typeMIME;
        switch (format) {
            case "csv":
                typeMIME = "text/csv";
                break;
            case "xls":
                typeMIME = "application/*";
                break;
            case "html":
                typeMIME = "text/html";
                break;
            default:
                typeMIME = "text/*";
                break;
        }

        final Intent intent;
        // Only the exact value "share" sends; anything else opens the file.
        if (share.equals("share")) {
            // share file
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // No chooser is shown if the file is missing.
            if (myFile.exists()) {
                intent.setType(typeMIME);
                String subject = "ZEapp " + getString(R.string.drawer_report);
                String text = "ZEapp " + getString(R.string.report_report) + ", Format: " + format + ", " + dateString;
                // FileProvider gives a content URI for the file under the given provider
                // authority, which must match the app's provider configuration.
                Uri myUri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.zeappwithdrawer.provider", myFile);
                // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList, so the single URI is
                // wrapped in one.
                ArrayList<Uri> myURIs = new ArrayList<>(Arrays.asList(myUri));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myURIs);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick the target app; subject and text go along as
                // extras.
                startActivity(Intent.createChooser(intent, getString(R.string.report_intent_send)));
            }
        } else {
            // open file with other app
            intent = new Intent(Intent.ACTION_VIEW);
            if (myFile.exists()) {
                Uri myUri = FileProvider.getUriForFile(MainActivity.getAppContext(), "de.example.zeappwithdrawer.provider", myFile);
                // ACTION_VIEW carries the URI as data with the matching MIME type.
                intent.setDataAndType(myUri, typeMIME);
                // Gives the viewing app read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.report_intent_open)));
            }
        }
    }

    /**
     * Handles every report radio button. Each case writes its setting only when the button is now
     * checked, so an event from a button being unchecked changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch (view.getId()) {
            // Day view.
            case R.id.radioAnsichtTag:
                if (checked)
                    ansicht = 1;
                break;
            // Week view.
            case R.id.radioAnsichtWoche:
                if (checked)
                    ansicht = 7;
                break;
            // Month view.
            case R.id.radioAnsichtMonat:
                if (checked)
                    ansicht = 31;
                break;
            // CSV output.
            case R.id.reportRadioCSV:
                if (checked)
                    format = "csv";
                break;
            // HTML output.
            case R.id.reportRadioHTML:
                if (checked)
                    format = "html";
                break;
            // Send the file.
            case R.id.radioShare:
                if (checked)
                    share = "share";
                break;
            // Open the file in another app.
            case R.id.radioOpen:
                if (checked)
                    share = "open";
                break;
            default:
                break;
        }
    }


    static String fromToDate;

    /**
     * Formats a duration in hours, either as h:mm or as a locale decimal. In CSV mode the result
     * is wrapped in double quotes.
     */
    public String getTimeString(double time) {
        // The pattern keeps two decimals and the locale's symbols: 7.5 gives "7.50", or "7,50"
        // under a German locale.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        ((DecimalFormat)formatter).applyPattern("##0.00");
        String   strDouble = "";

        // Preference value "2" selects hours and minutes; any other value uses the decimal form.
        if (prefs.format.equals("2")) {
            // The cast truncates toward zero: 7.75 gives 7 and -1.25 gives -1.
            int hours = (int)time;
            // Minutes are rounded and taken without sign: 0.75 h gives 45, and -0.25 h gives 15,
            // so -1.25 becomes "-1:15".
            long rest = Math.abs(Math.round((time - hours) * 60));
            // Rounding can reach a full hour, e.g. 7.999 gives 60 minutes. This is carried into
            // the hours away from zero, so 7.999 becomes "8:00" and -2.999 becomes "-3:00".
            if (rest == 60) {
                if (time < 0) {
                    hours--;
                } else {
                    hours++;
                }
                rest = 0;
            }
            // Minutes are padded to two digits: 5 becomes "05".
            strDouble = hours + ":" + String.format("%02d", + rest);
            // For values between -1 and 0 the int cast yields 0, which carries no sign, so the
            // minus is added here: -0.5 gives "-0:30". A carry to "-1:00" has its sign.
            if (time < 0 && hours == 0) {
                strDouble = "-" + strDouble;
            }
        } else {
            // Decimal form, using the pattern set above.
            strDouble  = formatter.format(time);
        }

        // Quoting follows the report's output format, not any preference.
        if (format.equals("csv")) {
            return "\"" + strDouble + "\"";
        } else {
            return strDouble;
        }
    }

    /**
     * Returns 00:00:00.000 on the first of the month containing lng, in the default time zone.
     * Example: 17 March 14:05 gives 1 March 00:00.
     */
    long setDateToFirstOfMonth(long lng) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lng);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // set(...) leaves the current milliseconds of the Calendar in place; they are removed
        // below.
        cal.set(year,month,1,0,0,0);
        // Drops the leftover milliseconds so the result is a whole second.
        return (cal.getTimeInMillis()/1000)*1000;
    }

    /**
     * Moves lng back to the start of the configured first day of its week.
     */
    long setDateToFirstOfWeek(long lng) {
        // Reads the preferences afresh on every call, so a changed week start takes effect without
        // restarting the activity.
        ZEPreferences prefs = new ZEPreferences(this);
        long weekStart;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lng);
        // Calendar numbers days 1 (Sunday) to 7 (Saturday), and prefs.weekstartint is compared on
        // that same scale.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // gehe zurück bis zum eingestellten Wochenanfang
        if ( day >= prefs.weekstartint ) {
            // Example: Thursday (5) with weekstartint 2 steps back 3 days. The step is in whole
            // 24-hour units, and openHandler.getBeginOfDay then takes the start of that day.
            weekStart = lng - ((day - prefs.weekstartint) * ONE_DAY_LONG);
            weekStart = openHandler.getBeginOfDay(weekStart);
        } else {
            // The day falls before the week start in Calendar numbering, so the week began in the
            // previous Calendar week. Example: Sunday (1) with weekstartint 2 steps back 7 - (2 -
            // 1) = 6 days, to the previous Monday.
            weekStart = lng - ((7 - (prefs.weekstartint - day)) * ONE_DAY_LONG);
            weekStart = openHandler.getBeginOfDay(weekStart);
        }
        // Drops milliseconds so the result is a whole second, like the other helpers.
        return (weekStart / 1000) * 1000;
    }
}
