package locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Compatible version of LocaleList class.<br>
 * This class contains LocaleListSource object. Objects of this class are wrapping either
 * Android's LocaleList or a legacy locale source depending on platform version.<br>
 *
 * @see LocaleListApi24
 * @see LocaleListLegacy
 */
public final class LocaleListCompat {

    private LocaleListSource impl;

    private LocaleListCompat(LocaleListSource impl) {
        this.impl = impl;
    }

    /**
     * Built through forLocales with no arguments, so it is an empty list of whichever kind the
     * running platform gets.
     */
    private static final LocaleListCompat EMPTY = forLocales();

    /**
     * Splits on "-" if present, otherwise on "_"; a string with neither becomes a language-only
     * Locale. Only the first three parts are used, e.g. "en-US-POSIX-x" gives en, US, POSIX.
     */
    static Locale parseLanguageTag(String tag) {
        if (tag.contains("-")) {
            // Limit -1 keeps trailing empty parts, so "en-" gives two parts with an empty country.
            String[] parts = tag.split("-", -1);
            if (parts.length > 2) {
                return new Locale(parts[0], parts[1], parts[2]);
            } else if (parts.length > 1) {
                return new Locale(parts[0], parts[1]);
            } else if (parts.length == 1) {
                return new Locale(parts[0]);
            }
        } else if (!tag.contains("_")) {
            return new Locale(tag);
        } else {
            String[] parts = tag.split("_", -1);
            if (parts.length > 2) {
                return new Locale(parts[0], parts[1], parts[2]);
            } else if (parts.length > 1) {
                return new Locale(parts[0], parts[1]);
            } else if (parts.length == 1) {
                return new Locale(parts[0]);
            }
        }

        throw new IllegalArgumentException("Can not parse language tag: [" + tag + "]");
    }

    /**
     * Creates a new {@link LocaleListCompat}, containing the {@code list} provided.
     */
    public static LocaleListCompat forLocales(Locale... list) {

        // LocaleList exists only from API 24; older platforms get the legacy source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return wrap(new LocaleList(list));
        } else {
            return new LocaleListCompat(new LocaleListLegacy(list));
        }
    }


    /**
     * Creates a new {@link LocaleListCompat}, containing the {@code list} provided.
     */
    public static LocaleListCompat wrap(LocaleList list) {
        // Always uses the API 24 source, so the argument can only exist on API 24 or higher.
        return new LocaleListCompat(new LocaleListApi24(list));
    }

    /**
     * Returns Locale at the given index.
     *
     * @param index The index to retrieve.
     */
    public Locale get(int index) {
        return impl.get(index);
    }

    @Override
    public boolean equals(Object obj) {

        // Equality and hash code come from the wrapped sources, so two wrappers are equal exactly
        // when their sources are.
        if (obj instanceof LocaleListCompat) {
            if (impl.equals(((LocaleListCompat) obj).impl)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
