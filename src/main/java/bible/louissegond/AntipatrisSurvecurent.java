package bible.louissegond;

import android.app.Application;
import android.content.Context;
import android.location.Location;

/**
 * The application: keeps the application context and the state shared by the screens.
 */
public class AntipatrisSurvecurent extends Application {

    // Text mode passed to AppUtils.applyTextMode, from pref "pazwmarcherMultitude".
    public static String fontFamily = "DEFAULT";
    // The database has been copied and is ready.
    public static boolean introSeen;
    /**
     * Reset to 0 by AppUtils.clearSession when the user leaves.
     */
    public static int counter;
    // Last known location, set by r1.LastLocationTask and read by the ad requests.
    public static Location lastLocation;
    /**
     * These statics live only as long as the process, so the once-per-process checks in AppUtils
     * start over after it is killed.
     */
    public static boolean adsInitialized;
    public static boolean trackingInitialized;
    public static boolean interstitialLoaded;
    /**
     * interstitialLoadAttempts and facebookErrorCount go back to 0 in AppUtils.updateData.
     */
    public static int interstitialLoadAttempts;
    public static int facebookErrorCount;
    public static boolean facebookAdsEnabled;
    public static boolean admobAdsEnabled;
    public static int backgroundState;
    public static boolean splashStarted;

    /**
     * Null until onCreate runs. getAdConfig checks for that.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    // Interstitial network from the remote configuration: 0 none, 1 AdMob, 2 Facebook.
    public static int getAdConfig() {
        // With no context yet there is nothing to read, so no interstitial network.
        if (appContext == null) return 0;
        return appContext.getSharedPreferences("BiblePreferences", MODE_PRIVATE).getInt("inters", 0);
    }

    // Number of app starts, counted by the splash.
    public int getOpenCount() {
        // Same "BiblePreferences" file that AppUtils.getPreferences opens.
        return getSharedPreferences("BiblePreferences", MODE_PRIVATE).getInt("timesApp", 0);
    }
}
