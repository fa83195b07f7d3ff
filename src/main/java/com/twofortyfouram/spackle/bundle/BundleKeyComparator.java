package com.twofortyfouram.spackle.bundle;

import java.util.Comparator;

import net.jcip.annotations.ThreadSafe;

/**
 * Orders {@link android.os.Bundle} keys alphabetically, with a null key first.
 * <p>
 * Stand-in for this class of android-spackle 2.0.3, which doesn't run here (see README).
 */
@ThreadSafe
final class BundleKeyComparator implements Comparator<String>
{
    @Override
    public int compare(final String lhs, final String rhs)
    {
        if (null == lhs)
        {
            return null == rhs ? 0 : -1;
        }

        if (null == rhs)
        {
            return 1;
        }

        return lhs.compareTo(rhs);
    }
}
