package de.valmebex.zeappwithdrawer.util;

/**
 * Legacy in-app billing helper. Billing runs through the Play Billing client in MainActivity; this
 * class only keeps the member MainActivity.onDestroy still calls. It opens no billing connection
 * and holds no state, so disposing it has nothing to release.
 */
public final class IabHelper {

    /**
     * Disposes this helper. It holds no billing connection or other state, so this does nothing.
     */
    public void disposeWhenFinished() {
    }
}
