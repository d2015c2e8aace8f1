// Stand-in for Play Core's AppUpdateManager: b() (getAppUpdateInfo) reports no update; c(...) (startUpdateFlowForResult) starts nothing; a(listener) (unregisterListener) has nothing to remove.
package x5;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

public class b_2 {
    public Task<a_2> b() {
        return new Task<>(new a_2());
    }

    public boolean c(a_2 info, int updateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return false;
    }

    public void a(b6.b_2 listener) {
    }
}
