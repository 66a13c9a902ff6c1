/*
 * Wraps a key and a value in double quotes without escaping, e.g. ("P-TS-80", "") yields "P-TS-80"
 * and "", for hand-built JSON.
 */
package com.telvezo.util;

class QuotedPair {

    private String key;
    private String value;

    QuotedPair(String key, String value){
        this.key = "\"" + key + "\"";
        this.value = "\"" + value + "\"";
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
