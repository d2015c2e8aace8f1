/*
 * Holds one fixed integer resource identifier, set in a static initializer.
 */
package app.resources;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131165274;
    }
}
