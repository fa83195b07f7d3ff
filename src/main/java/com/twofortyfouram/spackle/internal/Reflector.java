package com.twofortyfouram.spackle.internal;

import net.jcip.annotations.ThreadSafe;

/**
 * Calls methods through reflection.
 * <p>
 * Stand-in for this class of android-spackle 2.0.3, which doesn't run here (see README).
 */
@ThreadSafe
public final class Reflector
{
    /**
     * Invokes a public static method.
     *
     * @param clazz class declaring the method.
     * @param methodName name of the method.
     * @param types parameter types of the method.
     * @param args arguments to pass.
     * @return the method's return value, or null if the method could not be found or invoked.
     */
    public static Object tryInvokeStatic(final Class<?> clazz, final String methodName, final Class<?>[] types,
            final Object[] args)
    {
        try
        {
            return clazz.getMethod(methodName, types).invoke(null, args);
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Reflector()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
