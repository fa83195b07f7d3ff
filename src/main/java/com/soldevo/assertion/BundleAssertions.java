package com.soldevo.assertion;

import android.os.Bundle;

import java.util.Locale;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks on the contents of a {@link Bundle} which throw {@link AssertionError} when they fail.
 */
@ThreadSafe
public final class BundleAssertions
{
    /**
     * @param bundle bundle to check.
     * @param key key that must map to a {@code String}.
     * @param allowNull whether the value may be null.
     * @param allowEmpty whether the value may be the empty string.
     * @throws AssertionError if {@code key} is missing, or its value is not a {@code String}, or
     *         is null or empty where that is not allowed.
     */
    public static void assertHasString(final Bundle bundle, final String key, final boolean allowNull,
            final boolean allowEmpty)
    {
        if (!bundle.containsKey(key))
        {
            throw new AssertionError(String.format(Locale.US, "Required extra key %s is missing", key)); //$NON-NLS-1$
        }

        final Object value = bundle.get(key);
        if (null == value)
        {
            if (!allowNull)
            {
                throw new AssertionError(String.format(Locale.US, "Extra %s cannot be null", key)); //$NON-NLS-1$
            }
            return;
        }

        if (!(value instanceof String))
        {
            throw new AssertionError(String.format(Locale.US, "Extra %s must be a String", key)); //$NON-NLS-1$
        }

        if (!allowEmpty && 0 == ((String) value).length())
        {
            throw new AssertionError(String.format(Locale.US, "Extra %s cannot be empty", key)); //$NON-NLS-1$
        }
    }

    /**
     * @param bundle bundle to check.
     * @param key key that must map to an {@code int}.
     * @throws AssertionError if {@code key} is missing or its value is not an {@code Integer}.
     */
    public static void assertHasInt(final Bundle bundle, final String key)
    {
        if (!bundle.containsKey(key))
        {
            throw new AssertionError(String.format(Locale.US, "Required extra key %s is missing", key)); //$NON-NLS-1$
        }

        if (!(bundle.get(key) instanceof Integer))
        {
            throw new AssertionError(String.format(Locale.US, "Extra %s must be an int", key)); //$NON-NLS-1$
        }
    }

    /**
     * @param bundle bundle to check.
     * @param expectedCount number of keys {@code bundle} must have.
     * @throws AssertionError if {@code bundle} has a different number of keys.
     */
    public static void assertKeyCount(final Bundle bundle, final int expectedCount)
    {
        final int actualCount = bundle.keySet().size();
        if (expectedCount != actualCount)
        {
            throw new AssertionError(String.format(Locale.US, "Bundle must have %d keys, but has %d", //$NON-NLS-1$
                    expectedCount, actualCount));
        }
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private BundleAssertions()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
