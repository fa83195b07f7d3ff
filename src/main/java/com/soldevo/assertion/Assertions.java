package com.soldevo.assertion;

import java.util.Locale;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks on method arguments which throw {@link AssertionError} when they fail.
 */
@ThreadSafe
public final class Assertions
{
    /**
     * @param object object to check.
     * @param name name of the object, for the error message.
     * @throws AssertionError if {@code object} is null.
     */
    public static void assertNotNull(final Object object, final String name)
    {
        if (null == object)
        {
            throw new AssertionError(String.format(Locale.US, "%s cannot be null", name)); //$NON-NLS-1$
        }
    }

    /**
     * @param string string to check.
     * @param name name of the string, for the error message.
     * @throws AssertionError if {@code string} is null or has length 0.
     */
    public static void assertNotEmpty(final String string, final String name)
    {
        if (null == string || 0 == string.length())
        {
            throw new AssertionError(String.format(Locale.US, "%s cannot be null or empty", name)); //$NON-NLS-1$
        }
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Assertions()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
