// Stand-in for Play Core's AppUpdateInfo: no update is available (c() updateAvailability is 1, UPDATE_NOT_AVAILABLE; a(type) isUpdateTypeAllowed is false).
package x5;

public class a_2 {
    public int c() {
        return 1;
    }

    public boolean a(int updateType) {
        return false;
    }
}
