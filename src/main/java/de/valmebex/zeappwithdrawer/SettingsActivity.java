/*
 * Builds the settings screen from a header list and five preference fragments, each loaded from
 * its own XML resource. Creating the activity marks MainActivity's total as stale, so it is
 * recomputed after any change made here. Several fragments call disableWithoutPremium after
 * loading their XML, so every key they pass must exist in that XML. The vacation fragment rebuilds
 * its list of year corrections after each insert or delete, and the database fragment receives the
 * results of the folder and file pickers in onActivityResult, told apart by two request codes.
 */
package de.valmebex.zeappwithdrawer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The settings screen: one header per fragment (res/xml/pref_headers.xml). MainActivity opens a
 * fragment directly with the ":android:show_fragment" extra.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity_title);
        // settings, an import or a reset change the total: recompute it on return
        MainActivity.totalChanged = true;
        // null under a theme without the framework action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routed through onBackPressed so that the up arrow behaves exactly like the back key,
            // whether a fragment or the header list is showing.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header names a fragment class, and that class must also pass isValidFragment or it
        // cannot be opened.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these five classes may be shown, whether they are reached from a header or from the
        // ":android:show_fragment" extra; a new fragment has to be added here as well.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || TimePreferenceFragment.class.getName().equals(fragmentName)
                || VacationPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || DatabasePreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * The settings MainActivity.revertPremiumFeatures switches off can only be changed with the
     * pro version.
     */
    static void disableWithoutPremium(PreferenceFragment fragment, String... keys) {
        // Reads the premium flag from the preferences on every call; with premium, each preference
        // keeps the state its XML gives it.
        if (!new ZEPreferences(fragment.getActivity()).isPremium) {
            for (String key : keys) {
                Preference preference = fragment.findPreference(key);
                // The result of findPreference is used directly, so each key must belong to the
                // fragment's loaded XML.
                preference.setEnabled(false);
                preference.setSummary(R.string.pref_summary_premium_only);
            }
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            ListPreference homeTimeZone = (ListPreference) findPreference("pref_home_timezone");
            // Every time zone ID known to the runtime serves as both label and stored value, so
            // the saved preference is always an ID that TimeZone.getTimeZone accepts.
            String[] ids = TimeZone.getAvailableIDs();
            homeTimeZone.setEntries(ids);
            homeTimeZone.setEntryValues(ids);

            // Runs after addPreferencesFromResource, because the key exists only once the XML is
            // loaded.
            disableWithoutPremium(this, "pref_total_selection");
        }
    }

    public static class TimePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_time);
            // Remaining vacation carried over from earlier years is a premium setting.
            disableWithoutPremium(this, "pref_calculate_rem_vacation");
        }
    }

    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            // All three notification switches are locked together without premium.
            disableWithoutPremium(this, "pref_show_notification", "pref_notifications_should_time",
                    "pref_notifications_max_time");
        }
    }

    /**
     * Corrections of the vacation days of a year (vacation table), added to that year's
     * allowance.
     */
    public static class VacationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_vacation);

            findPreference("add_vacation_correction").setOnPreferenceClickListener(preference -> {
                // Returning true marks the click as handled.
                showAddDialog();
                return true;
            });
            // Runs on every creation of the fragment, so the list always reflects the vacation
            // table.
            listCorrections();
        }

        void showAddDialog() {
            final EditText year = new EditText(getActivity());
            year.setHint(R.string.settings_hint_year);
            year.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The year field starts at the current year, so a correction for this year needs only
            // the day count.
            year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            final EditText days = new EditText(getActivity());
            days.setHint(R.string.settings_hint_days);
            // The signed flag lets a correction lower the allowance as well as raise it.
            days.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(year);
            layout.addView(days);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_title_add_vacation_correction)
                    .setView(layout)
                    .setPositiveButton(R.string.settings_button_ok, (dialog, which) -> {
                        try {
                            // stored on 1 July, well inside the year whatever the time zone
                            Calendar c = Calendar.getInstance();
                            // Only the fields passed to set change; for a year Y, the stored time
                            // becomes 1 July of Y at 12:00 local time.
                            c.set(Integer.parseInt(year.getText().toString().trim()), Calendar.JULY, 1, 12, 0, 0);
                            // An empty or non-numeric value in either field throws
                            // NumberFormatException before the insert, so nothing is stored and
                            // only the toast appears.
                            int value = Integer.parseInt(days.getText().toString().trim());
                            StampOpenDBHandler.getInstance(getActivity()).insertVacationCorrection(c.getTimeInMillis(), value);
                            // Rebuilding the list makes the new entry appear at once.
                            listCorrections();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), R.string.settings_toast_invalid_input, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.settings_button_cancel, null)
                    .show();
        }

        void listCorrections() {
            PreferenceCategory category = (PreferenceCategory) findPreference("vacation_corrections");
            // Clearing first keeps a rebuild after an insert or delete from listing entries twice.
            category.removeAll();
            Calendar c = Calendar.getInstance();
            // Column 0 is read as the row id, column 1 as the stored time and column 2 as the day
            // count.
            Cursor cursor = StampOpenDBHandler.getInstance(getActivity()).getAllVacationCorrections();
            while (cursor.moveToNext()) {
                // Captured as a final local, so each entry's delete handler removes its own row.
                final long id = cursor.getLong(0);
                c.setTimeInMillis(cursor.getLong(1));
                Preference preference = new Preference(getActivity());
                // The title shows only the year of the stored time, taken in the device's time
                // zone, together with the signed day count.
                preference.setTitle(getString(R.string.settings_vacation_correction_entry, c.get(Calendar.YEAR), cursor.getInt(2)));
                preference.setOnPreferenceClickListener(p -> {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(p.getTitle())
                            .setMessage(R.string.settings_delete_vacation_correction)
                            .setPositiveButton(R.string.settings_button_delete, (dialog, which) -> {
                                StampOpenDBHandler.getInstance(getActivity()).deleteVacation(id);
                                // The list is rebuilt so the deleted entry disappears immediately.
                                listCorrections();
                            })
                            .setNegativeButton(R.string.settings_button_cancel, null)
                            .show();
                    return true;
                });
                category.addPreference(preference);
            }
            // Closed after the loop, once every row has been turned into a preference.
            cursor.close();
        }
    }

    public static class DatabasePreferenceFragment extends PreferenceFragment {

        /**
         * The two request codes tell the folder picker and the file picker apart in
         * onActivityResult.
         */
        static final int REQUEST_BACKUP_FOLDER = 1;
        static final int REQUEST_IMPORT_DATABASE = 2;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_database);
            disableWithoutPremium(this, "pref_auto_backup");

            showBackupFolder();
            findPreference("pref_backup_folder").setOnPreferenceClickListener(preference -> {
                // Lets the user choose a folder; the chosen tree URI comes back under
                // REQUEST_BACKUP_FOLDER.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_BACKUP_FOLDER);
                return true;
            });

            findPreference("import_database").setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is accepted, so a database file of unknown type is not filtered
                // out; CATEGORY_OPENABLE limits the choice to documents that can be opened as
                // streams.
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_IMPORT_DATABASE);
                return true;
            });

            findPreference("reset_database").setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_title_reset_database)
                        .setMessage(R.string.settings_reset_confirm)
                        .setPositiveButton(R.string.settings_button_delete, (dialog, which) -> {
                            // Runs only after confirmation; MainActivity.totalChanged was already
                            // set in onCreate, so the total is recomputed on return.
                            StampOpenDBHandler.getInstance(getActivity()).resetDB();
                            Toast.makeText(getActivity(), R.string.settings_toast_reset_done, Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(R.string.settings_button_cancel, null)
                        .show();
                return true;
            });
        }

        void showBackupFolder() {
            String folder = new ZEPreferences(getActivity()).backupFolder;
            Preference preference = findPreference("pref_backup_folder");
            // An empty string means that no backup folder has been chosen yet.
            if (folder.isEmpty()) {
                preference.setSummary(R.string.pref_summary_backup_folder_none);
            } else {
                // The URI is decoded for display only, so percent-escapes show as readable
                // characters while the stored value stays encoded.
                preference.setSummary(Uri.decode(folder));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker, or one that returns no URI, leaves everything unchanged.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            if (requestCode == REQUEST_BACKUP_FOLDER) {
                // keeps the access to the folder after a restart, for autoBackupDB
                try {
                    getActivity().getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    // The failure is only logged; the folder is still saved below.
                    Log.d("Backup Folder", e.toString());
                }
                // Stored as the URI's string form; showBackupFolder then reads it back from the
                // preferences.
                new ZEPreferences(getActivity()).updatePreferenceString("pref_backup_folder", uri.toString());
                showBackupFolder();
            } else if (requestCode == REQUEST_IMPORT_DATABASE) {
                boolean imported;
                try {
                    // importDatabase reports success as a boolean, and an IOException is treated
                    // the same as a false result.
                    imported = StampOpenDBHandler.getInstance(getActivity()).importDatabase(uri);
                } catch (IOException e) {
                    imported = false;
                }
                // Both outcomes are shown with a long toast, so the user sees whether the import
                // worked.
                Toast.makeText(getActivity(), imported ? R.string.settings_toast_import_ok : R.string.settings_toast_import_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
