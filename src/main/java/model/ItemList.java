package model;

import java.util.ArrayList;
import java.util.List;

/** The raw values filed under one field id of a quote update. */
public class ItemList {

	private final List<ItemEntry> items = new ArrayList<ItemEntry>();

	public void add(ItemEntry entry) {
		items.add(entry);
	}

	public ItemEntry get(int index) {
		return items.get(index);
	}

	public List<ItemEntry> getItems() {
		return items;
	}

	public List<ItemEntry> getEntries() {
		return items;
	}
}
