package com.talrotia.chart.ui.ti;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type chart parameter.
 */
public class TiParameter implements Serializable {
	/**
	 * The Sma values.
	 */
	transient int[] smaValues = null;
	/**
	 * The Sma names.
	 */
	transient String[] smaNames = null;
	/**
	 * The Sub ti names.
	 */
	transient String[] subTiNames = null;
	/**
	 * The Para titles.
	 */
	transient Map<String, List<String>> paraTitles = new HashMap<String, List<String>>();
	/**
	 * The Line names.
	 */
	transient Map<String, String> lineNames = new HashMap<String, String>();
	/**
	 * The Ti nmae.
	 */
	private String TiNmae = null;
	/**
	 * The preferred line list.
	 */
	public  List<String> preferenceLinesList = new ArrayList<String>();

	/**
	 * setting target chart title parameter by key
	 *
	 * @param title the title
	 * @param name the line name
	 * @param value the value stored for the line name
	 */
	public void setPara(String title, String name, String value) {
		// paraTitles and lineNames are transient and start empty on a deserialized instance. Only
		// TiNmae and preferenceLinesList are serialized.
		List<String> list = paraTitles.get(title);
		if (list == null) {
			list = new ArrayList<String>();
			paraTitles.put(title, list);
		}
		boolean isExist = false;
		for (int i = 0; i < list.size(); i++) {
			// The duplicate check matches case, as lineNames keys do. For example,
			// setPara("T","MA","5") followed by setPara("T","ma","10") leaves the list as ["MA","ma"],
			// while lineNames holds both "MA"→5 and "ma"→10.
			if (name.equals(list.get(i))) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			list.add(name);
		}
		// lineNames is shared by all titles. The same name under two titles keeps one value, and
		// the last write wins.
		lineNames.put(name, value);
	}

	/**
	 * Remove title parameter by key
	 *
	 * @param title the title
	 */
	public void RemovePara(String title) {
		List<String> list = paraTitles.get(title);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// The names are removed even if another title still lists them.
				lineNames.remove(list.get(i));
			}
		}
		paraTitles.remove(title);

	}

	/**
	 * Gets line name.
	 *
	 * @param key the key
	 * @return the line name
	 */
	public String getLineName(String key) {
		// A null key returns null without a lookup.
		if (key == null) {
			return null;
		}
		return lineNames.get(key);
	}

	/**
	 * get chart Sma entity
	 *
	 * @return the sma values
	 */
	public int[] getSma() {
		// The stored array itself is returned, so changes the caller makes show here.
		return smaValues;
	}

	/**
	 * get chart Sma Name
	 *
	 * @return the sma names
	 */
	public String[] getSmaName() {
		return smaNames;
	}

	/**
	 * Get chart sub TI.
	 *
	 * @return the string [ ]
	 */
	public String[] getSubTiName() {
		return subTiNames;
	}

	/**
	 * Get main TI name.
	 *
	 * @return the string
	 */
	public String getTiNmae() {
		return TiNmae;
	}

	/**
	 * Get the line list registered under a title
	 *
	 * @param sub the sub
	 * @return the title
	 */
	public List<String> getTitle(String sub) {
		if (sub == null) {
			return null;
		}
		// Returns null for a title that was never set or has been removed.
		return paraTitles.get(sub);
	}

	/**
	 * Set chart Sma entity
	 *
	 * @param sma the sma
	 */
	public void setSma(int[] sma) {
		this.smaValues = sma;
	}

	/**
	 * Set chart Sma Name
	 *
	 * @param smaName the sma name
	 */
	public void setSmaName(String[] smaName) {
		this.smaNames = smaName;
	}

	/**
	 * Set sub TI name.
	 *
	 * @param subTiName the sub ti name
	 */
	public void setSubTiName(String[] subTiName) {
		this.subTiNames = subTiName;
	}

	/**
	 * Set main TI name.
	 *
	 * @param tiNmae the ti nmae
	 */
	public void setTiNmae(String tiNmae) {
		this.TiNmae = tiNmae;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		paraTitles = new HashMap<String, List<String>>();
		lineNames = new HashMap<String, String>();
	}
}
