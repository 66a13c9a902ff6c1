package locale;

import java.util.Locale;

/**
 * The locale list that a LocaleListCompat wraps: the platform LocaleList from API 24
 * (LocaleListApi24), a plain array before that (LocaleListLegacy).
 */
interface LocaleListSource {

    /**
     * The platform object behind this source, or null when there is none.
     */
    Object unwrap();

    Locale get(int index);
}
