/*
 * Forwards app events to Firebase Analytics and the Facebook app-events logger. logEvent sends to
 * both and logScreen to Firebase only. A backend is used only after its init method has run, and
 * only while AppUtils allows analytics; a backend that was never set up is skipped without error.
 */
package bible.louissegond.demeureenfants;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum Analytics {
    INSTANCE;

    private static AppEventsLogger facebookLogger;
    private FirebaseAnalytics firebaseAnalytics;

    public void initFacebook(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);

    }

    /**
     * Firebase gets the category as the event name with spaces turned into underscores, so "Tool
     * service" becomes "Tool_service", along with Action and Label params. Facebook gets the
     * category unchanged, with one param keyed by the action's value and holding the label.
     */
    public void logEvent(Context context, String category, String action, String label) {
        if (AppUtils.INSTANCE.isAnalyticsAllowed(context)) {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", action);
                bundle.putString("Label", label);
                String name = category.replaceAll(" ", "_");
                firebaseAnalytics.logEvent(name, bundle);
            }
            if (facebookLogger != null) {
                Bundle params = new Bundle();
                params.putString(action, label);
                facebookLogger.logEvent(category, params);
            }
        }
    }

    public void initFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sent when Firebase is set up and isAnalyticsAllowed, as logEvent.
     */
    public void logScreen(Activity activity, String screenName) {
        if (firebaseAnalytics != null && AppUtils.INSTANCE.isAnalyticsAllowed(activity)) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            // getLocalClassName gives the activity's class name relative to the app package.
            bundle.putString("screen_class", activity.getLocalClassName());
            firebaseAnalytics.logEvent("screen_view", bundle);
        }

    }
}
