package com.twofortyfouram.spackle;

import android.content.Context;
import android.content.pm.PackageManager;

import net.jcip.annotations.ThreadSafe;

/**
 * Information about the build of the running application.
 * <p>
 * Stand-in for this class of android-spackle 2.0.3, which doesn't run here (see README).
 */
@ThreadSafe
public final class AppBuildInfo
{
    /**
     * @param context Application context.
     * @return the versionCode of the application, or 0 if the package manager does not know it.
     */
    public static int getVersionCode(final Context context)
    {
        try
        {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private AppBuildInfo()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
