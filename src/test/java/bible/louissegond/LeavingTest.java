package bible.louissegond;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import bible.louissegond.demeureenfants.AdManager;
import bible.louissegond.demeureenfants.InterstitialAdManager;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;
import com.google.android.gms.ads.nativead.NativeAdView;

import static bible.louissegond.BooksTest.prefs;
import static bible.louissegond.BooksTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exit dialog and its reminder, and the ads shown to users who are not premium. */
public class LeavingTest extends AppTest {

    @Before
    public void noAdYet() {
        // Both managers are singletons that outlive an activity. Clearing them keeps an ad loaded
        // in one test from counting in the next.
        AdManager.INSTANCE.interstitialAd = null;
        InterstitialAdManager.INSTANCE.interstitialAd = null;
    }

    /** Back on home, then the exit dialog's button. */
    private static Dialog back(ExcrementsJerusalem home, int button) {
        home.onBackPressed();
        // The dialog that onBackPressed just showed.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(button).performClick();
        return exit;
    }

    /** How many times an interstitial of that network was shown and closed (its analytics event). */
    private static int adsClosed(String network) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Matches the network name plus a space as a prefix, so "Admob" and "Facebook_Ads" are
            // counted apart.
            if (item.msg.startsWith(network + " ") && item.msg.contains("Interstitial") && item.msg.contains("Closed")) n++;
        }
        return n;
    }

    /** The verse image's ad slot holds an ad (it starts with the hidden web banner only). */
    private static boolean adSlotFilled() throws InterruptedException {
        LieuxTsibeon verse = start(LieuxTsibeon.class, new Intent());
        run(500);
        ViewGroup slot = verse.findViewById(R.id.vechouentBenissiez);
        // Only an ad view in first place counts; the hidden web banner alone reads as empty.
        return slot.getChildAt(0) instanceof NativeAdView;
    }

    @Test
    public void leaving() throws Exception {
        ready();
        ExcrementsJerusalem home = BooksTest.home();
        Dialog exit = back(home, R.id.no);
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        // "more" opens the ymarchentPlainte link and also finishes home.
        back(home, R.id.more);
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(home.getString(R.string.ymarchentPlainte), link.getDataString());
        assertTrue(home.isFinishing());

        home = BooksTest.home();
        back(home, R.id.yes);
        assertTrue(home.isFinishing());
        // A plain yes with no ad conditions leaves "exits" unwritten.
        assertFalse(prefs().contains("exits"));
    }

    @Test
    public void ads() throws Exception {
        ready();
        // inters 1 picks the AdMob interstitial and inters 2 the Facebook one, as the assertions
        // show. timesApp 2 is more than one start, and natives and nat fill the ad slot.
        prefs().edit().putInt("inters", 1).putInt("timesApp", 2).putInt("natives", 2).putInt("nat", 1).commit();
        ExcrementsJerusalem home = BooksTest.home();
        assertNotNull(AdManager.INSTANCE.interstitialAd);
        assertTrue(adSlotFilled());

        back(home, R.id.yes);
        assertEquals(1, adsClosed("Admob"));
        // Each reminder shown takes one exit: 1 after this one, 0 after the next.
        assertEquals(1, prefs().getInt("exits", 0));
        assertTrue(home.isFinishing());

        // Started again (a new process: no AdMob ad) with the Facebook network.
        noAdYet();
        // Reset together with the ad managers so the next home acts as a fresh process.
        AntipatrisSurvecurent.interstitialLoaded = false;
        prefs().edit().putInt("inters", 2).commit();
        back(BooksTest.home(), R.id.yes);
        assertEquals(1, adsClosed("Facebook_Ads"));
        assertEquals(0, prefs().getInt("exits", -1));
    }

    /** Premium users are asked for no ad: no interstitial of either network, an empty ad slot. */
    @Test
    public void adsOnlyForUsersWhoAreNotPremium() throws Exception {
        ready();
        prefs().edit().putInt("natives", 2).putInt("nat", 1).commit();
        // The same steps run with premium off, then on; the ads must exist exactly when premium is
        // off.
        for (boolean premium : new boolean[]{false, true}) {
            prefs().edit().putBoolean("isPurchased", premium).putInt("inters", 1).commit();
            noAdYet();
            BooksTest.home();
            assertEquals("AdMob, premium " + premium, !premium, AdManager.INSTANCE.interstitialAd != null);
            prefs().edit().putInt("inters", 2).commit();
            BooksTest.home();
            assertEquals("Facebook, premium " + premium, !premium, InterstitialAdManager.INSTANCE.interstitialAd != null);
            assertEquals("ad slot, premium " + premium, !premium, adSlotFilled());
        }
    }

    /**
     * The reminder (one exit fewer, the interstitial) comes only with exits left, ads possible
     * (online, not premium) and more than one start; otherwise yes just leaves.
     */
    @Test
    public void exitReminderConditions() throws Exception {
        ready();
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Columns are exits, isPurchased, timesApp and online. Each case breaks one condition: no
        // exits, premium, one start, offline.
        Object[][] cases = {{0, false, 2, true}, {2, true, 2, true}, {2, false, 1, true}, {2, false, 2, false}};
        for (Object[] c : cases) {
            prefs().edit().putInt("inters", 1).putInt("exits", (Integer) c[0]).putBoolean("isPurchased", (Boolean) c[1])
                    .putInt("timesApp", (Integer) c[2]).commit();
            // A null active network means offline.
            shadowOf(net).setActiveNetworkInfo((Boolean) c[3] ? net.getActiveNetworkInfo() : null);
            ExcrementsJerusalem home = BooksTest.home();
            back(home, R.id.yes);
            String at = java.util.Arrays.toString(c);
            assertTrue(at, home.isFinishing());
            // exits unchanged and no AdMob close together show that no reminder was given.
            assertEquals(at, c[0], prefs().getInt("exits", -1));
            assertEquals(at, 0, adsClosed("Admob"));
        }
    }
}
