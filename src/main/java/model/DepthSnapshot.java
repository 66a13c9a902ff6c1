package model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A futures depth: levels by key (source code and side), in arrival order. */
public class DepthSnapshot {

	private final Map<String, DepthLevel> levels = new LinkedHashMap<String, DepthLevel>();

	public void addLevel(String key, DepthLevel level) { levels.put(key, level); }
	public DepthLevel getLevel(String key) { return levels.get(key); }
	public Map<String, DepthLevel> getLevels() { return levels; }
	public int getLevelCount() { return levels.size(); }
}
