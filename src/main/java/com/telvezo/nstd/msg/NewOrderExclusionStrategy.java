package com.telvezo.nstd.msg;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves goodtillDate out of a NewOrderRequest's JSON; used when the date is empty (a day order).
 */
public class NewOrderExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == NewOrderRequest.class && f.getName().equals("goodtillDate");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
