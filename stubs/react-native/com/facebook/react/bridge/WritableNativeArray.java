// Stand-in for React Native's WritableNativeArray: a plain list of maps, readable as a ReadableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements ReadableArray {
    private final ArrayList<ReadableMap> mMaps = new ArrayList<>();

    public void pushMap(ReadableMap map) {
        // Accepts any map, unlike React Native's native-only pushMap.
        mMaps.add(map);
    }

    @Override
    public int size() {
        return mMaps.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return mMaps.get(index);
    }
}
