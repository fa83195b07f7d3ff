package com.twofortyfouram.locale.sdk.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.twofortyfouram.log.Lumberjack;
import com.twofortyfouram.spackle.bundle.BundleScrubber;

/**
 * Receives the host's {@link com.twofortyfouram.locale.api.Intent#ACTION_FIRE_SETTING} broadcast, checks the
 * plug-in bundle it carries and hands a valid one to {@link #firePluginSetting(Context, Bundle)}.
 * <p>
 * Stand-in for this class of android-plugin-client-sdk-for-locale 4.0.3, which doesn't run here (see README).
 */
public abstract class AbstractPluginSettingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (null == intent || !com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING.equals(intent.getAction()))
        {
            Lumberjack.e("Intent action is not %s", com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING); //$NON-NLS-1$
            return;
        }

        if (BundleScrubber.scrub(intent))
        {
            return;
        }

        final Bundle bundle = intent.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
        if (BundleScrubber.scrub(bundle))
        {
            return;
        }

        if (null == bundle || !isBundleValid(bundle))
        {
            Lumberjack.e("%s is missing or invalid", com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE); //$NON-NLS-1$
            return;
        }

        if (isAsync())
        {
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        firePluginSetting(context, bundle);
                    }
                    finally
                    {
                        pendingResult.finish();
                    }
                }
            }).start();
        }
        else
        {
            firePluginSetting(context, bundle);
        }
    }

    /**
     * @param bundle the plug-in bundle from the host's broadcast.
     * @return {@code true} if {@code bundle} is a valid bundle for this plug-in.
     */
    protected abstract boolean isBundleValid(final Bundle bundle);

    /**
     * @return {@code true} to run {@link #firePluginSetting(Context, Bundle)} on a background
     *         thread, {@code false} to run it on the main thread inside {@link #onReceive}.
     */
    protected abstract boolean isAsync();

    /**
     * Carries out the plug-in setting.
     *
     * @param context the receiver's context.
     * @param bundle the plug-in bundle, already checked by {@link #isBundleValid(Bundle)}.
     */
    protected abstract void firePluginSetting(final Context context, final Bundle bundle);
}
