// Stand-in for React Native's ReadableArray: only the members this module calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
