package com.telvezo.struct;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import app.server.ServerSession;

/**
 * Static registry of order types, built from ServerSession.supportedOrderTypes and shared by every
 * caller.
 */
public class OrderTypeStruct implements Serializable {

	/**
	 * Counts down from -1 so that codes outside the server list get negative positions. Those
	 * never collide with list positions 0..n-1.
	 */
	private static int index = -1;
	private static final int orderTypeArry = R.array.OrdTypeArraySuffix;
	private static ArrayList<String> orderTypeList;
	private static HashMap<String, OrderTypeStruct> orderTypeMap;
	private static final String orderTypePrefix = "order_type_";
	private static Resources res;
	
	/**
	 * Drops both caches so the next call rebuilds them from the current supportedOrderTypes. Call this
	 * after supportedOrderTypes changes, because the map is otherwise built only once.
	 */
	public static void cleanOrderTypeData(){
		if (orderTypeList != null){
			orderTypeList.clear();
			orderTypeList = null;
		}
		
		if (orderTypeMap != null){
			orderTypeMap.clear();
			orderTypeMap = null;
		}
	}

	/**
	 * Rebuilds orderTypeList on every call, in supportedOrderTypes order, so spinner position i matches
	 * the key used by getOrderTypeStruct(int, Context). Every pending name must already have a map
	 * entry; otherwise the lookup returns null and getting its string id throws.
	 */
	public static ArrayAdapter<String> getArrayAdapter(Context context) {
		orderTypeList = new ArrayList<String>();
		
		if (ServerSession.supportedOrderTypes.size() > 0) {
			orderTypeList.addAll(ServerSession.supportedOrderTypes);
		}

		int pendingArrSize = orderTypeList.size();
		String[] orderTypeStringArr = new String[pendingArrSize];

		if (orderTypeMap == null) {
			orderTypeMap = setOrderTypeMap(context);
		}

		for (int i=0; i<pendingArrSize; i++) {
			OrderTypeStruct orderTypeStruct = orderTypeMap.get(orderTypeList.get(i));
			orderTypeStringArr[i] = context.getResources().getString(orderTypeStruct.getOrderTypeStringId());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.my_spinner_text, orderTypeStringArr);
		adapter.setDropDownViewResource(R.layout.myspinner_item);

		return adapter;
	}

	/**
	 * Needs getArrayAdapter to have run first so that orderTypeList exists. The position must lie
	 * within that list.
	 */
	public static OrderTypeStruct getOrderTypeStruct(int position, Context context) {

		if (res == null) {
			res = context.getResources();
		}

		if (orderTypeMap == null) {
			orderTypeMap = setOrderTypeMap(context);
		}

		String key = orderTypeList.get(position);

		return orderTypeMap.get(key);
	}

	public static OrderTypeStruct getOrderTypeStruct(String orderCode, Context context) {

		if (orderTypeMap == null) {
			orderTypeMap = setOrderTypeMap(context);
		}

		// Codes not known yet are added on demand with the next negative position. The string id
		// is stored without checking whether the resource exists.
		if (!orderTypeMap.containsKey(orderCode) || orderTypeMap.get(orderCode) == null) {
			OrderTypeStruct orderTypeStruct = new OrderTypeStruct();
			orderTypeStruct.setOrderTypeCode(orderCode);
			orderTypeStruct.setOrderTypePosition(index--);
			int resId = Util.getResourceId(context, "string", orderTypePrefix + orderCode);
			orderTypeStruct.setOrderTypeStringId(resId);
			
			orderTypeMap.put(orderCode, orderTypeStruct);
		}

		
		return orderTypeMap.get(orderCode);
	}

	private static HashMap<String, OrderTypeStruct> setOrderTypeMap(Context context) {

		// Positions 0..n-1 follow the order of supportedOrderTypes. An empty supportedOrderTypes gives an empty
		// map.
		if (orderTypeMap == null) {
			orderTypeMap = new HashMap<String, OrderTypeStruct>();
			
			// Build the map from the order types supplied by the server
			if (ServerSession.supportedOrderTypes.size() > 0) {
				for (int i = 0; i< ServerSession.supportedOrderTypes.size(); i++) {
					OrderTypeStruct orderTypeStruct = new OrderTypeStruct();
					orderTypeStruct.setOrderTypeCode(ServerSession.supportedOrderTypes.get(i));
					orderTypeStruct.setOrderTypePosition(i);
					int resId = Util.getResourceId(context, "string", orderTypePrefix + ServerSession.supportedOrderTypes.get(i));
					orderTypeStruct.setOrderTypeStringId(resId);

					orderTypeMap.put(ServerSession.supportedOrderTypes.get(i), orderTypeStruct);
				}
			}

		}

		return orderTypeMap;
	}

	private String orderTypeCode = "";
	private int orderTypePosition;

	private int orderTypeStringId;

	public String getOrderTypeCode() {
		return orderTypeCode;
	}

	public int getOrderTypePosition() {
		return orderTypePosition;
	}

	public int getOrderTypeStringId() {
		return orderTypeStringId;
	}

	public void setOrderTypeCode(String orderTypeCode) {
		this.orderTypeCode = orderTypeCode;
	}

	public void setOrderTypePosition(int orderTypePosition) {
		this.orderTypePosition = orderTypePosition;
	}

	public void setOrderTypeStringId(int orderTypeStringId) {
		this.orderTypeStringId = orderTypeStringId;
	}
}
