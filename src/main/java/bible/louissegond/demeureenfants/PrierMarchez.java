/*
 * Settings screen: it styles the window, puts a custom title view in the action bar and hosts
 * SettingsFragment in its container. Each time it resumes, it blanks the "ExtraData" entry of its
 * own preferences.
 */
package bible.louissegond.demeureenfants;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;
import bible.louissegond.R;
import app.settings.SettingsFragment;

public class PrierMarchez extends BaseActivity {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        // Sets the exit animations, then the default back handling finishes the activity.
        overridePendingTransition(R.anim.ephratien_esprits, R.anim.tranquille_frappait);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poteaux_content);

        appUtils.applyWindowStyle(this, getWindow());

        // These preferences are named after this class's simple name.
        prefs = appUtils.getPreferences(this, getClass().getSimpleName());

        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the custom title is skipped and the fragment still loads.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(this);
            // Inflated with no parent; setCustomView then supplies its layout params.
            View mActionBarView = inflator.inflate(R.layout.beaucoup_pains, null);
            TextView mTitleView = mActionBarView.findViewById(R.id.wsamariePierre);

            actionBar.setCustomView(mActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            mTitleView.setText(getResources().getString(R.string.jneantDolives));
        }

        // Runs on every onCreate, so after a recreation the restored fragment is replaced by a new
        // one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment())
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Up closes the screen, but the item is still passed to the superclass, whose result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume, after onCreate has set prefs.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
