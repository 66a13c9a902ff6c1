/*
 * Maps an order status string to display resources: a string resource id plus resolved text and
 * background colours, each found by a resource name built from a fixed prefix and the status.
 * getOrderStatusStruct builds an entry once per status and caches it in a static map shared by all
 * callers, so later calls for the same status return the same object without reading resources
 * again. A status with no colour resource falls back to the "other" colours; one with no string
 * resource gets id 0.
 */
package com.telvezo.struct;

import android.content.Context;
import android.content.res.Resources;

import com.telvezo.util.Util;

import java.io.Serializable;
import java.util.HashMap;

public class OrderStatusStruct implements Serializable {

	private static String backgroundColorPrefix = "background_color_order_status_";
	private static String colorPrefix = "text_color_order_status_";
	/**
	 * Created lazily on first lookup and keyed by the exact status string, so values that differ
	 * only in case get separate entries. Nothing in this class removes entries.
	 */
	public static HashMap<String, OrderStatusStruct> orderStatusStructMap;
	private static String statusPrefix = "order_status_";
	private int statusBackgroundColor;
	private int statusColor;
	private int statusStringId;

	public static OrderStatusStruct getOrderStatusStruct(Context context, String orderStatus) {
		
		if (orderStatusStructMap == null) {
			orderStatusStructMap = new HashMap<String, OrderStatusStruct>();
		}

		OrderStatusStruct statusStruct
		;

		if (orderStatusStructMap.containsKey(orderStatus)) {
			statusStruct = orderStatusStructMap.get(orderStatus);
		} else {
			statusStruct = new OrderStatusStruct();
			
			Resources resources = context.getResources();
			
			int resourceId = Util.getResourceId(context, "string", statusPrefix + orderStatus);
			// A missing string resource leaves the id at 0, which callers can test for before
			// using it; for example status "X" looks up "order_status_X".
			int stringId = resourceId > 0 ? resourceId : 0;
			statusStruct.setStatusStringId(stringId);
			
			int color = Util.getResourceId(context, "color", colorPrefix + orderStatus);
			// Falls back to the colour named with the "other" suffix when the status-specific one
			// is absent: a missing "text_color_order_status_X" uses
			// "text_color_order_status_other".
			int colorId = color > 0 ? color : Util.getResourceId(context, "color", colorPrefix + "other");
			// Stores the resolved colour value, not the resource id, so the cached entry keeps the
			// colour read through the context passed on the first lookup.
			statusStruct.setStatusColor(resources.getColor(colorId));

			int backgroundColor = Util.getResourceId(context, "color", backgroundColorPrefix + orderStatus);
			int backgroundColorId = backgroundColor > 0 ? backgroundColor : Util.getResourceId(context, "color", backgroundColorPrefix + "other");
			statusStruct.setStatusBackgroundColor(resources.getColor(backgroundColorId));

			// The entry is cached only after all three values are set, so every later call for
			// this status reuses them.
			orderStatusStructMap.put(orderStatus, statusStruct);

		}

		return statusStruct;
	}

	public int getStatusBackgroundColor() {
		return statusBackgroundColor;
	}

	public int getStatusColor() {
		return statusColor;
	}
	
	public int getStatusStringId() {
		return statusStringId;
	}

	public void setStatusBackgroundColor(int statusBackgroundColor) {
		this.statusBackgroundColor = statusBackgroundColor;
	}

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}

	public void setStatusStringId(int statusStringId) {
		this.statusStringId = statusStringId;
	}
}
