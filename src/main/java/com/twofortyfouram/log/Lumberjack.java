package com.twofortyfouram.log;

import android.util.Log;

import java.util.Locale;

import net.jcip.annotations.ThreadSafe;

/**
 * Logs formatted messages through {@link Log}.
 * <p>
 * Stand-in for this class of android-spackle 2.0.3, which doesn't run here (see README).
 */
@ThreadSafe
public final class Lumberjack
{
    /**
     * Log tag for every message written by this class.
     */
    private static final String TAG = "Lumberjack"; //$NON-NLS-1$

    /**
     * Logs a message at the error level.
     *
     * @param format format string, as for {@link String#format(Locale, String, Object...)}.
     * @param args arguments for {@code format}.
     */
    public static void e(final String format, final Object... args)
    {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Lumberjack()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
