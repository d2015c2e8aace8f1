// Stand-in for anjlab's BillingProcessor: it initializes, but nothing can be bought here, so a subscribe always ends in the error callback.
package z1;

import android.app.Activity;
import android.content.Context;

import com.anjlab.android.iab.v3.PurchaseInfo;

public class c_2 {
    // IBillingHandler: e() onPurchaseHistoryRestored, k(...) onProductPurchased, m(...) onBillingError, o() onBillingInitialized.
    public interface o_2 {
        void e();

        void k(String productId, PurchaseInfo details);

        void m(int errorCode, Throwable error);

        void o();
    }

    // anjlab's Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
    private static final int BILLING_UNAVAILABLE = 3;

    private final o_2 handler;

    public c_2(Context context, String licenseKey, String merchantId, o_2 handler) {
        this.handler = handler;
    }

    // initialize
    public void M() {
        // This calls o() before M returns; anjlab's waits for the billing connection.
        handler.o();
    }

    // isIabServiceAvailable
    public static boolean O(Context context) {
        return true;
    }

    // isSubscriptionUpdateSupported
    public boolean T() {
        return true;
    }

    // subscribe: there is no store here, so the purchase fails.
    public boolean f0(Activity activity, String productId) {
        handler.m(BILLING_UNAVAILABLE, new IllegalStateException("billing is not available: nothing can be bought"));
        return false;
    }

    // release
    public void X() {
    }
}
