package com.soldevo.locale;

import net.jcip.annotations.ThreadSafe;

/**
 * Action and extra names of the plug-in host's public protocol.
 */
@ThreadSafe
public final class Intent
{
    /**
     * Action the host broadcasts to a plug-in's receiver to fire a saved setting.
     */
    public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"; //$NON-NLS-1$

    /**
     * Type: {@code Bundle}.
     * <p>
     * The plug-in's own settings, returned by the edit activity and passed back by the host on
     * edit and fire.
     */
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"; //$NON-NLS-1$

    /**
     * Type: {@code String}.
     * <p>
     * Short description of the setting that the host shows to the user.
     */
    public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"; //$NON-NLS-1$

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Intent()
    {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
