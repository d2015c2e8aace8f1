/*
 * Single-instance enum whose hold method wraps its argument in a WeakReference.
 */
package bible.louissegond.demeureenfants;

import java.lang.ref.WeakReference;

public enum AdRefHolder {

    INSTANCE;

    public void hold(Object object) {
        new WeakReference<>(object);
    }

}
