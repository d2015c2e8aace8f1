package bible.louissegond.sauvesmaitre;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import bible.louissegond.ExcrementsJerusalem;

/**
 * Opened by the splash when permissions are missing (extras Perm_Location, Perm_State,
 * Perm_Overlay): asks for them, then goes on to the home screen whatever the answers.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the system re-delivers the pending request's result, so asking again
        // would prompt twice.
        if (savedInstanceState != null) return; // the request is already under way
        List<String> missing = new ArrayList<>();
        // A missing extra counts as granted, so only an explicit false makes this screen ask.
        if (!getIntent().getBooleanExtra("Perm_Location", true)) missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!getIntent().getBooleanExtra("Perm_State", true)) missing.add(Manifest.permission.READ_PHONE_STATE);
        // Below M permissions are granted at install, so nothing is asked and home opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (int i = missing.size() - 1; i >= 0; i--) {
                if (checkSelfPermission(missing.get(i)) == PackageManager.PERMISSION_GRANTED) missing.remove(i);
            }
            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), 1);
                return;
            }
        }
        goHome();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Home opens whatever was granted or denied; requestCode is not checked, as 1 is the only
        // request made.
        goHome();
    }

    private void goHome() {
        Intent home = new Intent(this, ExcrementsJerusalem.class);
        // Forwards the splash's "Ref" unchanged, null if it had none.
        home.putExtra("Ref", getIntent().getStringExtra("Ref"));
        startActivity(home);
        // The overlay settings screen opens over the home screen, so leaving it returns there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getIntent().getBooleanExtra("Perm_Overlay", true)
                && !Settings.canDrawOverlays(this)) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // no settings screen for it on this device
            }
        }
        // Finishing after both starts keeps this screen out of the back stack.
        finish();
    }
}
