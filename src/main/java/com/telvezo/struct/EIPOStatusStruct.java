/*
 * Maps an application status string to a pair of Android resource ids, one color and one string,
 * and caches the pair per status in a static map. The ids come from Util.getResourceId using a
 * fixed name prefix plus the status, with the OTHER entries used when that lookup returns a
 * negative id.
 */
package com.telvezo.struct;

import android.content.Context;

import com.telvezo.util.Util;

import java.io.Serializable;
import java.util.HashMap;

public class EIPOStatusStruct implements Serializable {

	private static final String eipoStatusPrefix = "eipoapplications_status_";
	private static final String eipoColorPrefix = "text_color_eipo_status_";
	private static HashMap<String, EIPOStatusStruct> eipoStatusStructMap;

	// Cached per status; falls back to the "OTHER" resources when no status-specific one exists.
	public static EIPOStatusStruct getEIPOStatusStruct(Context context, String status) {
		// The map is created on first use and kept for the life of the class, so ids resolved with
		// the first context are reused for every later call.
		if (eipoStatusStructMap == null) {
			eipoStatusStructMap = new HashMap<>();
		}
		EIPOStatusStruct struct;
		if (eipoStatusStructMap.containsKey(status)) {
			struct = eipoStatusStructMap.get(status);
		} else {
			struct = new EIPOStatusStruct();
			// For status ABC, the lookup uses text_color_eipo_status_ABC, and falls back to
			// text_color_eipo_status_OTHER when the id is negative. A null status is concatenated
			// as "null".
			int id = Util.getResourceId(context, "color", eipoColorPrefix + status);
			struct.setePIOColorResource(id < 0 ? Util.getResourceId(context, "color", eipoColorPrefix + "OTHER") : id);
			id = Util.getResourceId(context, "string", eipoStatusPrefix + status);
			struct.setePIOStringResource(id < 0 ? Util.getResourceId(context, "string", eipoStatusPrefix + "OTHER") : id);
			// The fallback result is cached too, so an unknown status is looked up only once.
			eipoStatusStructMap.put(status, struct);
		}
		return struct;
	}

	private int ePIOColorResource;
	private int ePIOStringResource;

	public int getePIOColorResource() {
		return ePIOColorResource;
	}

	public int getePIOStringResource() {
		return ePIOStringResource;
	}

	public void setePIOColorResource(int ePIOColorResource) {
		this.ePIOColorResource = ePIOColorResource;
	}

	public void setePIOStringResource(int ePIOStringResource) {
		this.ePIOStringResource = ePIOStringResource;
	}

}
