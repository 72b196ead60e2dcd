package ch.pala.resources.utilities;

import com.google.android.gms.auth.api.Auth;

import ch.pala.resources.c0.BillingListener;

/**
 * The shop's billing. No store can be reached from here, so nothing is ever bought: every query
 * tells the listener that.
 */
public class BillingManager {

    private static BillingManager instance;
    private BillingListener listener;

    public static BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    public void attach(BillingListener listener) {
        this.listener = listener;
    }

    /** The store needs the device's Google account; connected, it restores the purchases: none. */
    public void connect() {
        if (Auth.getSignInAccount() == null) {
            listener.onBillingDisconnected();
            return;
        }
        listener.onBillingConnected();
        listener.onPurchasesRestored();
    }
}
