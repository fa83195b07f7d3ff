package com.twofortyfouram.spackle.bundle;

import android.os.Bundle;

import com.twofortyfouram.spackle.internal.Reflector;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.jcip.annotations.ThreadSafe;

/**
 * Prints the contents of a {@link Bundle} as a human-readable string.
 */
@ThreadSafe
public final class BundlePrinter
{
    /**
     * This constant is one of several used by this class to use reflection to print human-readable
     * arrays without having to explicitly interrogate separately for each primitive type and
     * {@link Object}.
     */
    private static final Class<Arrays> CLASS_ARRAYS = Arrays.class;

    /**
     * This constant is one of several used by this class to use reflection to print human-readable
     * arrays without having to explicitly interrogate separately for each primitive type and
     * {@link Object}.
     */
    private static final String METHOD_DEEPTOSTRING = "deepToString"; //$NON-NLS-1$

    /**
     * This constant is one of several used by this class to use reflection to print human-readable
     * arrays without having to explicitly interrogate separately for each primitive type and
     * {@link Object}.
     */
    private static final String METHOD_TOSTRING = "toString"; //$NON-NLS-1$

    /**
     * Produces a human-readable string describing the keys and values of {@code bundle}.
     * <p>
     * This method is appropriate to use to create human-readable strings for developer debugging purposes.
     *
     * @param bundle the bundle to describe. May be null.
     * @return string The string representation of {@code bundle}, or {@code "bad"} if the bundle
     *         was malicious. Each entry is shown in curly braces like: {@code {key1 = value}, {key2 = value} }
     */
    public static String toString(final Bundle bundle)
    {
        if (BundleScrubber.scrub(bundle))
        {
            return "bad"; //$NON-NLS-1$
        }

        if (null == bundle)
        {
            return "null"; //$NON-NLS-1$
        }

        if (bundle.keySet().isEmpty())
        {
            return "empty"; //$NON-NLS-1$
        }

        final Set<String> sorted = new TreeSet<String>(new BundleKeyComparator());
        sorted.addAll(bundle.keySet());

        final StringBuilder buffer = new StringBuilder();
        for (final String key : sorted)
        {
            if (buffer.length() > 0)
            {
                buffer.append(", "); //$NON-NLS-1$
            }

            final String keyDescription = null == key ? "null" : key; //$NON-NLS-1$

            String valueDescription = null;

            final Object value = bundle.get(key);
            if (null != value)
            {
                if (value instanceof Bundle)
                {
                    valueDescription = toString((Bundle) value);
                }
                else
                {
                    final Class<?> valueClass = value.getClass();

                    if (valueClass.isArray())
                    {
                        final Class<?> componentType = valueClass.getComponentType();
                        if (componentType.isPrimitive())
                        {
                            valueDescription = (String) Reflector.tryInvokeStatic(CLASS_ARRAYS, METHOD_TOSTRING,
                                    new Class[] { valueClass }, new Object[] { value });
                        }
                        else
                        {
                            valueDescription = (String) Reflector.tryInvokeStatic(CLASS_ARRAYS, METHOD_DEEPTOSTRING,
                                    new Class[] { Object[].class }, new Object[] { value });
                        }
                    }
                    else
                    {
                        valueDescription = value.toString();
                    }

                }
            }

            buffer.append(String.format(Locale.US, "{%s = %s}", keyDescription, valueDescription)); //$NON-NLS-1$
        }

        return buffer.toString();
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private BundlePrinter()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
