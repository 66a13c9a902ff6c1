/*
 * Holds two integer resource identifiers, assigned once in the static initializer.
 */
package app.res2;

public final class ResourceIds {

    public static final int FIRST_RESOURCE;

    public static final int SECOND_RESOURCE;

    static {
        FIRST_RESOURCE = 2131231282;
        SECOND_RESOURCE = 2131232445;
    }
}
