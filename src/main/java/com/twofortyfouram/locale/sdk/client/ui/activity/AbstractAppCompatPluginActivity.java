package com.twofortyfouram.locale.sdk.client.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.twofortyfouram.spackle.bundle.BundleScrubber;

/**
 * Edit activity of a plug-in: it hands the host's previously saved bundle and blurb to
 * {@link #onPostCreateWithPreviousResult(Bundle, String)} and, on {@link #finish()}, returns the
 * bundle from {@link #getResultBundle()} and its blurb to the host.
 * <p>
 * Stand-in for this class of android-plugin-client-sdk-for-locale 4.0.3, which doesn't run here (see README).
 */
public abstract class AbstractAppCompatPluginActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BundleScrubber.scrub(getIntent());
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // On a re-creation the views already hold the user's edits, so the previous result is
        // applied only on the first creation.
        if (null == savedInstanceState)
        {
            final Intent intent = getIntent();
            final Bundle previousBundle = intent.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
            final String previousBlurb = intent.getStringExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB);

            if (null != previousBundle && !BundleScrubber.scrub(previousBundle) && isBundleValid(previousBundle))
            {
                onPostCreateWithPreviousResult(previousBundle, previousBlurb);
            }
        }
    }

    /**
     * Returns the result to the host: {@code RESULT_OK} with the bundle and blurb when
     * {@link #getResultBundle()} gives a valid bundle, otherwise {@code RESULT_CANCELED}.
     */
    @Override
    public void finish()
    {
        final Bundle resultBundle = getResultBundle();
        if (null != resultBundle && isBundleValid(resultBundle))
        {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, resultBundle);
            resultIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB, getResultBlurb(resultBundle));
            setResult(RESULT_OK, resultIntent);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }

        super.finish();
    }

    /**
     * Called from {@link #onPostCreate(Bundle)} when the host passed a valid previously saved
     * bundle.
     *
     * @param previousBundle the previously saved plug-in bundle.
     * @param previousBlurb the previously saved blurb, may be null.
     */
    public abstract void onPostCreateWithPreviousResult(final Bundle previousBundle, final String previousBlurb);

    /**
     * @param bundle bundle to check.
     * @return {@code true} if {@code bundle} is a valid bundle for this plug-in.
     */
    public abstract boolean isBundleValid(final Bundle bundle);

    /**
     * @return the plug-in bundle for the current state of the screen, or null to cancel.
     */
    public abstract Bundle getResultBundle();

    /**
     * @param bundle the valid bundle returned by {@link #getResultBundle()}.
     * @return the blurb the host shows for {@code bundle}.
     */
    public abstract String getResultBlurb(final Bundle bundle);
}
