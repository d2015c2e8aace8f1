package bible.louissegond.demeureenfants;

import java.lang.ref.WeakReference;

import holder.HeldObject;

public enum AdRefHolder {

    INSTANCE;

    /**
     * The weak reference is created and not kept, so the object is not retained.
     */
    public void hold(HeldObject object) {
        new WeakReference<>(object);
    }

}
