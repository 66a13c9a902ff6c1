/*
 * Keeps named values in a synchronized Hashtable, so null keys or values throw. get casts to the
 * caller's type without a check, so a mismatch fails where the result is used.
 */
package app.buffer;

import java.util.Hashtable;

public class PropertyStore {
    private Hashtable<String, Object> store = new Hashtable<>();

    public <T> T get(String str) {
        return (T) this.store.get(str);
    }

    public void put(String str, Object obj) {
        this.store.put(str, obj);
    }
}
