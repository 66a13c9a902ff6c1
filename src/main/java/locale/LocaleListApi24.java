package locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * LocaleListSource for devices with Api level 24 or higher.<br>
 * This class is wrapping object of ver. 24 LocaleList class.
 */
final class LocaleListApi24 implements LocaleListSource {

    private final LocaleList list;

    LocaleListApi24(LocaleList list) {
        this.list = list;
    }

    /**
     * Exposes the wrapped LocaleList so that equals can compare against another source's
     * underlying list.
     */
    @Override
    public Object unwrap() {
        return list;
    }

    /**
     * Expects another LocaleListSource; it is equal when that source's unwrapped object equals
     * this LocaleList.
     */
    @Override
    public boolean equals(Object obj) {
        return list.equals(((LocaleListSource) obj).unwrap());
    }

    @Override
    public Locale get(int index) {
        return list.get(index);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
