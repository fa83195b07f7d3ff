package de.valmebex.zeappwithdrawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up for the tests: a fresh database singleton and fresh static screen state per test,
 * and the main screen started the way the launcher starts it.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the database singleton, which outlives Robolectric's per-test application, and the
     * static state of MainActivity. Call it in @Before.
     */
    static void reset() throws Exception {
        Field instance = StampOpenDBHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.currentView = 1;
        MainActivity.totalChanged = true;
        // the changelog of this version was seen, so no dialog covers the screen
        prefs().edit().putString("pref_last_version", "1.7").commit();
        // FileProvider keeps its paths per authority in a static map: the previous test's cache dir
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /**
     * Waits for a report screen's worker thread (the progress overlay hides when it is done) and
     * returns the one file it wrote to ZEapp/Exports, which is deleted.
     */
    static String export(android.app.Activity activity) throws Exception {
        View overlay = activity.findViewById(R.id.report_progress_overlay);
        for (int i = 0; i < 1200 && overlay.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        java.io.File[] files = new java.io.File(activity.getExternalCacheDir(), "ZEapp/Exports").listFiles();
        if (overlay.getVisibility() == View.VISIBLE || files == null || files.length != 1) {
            throw new AssertionError("no single export written");
        }
        String text = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8");
        files[0].delete();
        return text;
    }

    /**
     * Moves the device's zone (java.util and ICU) so that "now" lies between 12:00 and 13:00 local
     * time, keeping tests that stamp now away from midnight, and gives every weekday 8 target
     * hours. Call restoreZone() in @After.
     */
    static void noonNow() {
        String id = String.format(java.util.Locale.ROOT, "GMT%+03d:00", 12 - System.currentTimeMillis() / 3600000L % 24);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(id));
        android.icu.util.TimeZone.setICUDefault(null);
        for (int day = 1; day < ZEPreferences.WEEKDAY_KEYS.length; day++) {
            prefs().edit().putString(ZEPreferences.WEEKDAY_KEYS[day], "8").commit();
        }
    }

    static void restoreZone() {
        java.util.TimeZone.setDefault(null);
        android.icu.util.TimeZone.setICUDefault(null);
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static StampOpenDBHandler db() {
        return StampOpenDBHandler.getInstance(context());
    }

    /**
     * Starts MainActivity from the launcher intent and waits for the toolbar total.
     */
    static ActivityController<MainActivity> startMain() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForTotal(controller.get());
        return controller;
    }

    /**
     * Runs the main looper until the background total has been posted back.
     */
    static void waitForTotal(MainActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.progressbar_total_small);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("total not computed");
    }

    static String total(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_plusminus)).getText().toString();
    }

    /**
     * The texts of every row of the day table, cells joined with " | ".
     */
    static List<String> rows(MainActivity activity) {
        ViewGroup table = activity.findViewById(R.id.tableLayout1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            collect(table.getChildAt(i), cells);
            rows.add(String.join(" | ", cells));
        }
        return rows;
    }

    /**
     * The first view in the day table whose text is text.
     */
    static TextView cell(MainActivity activity, String text) {
        List<TextView> found = new ArrayList<>();
        find(activity.findViewById(R.id.tableLayout1), text, found);
        if (found.isEmpty()) {
            throw new AssertionError("no cell '" + text + "' in " + rows(activity));
        }
        return found.get(0);
    }

    /**
     * Opens the settings screen on one fragment, the way MainActivity's backup check opens it
     * (":android:show_fragment"), and returns that fragment.
     */
    static android.preference.PreferenceFragment settings(Class<?> fragment) {
        Intent intent = new Intent(context(), SettingsActivity.class)
                .putExtra(":android:show_fragment", fragment.getName());
        return shownFragment(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
    }

    /**
     * The preference fragment the settings screen shows.
     */
    static android.preference.PreferenceFragment shownFragment(SettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (android.preference.PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /**
     * Taps the preference whose key or title is name in the fragment's list.
     */
    static void clickPreference(android.preference.PreferenceFragment fragment, String name) {
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && (name.equals(((android.preference.Preference) item).getKey())
                    || name.equals(String.valueOf(((android.preference.Preference) item).getTitle())))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + name);
    }

    /**
     * Presses a button (DialogInterface.BUTTON_...) of the latest alert dialog and runs its click.
     */
    static void press(int which) {
        Dialog dialog = latestDialog();
        android.widget.Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void collect(View view, List<String> cells) {
        if (view instanceof TextView) {
            cells.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    private static void find(View view, String text, List<TextView> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
