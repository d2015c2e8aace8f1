// Stand-in for Play Core's AppUpdateInfo: no update is available (updateAvailability is 1, UPDATE_NOT_AVAILABLE; no update type is allowed).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
