// Stand-in for Play Core's InstallStateUpdatedListener: l(state) (onStateUpdate).
package b6;

import com.google.android.play.core.install.InstallState;

public interface b_2 {
    void l(InstallState state);
}
