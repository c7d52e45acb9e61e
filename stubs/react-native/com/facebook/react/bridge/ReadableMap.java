// Stand-in for React Native's ReadableMap: only the members this module calls.
package com.facebook.react.bridge;

public interface ReadableMap {
    double getDouble(String name);

    int getInt(String name);
}
