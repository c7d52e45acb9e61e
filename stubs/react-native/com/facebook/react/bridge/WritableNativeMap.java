// Stand-in for React Native's WritableNativeMap, whose real put methods are native and can't run on
// a JVM: a plain map of the values put, readable as a ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements ReadableMap {
    private final HashMap<String, Number> mValues = new HashMap<>();

    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    @Override
    public double getDouble(String name) {
        // A missing key throws NullPointerException here, not React Native's NoSuchKeyException.
        return mValues.get(name).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return mValues.get(name).intValue();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
