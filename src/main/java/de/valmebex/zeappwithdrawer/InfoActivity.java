/*
 * Shows the help text followed by the app's version name in one text view, and closes the screen
 * when the action bar's up arrow is tapped.
 */
package de.valmebex.zeappwithdrawer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help and about screen: a short help text and the app's version.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.info_activity_title);
        }

        // Stays empty when the package manager cannot find this package, so the version line then
        // shows no version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView infoText = findViewById(R.id.info_text);
        // The help text and the version line are separated by a blank line; info_version receives
        // the version name as its format argument.
        infoText.setText(getString(R.string.info_text) + "\n\n" + getString(R.string.info_version, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen sits below this one on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
