/*
 * Follows the remove-ads path from the settings menu to SubscriptionActivity. A buy tap that the
 * store refuses shows a toast and stores no purchase. A success is then fed straight to k with a
 * hand-built PurchaseInfo. The test then checks the stored purchase, the restart dialog, and that
 * a fresh launch keeps the purchase.
 */
package bible.louissegond;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import bible.louissegond.activities.SubscriptionActivity;
import bible.louissegond.demeureenfants.PrierMarchez;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Remove ads: the subscription screen, a purchase the store refuses, and one that goes through. */
public class SubscriptionTest extends AppTest {

    @Test
    public void subscription() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks go to a paused executor, so their background work runs only when runAll is
        // called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        PrierMarchez settings = start(PrierMarchez.class, new Intent());
        shadowOf(settings).clickMenuItem(R.id.menu_ads);
        SubscriptionActivity screen = follow(settings, SubscriptionActivity.class);

        screen.findViewById(R.id.buy).performClick();
        // Here the store refuses, which gives the ldelivrantBrebis toast and leaves isPurchased
        // false.
        assertEquals(app.getString(R.string.ldelivrantBrebis), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", 0);
        assertFalse(prefs.getBoolean("isPurchased", false));

        PurchaseInfo info = new PurchaseInfo();
        info.l = "signed-data";
        info.n = new PurchaseData();
        info.n.n = new Date(1700000000000L);
        info.n.q = "payload";
        String product = app.getString(R.string.xdevasteAccuserai);
        // The product id comes from the xdevasteAccuserai string, the same one the pattern below
        // expects.
        screen.k(product, info);
        assertTrue(prefs.getBoolean("isPurchased", false));
        // purchaseInfo is URL-safe Base64 of pipe-joined fields. The product, the payload, the
        // purchase time in milliseconds and the signed data appear among them in that order.
        String kept = new String(Base64.decode(prefs.getString("purchaseInfo", ""), Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(kept, kept.matches(".+\\|" + product + "\\|payload\\|.+\\|1700000000000\\|signed-data"));
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        // The restart dialog is the latest one shown and contains the fmisericordeElles view.
        assertNotNull(restart.findViewById(R.id.fmisericordeElles));
        background.runAll(); // the push registration a purchase sends ends within the test
        run(100);
        // the restart the dialog asks for: an online start keeps the purchase
        launch();
        // natives being present shows the configuration was applied on this start, and isPurchased
        // is still true.
        assertTrue(prefs.contains("natives"));
        assertTrue(prefs.getBoolean("isPurchased", false));
    }
}
