/*
 * Holds two fixed integer identifiers as public constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int ID_FIRST = 2130903079;
    public static final int ID_SECOND = 2130903251;
}
