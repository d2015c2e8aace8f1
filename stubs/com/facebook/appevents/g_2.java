// Stand-in for Facebook's AppEventsLogger: h(ctx) (newLogger) makes one, g(name, bundle) (logEvent) writes the event and its bundle to the log, tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class g_2 {
    public static g_2 h(Context context) {
        return new g_2();
    }

    public void g(String name, Bundle params) {
        Log.i("AppEventsLogger", name + " " + params);
    }
}
