package de.valmebex.zeappwithdrawer.tasker_receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.twofortyfouram.locale.sdk.client.receiver.AbstractPluginSettingReceiver;

import de.valmebex.zeappwithdrawer.AppWidget1;
import de.valmebex.zeappwithdrawer.CalculateTimes;
import de.valmebex.zeappwithdrawer.MainActivity;
import de.valmebex.zeappwithdrawer.R;
import de.valmebex.zeappwithdrawer.StampOpenDBHandler;
import de.valmebex.zeappwithdrawer.tasker_bundle.PluginBundleValues;

import java.util.Calendar;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * <p>
 * It records a stamp according to the stamping mode stored in the plug-in bundle.
 */
public final class FireReceiver extends AbstractPluginSettingReceiver {
	
	/**
	 * Reassigned on every fire; it holds no state between broadcasts.
	 */
	StampOpenDBHandler openHandler;

    @Override
    protected boolean isBundleValid(final Bundle bundle) {
        return PluginBundleValues.isBundleValid(bundle);
    }

    /**
	 * This is where the plug-in fire request is processed. It runs synchronously on the main thread.
	 */
    @Override
    protected void firePluginSetting(Context context, Bundle bundle) {
    	
    	final String stringMessage = PluginBundleValues.getMessage(bundle);
    	
    		// Any mode other than "stamp_in" or "stamp_toggle" is handled as "stamp_out".
    		if (stringMessage.equals("stamp_in")) {
    			processStamp("stamp_in", context);
    		}   	
    		else if (stringMessage.equals("stamp_toggle")) {
    			processStamp("stamp_toggle", context);
    		}
    		else {
    			processStamp("stamp_out", context);
    		}
    }

	private void processStamp(String intentType, Context context) {
		String type;
		long timestamp;
		
		Calendar cal = Calendar.getInstance();
		openHandler = StampOpenDBHandler.getInstance(context);
		openHandler.openDB();
		CalculateTimes calculateTimes = new CalculateTimes(context);
		
		// A stamp is only written when isSpecialDay returns "x"; otherwise nothing is inserted,
		// but the database is still closed below.
		if (openHandler.isSpecialDay(calculateTimes.getReverseOffsetDate(System.currentTimeMillis())).equals("x")) {
		
			// current time, truncated to the full minute
			cal.setTimeInMillis(System.currentTimeMillis());
			// This clears seconds but keeps the milliseconds; the next line drops them. Example:
			// 12:34:56.789 becomes 12:34:00.789, then 12:34:00.000.
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
			timestamp = cal.getTimeInMillis() /1000*1000;
				
				// "stamp_out" and "stamp_toggle" both start as "aus"; toggle may override it
				// below.
				if (intentType.equals("stamp_in")) {
					type = "ein";
				}
				else {
					type = "aus";
				}
				
				// Only a last type of "ein" gives "aus"; any other result (none, a special day) gives "ein".
				if (intentType.equals("stamp_toggle")) {
					// toggle: stamp out after a stamp in, otherwise stamp in
					if (!openHandler.getLastType(calculateTimes.getReverseOffsetDate(System.currentTimeMillis())).equals("ein")) {
						type = "ein";
					}
					else {
						type = "aus";
					}
				}

				long newId = openHandler.insertStamp(timestamp, type);
				
				// -1 is treated as a failed insert: an error toast is shown and no widget update
				// is sent.
				if (newId == -1) {
					Toast.makeText(context, R.string.toast_stempelnfehlgeschlagen, Toast.LENGTH_SHORT).show();
				}
				else {
					Intent widgetIntent = new Intent(context, AppWidget1.class);
					widgetIntent.setAction("customExtras");
					// The toast and extra follow the stamp written, also for a toggle.
					if (type.equals("ein")) {							
						Toast.makeText(context, R.string.tasker_stamped_in, Toast.LENGTH_LONG).show();
						widgetIntent.putExtra("UPDATEWIDGETKEY", "BLA");
					}
					else {
						Toast.makeText(context, R.string.tasker_stamped_out, Toast.LENGTH_LONG).show();
						widgetIntent.putExtra("UPDATEWIDGETFROMTASKER", "BLA");
					}
					context.sendBroadcast(widgetIntent);
				}
		}
		// This is reached on every path, including days where no stamp was made.
		openHandler.closeDB();
		MainActivity.setNotification(context);
	}

	@Override
	protected boolean isAsync() {
		// Returning false runs firePluginSetting synchronously on the main thread, so the database
		// work blocks it.
		return false;
	}
}
