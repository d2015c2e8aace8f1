/*
 * Picks, off the main thread, the newest last known location across the enabled providers, and
 * stores it in a static field on the main thread when one is found. The activity is held weakly so
 * a finished activity can be collected. If the activity is gone, the permission is missing or
 * there is no location service, the task yields null and nothing is stored.
 */
package r1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import bible.louissegond.AntipatrisSurvecurent;

/**
 * Started by the splash when online: keeps the device's last known location (if the coarse
 * location permission is granted) in AntipatrisSurvecurent.lastLocation for the ad requests.
 */
public class LastLocationTask extends AsyncTask<Void, Void, Location> {

    private final WeakReference<Activity> activityRef;

    public LastLocationTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Location doInBackground(Void... params) {
        Activity activity = activityRef.get();
        if (activity == null) return null;
        Context ctx = activity.getApplicationContext();
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        try {
            // The most recent fix among the enabled providers.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // A location with a later getTime replaces the best; times 500 and 800 keep the
                // one at 800.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    @Override
    protected void onPostExecute(Location location) {
        if (location != null) AntipatrisSurvecurent.lastLocation = location;
    }
}
