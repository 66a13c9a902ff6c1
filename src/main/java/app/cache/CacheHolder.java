package app.cache;

import java.util.HashMap;
import java.util.Map;

/** Values that the parsers build up across updates, per code (key) and field id. */
public class CacheHolder {

	private static final Map<String, CacheHolder> holders = new HashMap<String, CacheHolder>();
	private final Map<String, Object> map = new HashMap<String, Object>();

	public static synchronized CacheHolder forKey(String key) {
		CacheHolder holder = holders.get(key);
		if (holder == null) {
			holder = new CacheHolder();
			holders.put(key, holder);
		}
		return holder;
	}

	public static CacheHolder get(String key) {
		return forKey(key);
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
