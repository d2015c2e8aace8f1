/*
 * Runs a subscription purchase screen built around a z1.c_2 instance and records a completed
 * purchase in local preferences. onCreate reads the product id and key from string resources,
 * opens a preference store named after this class, creates the instance and calls M on it; o sets
 * the ready flag, and the buy button calls f0 only when readiness, connectivity and two further
 * checks all pass. k stores an encoded purchase record plus a purchased flag, calls registerDevice
 * and shows a dialog whose button schedules DerobentAllerent and ends the process, while m logs a
 * failure and shows a toast. onPause and onDestroy each call X on the instance and drop it.
 */
package bible.louissegond.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import base.BaseActivity;
import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.leursfait.RendaientReveille;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.sauvesmaitre.DerobentAllerent;

import com.anjlab.android.iab.v3.PurchaseInfo;

public class SubscriptionActivity extends BaseActivity implements z1.c_2.o_2 {

    /**
     * Created only in onCreate and set to null by onPause or onDestroy, whichever runs first; the
     * null checks keep X from being called twice.
     */
    private z1.c_2 billing;

    private Context context;

    private AppCompatActivity activity;

    /**
     * Becomes true only through o, and stays false until then, so early taps on the buy button do
     * nothing.
     */
    private boolean billingReady;

    private String userId;

    private SharedPreferences preferences;

    /**
     * Static so the click listeners can read it by class name; each onCreate overwrites it from
     * resources.
     */
    private static String subscriptionId;

    private final Analytics analytics = Analytics.INSTANCE;

    private final AppUtils appUtils = AppUtils.INSTANCE;

    private int fontSize;

    public void e() {
    }

    private void showRestartDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) li.inflate(R.layout.portiere_questce, null);
        Button dismissButton = layout.findViewById(R.id.fmisericordeElles);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the dialog and restart
                dialog.dismiss();

                // FLAG_CANCEL_CURRENT drops any pending intent with the same request code 3432456,
                // so only the latest one is scheduled.
                final Intent intent = new Intent(SubscriptionActivity.this, DerobentAllerent.class);
                final PendingIntent pendingIntent = PendingIntent.getActivity(SubscriptionActivity.this, 3432456, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                final AlarmManager mgr = (AlarmManager) SubscriptionActivity.this.getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    // The alarm fires 100 ms after the current wall-clock time, which lets the
                    // process end before DerobentAllerent starts.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                }

                // Ends the whole process at once; the scheduled alarm is what brings the app back.
                System.exit(0);
            }
        });

        dialog.setContentView(layout);
        // Not cancelable, so Back cannot close it and only the button leads out.
        dialog.setCancelable(false);

        // Showing a dialog for an activity that is finishing would fail, so in that case the
        // dialog is skipped.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void k(String productId, PurchaseInfo details) {
        // With null details nothing is stored, logged or shown.
        if (details != null) {
            // billing succeed

            long purchaseTime = details.n.n.getTime();
            String developerPayload = details.n.q;
            String purchaseCode = String.valueOf(details.n.n);
            String purchaseData = details.l;
            String purchaseTimeString = String.valueOf(purchaseTime);

            // Six values joined by "|" in a fixed order; anything that later splits this record
            // must expect that same order.
            String purchaseInfo = userId + "|"
                    + productId + "|"
                    + developerPayload + "|"
                    + purchaseCode + "|"
                    + purchaseTimeString + "|"
                    + purchaseData;

            SharedPreferences.Editor editor = preferences.edit();
            // The record is stored only after appUtils.encode, next to the flag that onCreate
            // reads to disable the buy button.
            editor.putString("purchaseInfo", appUtils.encode(purchaseInfo));
            editor.putBoolean("isPurchased", true);
            editor.apply();

            RendaientReveille.getInstance().registerDevice(this);

            if (analytics != null) {
                analytics.logEvent(context, "Subscription", "Result", "Success");
            }

            showRestartDialog();
        }
    }

    /**
     * Logs the error text and shows a long toast; the uiAction argument is not read.
     */
    public void m(int uiAction, Throwable error) {
        if (analytics != null) {
            analytics.logEvent(context, "Subscription", "Result", "Error: " + error);
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ldelivrantBrebis), Toast.LENGTH_LONG).show();
    }

    public void o() {
        billingReady = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        boolean isPurchased;

        super.onCreate(bundle);
        setContentView(R.layout.tonnerres_leternel);

        AntipatrisSurvecurent.counter = 0;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        activity = this;

        appUtils.applyWindowStyle(this, getWindow());

        if (analytics != null) {
            analytics.logScreen(this, "Subscription");
        }

        subscriptionId = context.getResources().getString(R.string.xdevasteAccuserai);
        String billingKey = context.getResources().getString(R.string.pdominerNations);

        String preference = getClass().getSimpleName();
        // The store is named after this class's simple name, so its keys, fontSize included,
        // belong to this screen's preferences.
        preferences = appUtils.getPreferences(context, preference);

        isPurchased = preferences.getBoolean("isPurchased", false);
        userId = appUtils.getUserId(context);
        fontSize = preferences.getInt("fontSize", 0);

        // Written as 1 every time the screen is created, whether or not a purchase has been made.
        preferences.edit().putInt("removeAds", 1).apply();

        billing = new z1.c_2(context.getApplicationContext(), "", billingKey, this);
        billing.M();

        Button buyButton = findViewById(R.id.buy);
        // Only the stored flag is checked here, so a purchase recorded earlier keeps the button
        // disabled on later visits.
        if (isPurchased) {
            buyButton.setEnabled(false);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // All four conditions must hold, otherwise the tap does nothing and shows no
                // message; T is then checked before f0 receives the activity and product id.
                if (billing != null && appUtils.isConnected(context) && billingReady && z1.c_2.O(context.getApplicationContext())) {
                    if (billing.T()) {
                        billing.f0(activity, SubscriptionActivity.subscriptionId);
                    }
                }
            }
        });

        TextView manageSubscriptionButton = findViewById(R.id.idoctrineConsulteras);
        manageSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (appUtils.isConnected(context)) {
                    // Opens the store's subscription page for this product id and package, but
                    // only while connected.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                            + subscriptionId + "&package=" + context.getPackageName())));
                }
            }
        });
    }

    public void onDestroy() {
        if (billing != null) {
            billing.X();
            billing = null;
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        if (billing != null) {
            billing.X();
            billing = null;
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        String a = "1." + String.valueOf(fontSize) + "f";
        appUtils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(a));
        // Every resume overwrites ExtraData in this store.
        preferences.edit().putString("ExtraData", "").apply();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
