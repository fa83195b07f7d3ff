package de.valmebex.zeappwithdrawer.tasker_ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractAppCompatPluginActivity;

import de.valmebex.zeappwithdrawer.R;
import de.valmebex.zeappwithdrawer.tasker_bundle.PluginBundleValues;

import net.jcip.annotations.NotThreadSafe;

/**
 * This is the "edit" activity for a Tasker Plug-in.
 * <p>
 * This Activity can be started in one of two states:
 * <ul>
 *  <li>New plug-in instance: The Activity's Intent will not contain {@link com.twofortyfouram.locale.api.Intent#EXTRA_BUNDLE}.</li>
 *  <li>Old plug-in instance: The Activity's Intent will contain {@link com.twofortyfouram.locale.api.Intent#EXTRA_BUNDLE} from a previously saved plug-in instance that the user is editing.</li>
 * </ul>
 */
@NotThreadSafe
public final class EditActivity extends AbstractAppCompatPluginActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tasker);

        // The layout must contain R.id.toolbar, which also makes getSupportActionBar non-null
        // below.
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.plugin_name);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPostCreateWithPreviousResult(final Bundle previousResult, final String previousBlurb) {

        // set selected stamp type
        String action = PluginBundleValues.getMessage(previousResult);
        // "stamp_toggle" checks neither button, so it stays toggle when finished again.
        if (action.equals("stamp_in")) {
        	RadioButton rb = (RadioButton)findViewById(R.id.tasker_radio_in);
        	rb.setChecked(true);	
        }
        else if (action.equals("stamp_out")) {
        	RadioButton rb = (RadioButton)findViewById(R.id.tasker_radio_out);
        	rb.setChecked(true);
        }
    }

    @Override
    public boolean isBundleValid(final Bundle bundle) {
        return PluginBundleValues.isBundleValid(bundle);
    }

    @Override
    public Bundle getResultBundle() {
    	RadioButton rbIn = (RadioButton)findViewById(R.id.tasker_radio_in);
    	RadioButton rbOut = (RadioButton)findViewById(R.id.tasker_radio_out);

    	String taskerStampingMode;
    	// With neither button checked the mode is "stamp_toggle"; a checked out button then
    	// overrides it, so the order of these two checks matters.
    	if (rbIn.isChecked()) 
		{
			taskerStampingMode = "stamp_in";
		}
    	else taskerStampingMode = "stamp_toggle";
    	
    	if (rbOut.isChecked()) 
		{
			taskerStampingMode = "stamp_out";
		}
    	
		if (!TextUtils.isEmpty(taskerStampingMode)) {
            // The application context is passed because generateBundle reads the versionCode from
            // it.
            return PluginBundleValues.generateBundle(getApplicationContext(), taskerStampingMode);
		}

        return null;
    }

    @Override
    public String getResultBlurb(final Bundle bundle) {
        final String message = PluginBundleValues.getMessage(bundle);

        // The blurb is cut to the SDK's maximum length. With a limit of 5, "stamp_toggle" would
        // become "stamp".
        final int maxBlurbLength = getResources().getInteger(R.integer.com_twofortyfouram_locale_sdk_client_maximum_blurb_length);
		if (message.length() > maxBlurbLength) {
            return message.substring(0, maxBlurbLength);
        }
		return message;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle home button
		if (android.R.id.home == item.getItemId())
			finish();

		return super.onOptionsItemSelected(item);
	}
}
