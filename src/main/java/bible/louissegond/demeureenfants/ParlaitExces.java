package bible.louissegond.demeureenfants;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import base.BaseActivity;

/**
 * Opened from a notification. It applies the stored modType (default 1), logs the open,
 * forwards to the settings screen and closes.
 */
public class ParlaitExces extends BaseActivity {

    SharedPreferences prefs;
    int modType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        modType = prefs.getInt("modType", 1);

        AppCompatDelegate.setDefaultNightMode(modType);

        Analytics.INSTANCE.logEvent(this, "Settings", "Open", "From notification");

        Intent intent = new Intent(this, PrierMarchez.class);
        // The settings screen is dropped from history once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
