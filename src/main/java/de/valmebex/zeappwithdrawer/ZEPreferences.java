/*
 * Reads the default SharedPreferences once, in the constructor, into package-visible fields that
 * callers read directly. Numeric settings are stored as strings and parsed with fallbacks, so a
 * missing or malformed value never throws. The two update methods write straight to
 * SharedPreferences with apply() and leave the fields of this instance unchanged. settingsToDB
 * copies the whole preference map, as key and string pairs, into the settings table through
 * StampOpenDBHandler.
 */
package de.valmebex.zeappwithdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the app's default SharedPreferences into fields. A new instance has to be created to see
 * changes made elsewhere.
 */
public class ZEPreferences {

    /**
     * Used only by settingsToDB to get the database handler.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    boolean alarmMaxTime;
    boolean alarmShouldTime;
    boolean alwayson;
    boolean autoBackup;
    String backupFolder;
    boolean calcRemainingVacation;
    int csvSeparatorInt;
    boolean driveBackup;
    /**
     * "1" shows hours as decimals, "2" as h:mm.
     */
    String format;
    String homeTimeZone;
    boolean isPremium;
    /**
     * Stored as a string and parsed to a long; unreadable text gives 0.
     */
    long lastBackupCheckDateInt;
    String lastVersion;
    boolean pausestamped;
    boolean pausestampedCheckfirst;
    /**
     * "1" keeps full precision, "2" rounds to two decimals.
     */
    String rounding;
    boolean showComments;
    boolean showNotification;
    boolean showOffset;
    boolean showtotal;
    boolean skipBackupCheck;
    /**
     * Drawer counters: "1" vacation, "2" compensation days, "3" sick days.
     */
    String[] specialDays;
    /**
     * "1" all time, "2" month, "3" week.
     */
    String totalSelection;
    String totalTime;
    String vacation;
    String vacationFirstYear;
    /**
     * First day of the week in Calendar.DAY_OF_WEEK numbering (1 = Sunday).
     */
    int weekstartint;

    /**
     * Target hours per weekday, indexed by Calendar.DAY_OF_WEEK (index 0 unused).
     */
    double[] workingHours = new double[8];
    double maxHours;
    double pauseAfter1;
    double pauseDuration1;
    double pauseAfter2;
    double pauseDuration2;

    /**
     * Indexed like Calendar.DAY_OF_WEEK, so index 0 is a placeholder that the constructor's loop
     * skips.
     */
    static final String[] WEEKDAY_KEYS = {"", "pref_hours_sunday", "pref_hours_monday", "pref_hours_tuesday",
            "pref_hours_wednesday", "pref_hours_thursday", "pref_hours_friday", "pref_hours_saturday"};

    public ZEPreferences(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        alarmMaxTime = mPrefs.getBoolean("pref_notifications_max_time", false);
        alarmShouldTime = mPrefs.getBoolean("pref_notifications_should_time", false);
        alwayson = mPrefs.getBoolean("pref_always_on", false);
        autoBackup = mPrefs.getBoolean("pref_auto_backup", false);
        backupFolder = mPrefs.getString("pref_backup_folder", "");
        calcRemainingVacation = mPrefs.getBoolean("pref_calculate_rem_vacation", false);
        // The fallback 1 applies both when the key is absent and when the stored text is not an
        // integer.
        csvSeparatorInt = parseInt(mPrefs.getString("pref_csv_separator", "1"), 1);
        driveBackup = mPrefs.getBoolean("pref_drive_backup", false);
        format = mPrefs.getString("pref_format", "2");
        // With no stored value this is the device's current zone ID at the time the instance is
        // built.
        homeTimeZone = mPrefs.getString("pref_home_timezone", TimeZone.getDefault().getID());
        isPremium = mPrefs.getBoolean("pref_is_premium", false);
        lastBackupCheckDateInt = parseLong(mPrefs.getString("pref_lastBackupCheckDate", "0"));
        lastVersion = mPrefs.getString("pref_last_version", "");
        pausestamped = mPrefs.getBoolean("pref_pause_stamped", false);
        pausestampedCheckfirst = mPrefs.getBoolean("pref_pause_stamped_checkfirst", false);
        rounding = mPrefs.getString("pref_rounding", "1");
        showComments = mPrefs.getBoolean("pref_show_comments", true);
        showNotification = mPrefs.getBoolean("pref_show_notification", false);
        showOffset = mPrefs.getBoolean("pref_show_offset", false);
        showtotal = mPrefs.getBoolean("pref_show_total", true);
        skipBackupCheck = mPrefs.getBoolean("pref_skip_backup_check", false);
        // The default set enables all three drawer counters.
        Set<String> days = mPrefs.getStringSet("pref_special_days", new HashSet<>(Arrays.asList("1", "2", "3")));
        // toArray copies into a new array, so sorting does not touch the set SharedPreferences
        // returned. The sort orders the counters as strings, for example {"3","1"} becomes
        // ["1","3"].
        specialDays = days.toArray(new String[0]);
        Arrays.sort(specialDays);
        totalSelection = mPrefs.getString("pref_total_selection", "1");
        totalTime = mPrefs.getString("pref_total_time", "");
        vacation = mPrefs.getString("pref_vacation", "30");
        // Must run after vacation is read, because the first-year value defaults to it.
        vacationFirstYear = mPrefs.getString("pref_vacation_first_year", vacation);
        // The fallback 2 is Monday in the Calendar numbering described on the field.
        weekstartint = parseInt(mPrefs.getString("pref_week_start", "2"), 2);

        for (int day = 1; day < WEEKDAY_KEYS.length; day++) {
            // Day 1 (Sunday) and day 7 (Saturday) default to 0 h and Monday to Friday to 8 h,
            // which gives a 40 h week unless the user overrides it.
            String defaultHours = (day == 1 || day == 7) ? "0" : "8";
            workingHours[day] = parseDouble(mPrefs.getString(WEEKDAY_KEYS[day], defaultHours));
        }
        // These values are in hours; an unreadable entry becomes 0 through parseDouble, not the
        // default shown.
        maxHours = parseDouble(mPrefs.getString("pref_max_hours", "10"));
        pauseAfter1 = parseDouble(mPrefs.getString("pref_pause_after1", "6"));
        pauseDuration1 = parseDouble(mPrefs.getString("pref_pause_duration1", "0.5"));
        pauseAfter2 = parseDouble(mPrefs.getString("pref_pause_after2", "9"));
        pauseDuration2 = parseDouble(mPrefs.getString("pref_pause_duration2", "0.75"));
    }

    /**
     * apply() writes asynchronously. The matching field of this instance keeps its old value.
     */
    public void updatePreferenceBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void updatePreferenceString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * Copies every preference into the settings table, so a copy of the database carries them.
     */
    public void settingsToDB() {
        StampOpenDBHandler openHandler = StampOpenDBHandler.getInstance(mContext);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // String.valueOf turns booleans into "true" or "false" and a string set into its
            // toString form, such as "[1, 2, 3]".
            openHandler.insertSettings(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Returns 0 for empty or unreadable input; a decimal comma is read as a dot.
     */
    static double parseDouble(String input) {
        try {
            // For example, "7,5" becomes "7.5" and then 7.5. Empty text or null throws, which the
            // catch turns into 0.
            return Double.parseDouble(input.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int parseInt(String input, int fallback) {
        try {
            // The input is trimmed, so " 3 " gives 3; any text that is not an integer, including
            // null, returns the caller's fallback.
            return Integer.parseInt(input.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String input) {
        try {
            // Any parse failure, including null input, gives 0.
            return Long.parseLong(input.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
