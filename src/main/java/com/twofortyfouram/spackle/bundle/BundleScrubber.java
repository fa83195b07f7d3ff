package com.twofortyfouram.spackle.bundle;

import android.content.Intent;
import android.os.Bundle;

import com.twofortyfouram.log.Lumberjack;

import net.jcip.annotations.ThreadSafe;

/**
 * Utilities which protect against malicious Bundles, such as private serializable attacks, which
 * throw when the Bundle is inspected.
 */
@ThreadSafe
public final class BundleScrubber
{
    /**
     * Scrubs a Bundle in an Intent to ensure it is not malicious.
     *
     * @param intent to scrub, may be null.
     * @return {@code true} if the Bundle in {@code intent}
     * is malicious or cannot be inspected.
     */
    public static boolean scrub(final Intent intent)
    {
        boolean isMalicious = false;

        if (null != intent)
        {
            isMalicious = scrub(intent.getExtras());
            if (isMalicious)
            {
                intent.replaceExtras(new Bundle());
            }
        }

        return isMalicious;
    }

    /**
     * Scrubs a Bundle to ensure it is not malicious.
     *
     * @param bundle to scrub, may be null.
     * @return {@code true} if the Bundle is malicious or cannot be inspected.
     */
    public static boolean scrub(final Bundle bundle)
    {
        boolean isMalicious = false;
        if (null != bundle)
        {
            try
            {
                bundle.containsKey(null);
            }
            catch(Exception e)
            {
                Lumberjack.e("Private serializable attack detected; deleting all extras%s", e);
                bundle.clear();
                isMalicious = true;
            }
        }

        return isMalicious;
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private BundleScrubber()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
