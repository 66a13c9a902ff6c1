/*
 * Keeps a private copy of the locales. get out of range returns null instead of throwing. equals,
 * hashCode and toString compare and print the array element by element.
 */
package locale;

import java.util.Arrays;
import java.util.Locale;

/**
 * LocaleListSource for devices below Api level 24, where android.os.LocaleList does not exist:
 * the locales are kept in an array.
 */
final class LocaleListLegacy implements LocaleListSource {

    private final Locale[] list;

    LocaleListLegacy(Locale... list) {
        // Cloned so later changes to the caller's array do not alter this list.
        this.list = list.clone();
    }

    @Override
    public Object unwrap() {
        // Below API 24 there is no platform LocaleList to hand back.
        return null;
    }

    @Override
    public Locale get(int index) {
        // get(2) on a two-locale list returns null.
        return (index >= 0 && index < list.length) ? list[index] : null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another LocaleListLegacy holding the same locales in the same order.
        return obj instanceof LocaleListLegacy && Arrays.equals(list, ((LocaleListLegacy) obj).list);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(list);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.length; i++) {
            // For example, "[en_US,fr_FR]".
            sb.append(i > 0 ? "," : "").append(list[i]);
        }
        return sb.append("]").toString();
    }
}
