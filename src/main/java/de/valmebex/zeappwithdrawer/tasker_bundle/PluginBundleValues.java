package de.valmebex.zeappwithdrawer.tasker_bundle;

import android.content.Context;
import android.os.Bundle;

import com.twofortyfouram.assertion.Assertions;
import com.twofortyfouram.assertion.BundleAssertions;
import com.twofortyfouram.log.Lumberjack;
import com.twofortyfouram.spackle.AppBuildInfo;

import net.jcip.annotations.ThreadSafe;

/**
 * Class for managing the {@link com.twofortyfouram.locale.api.Intent#EXTRA_BUNDLE} for this
 * plug-in.
 * <p>
 * This class is non-instantiable.
 */
@ThreadSafe
public final class PluginBundleValues {

    /**
     * Type: {@code String}.
     * <p>
     * Stamping mode ("stamp_in", "stamp_out" or "stamp_toggle").
     */
    /*
     * To ensure compatibility with the Locale API, String extras must be namespaced with the
     * package name of the plug-in.
     */
    public static final String BUNDLE_EXTRA_STRING_MESSAGE = "de.valmebex.zeappwithdrawer.extra.STRING_MESSAGE";

    /**
     * Type: {@code int}.
     * <p>
     * versionCode of the plug-in that saved the Bundle.
     */
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "de.valmebex.zeappwithdrawer.extra.INT_VERSION_CODE";


    private PluginBundleValues() {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }

    /**
     * @param bundle bundle to inspect.
     * @return {@code true} if this is most likely a bundle for this
     * plug-in.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        // A null bundle is reported as invalid instead of throwing, so callers can pass whatever
        // extra they received.
        if (null == bundle) {
			return false;
		}

        try {
        	// Both required extras must be present with the right types; each failed assertion
        	// throws AssertionError, which is caught below.
        	BundleAssertions.assertHasString(bundle, BUNDLE_EXTRA_STRING_MESSAGE, false, false);
        	BundleAssertions.assertHasInt(bundle, BUNDLE_EXTRA_INT_VERSION_CODE);
        	// Exactly two keys are allowed, so adding another extra to generateBundle also means
        	// raising this count, or every new bundle fails validation.
        	BundleAssertions.assertKeyCount(bundle, 2);
        } catch (final AssertionError e) {
			// Verification failures are logged and turned into false, never rethrown.
			Lumberjack.e("Bundle failed verification%s", e); //$NON-NLS-1$
			return false;
		}

        return true;
    }

    /**
     * @param context Application context.
     * @param message Stamping mode to store.
     * @return An Android Bundle suitable for the {@link
     * com.twofortyfouram.locale.api.Intent#EXTRA_BUNDLE} extra.
     */
    public static Bundle generateBundle(final Context context, final String message) {
        Assertions.assertNotNull(context, "context"); //$NON-NLS-1$
        // An empty mode is rejected here, matching the non-empty check in isBundleValid.
        Assertions.assertNotEmpty(message, "message"); //$NON-NLS-1$

        final Bundle result = new Bundle();
        // The saving plug-in's versionCode is stored; it is also one of the two keys isBundleValid
        // requires.
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, AppBuildInfo.getVersionCode(context));
        result.putString(BUNDLE_EXTRA_STRING_MESSAGE, message);
        return result;
    }

    /**
     * @param bundle A plug-in bundle.
     * @return message contained in the bundle.
     */
    public static String getMessage(final Bundle bundle) {
        // Yields null when the key is absent; callers call equals on the result, so pass only
        // bundles that passed isBundleValid.
        return bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE);
    }
}
