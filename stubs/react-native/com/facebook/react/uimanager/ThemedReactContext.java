// Stand-in for React Native's ThemedReactContext, the context React Native makes views with: a
// ContextWrapper over the Context it is made with.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

public class ThemedReactContext extends ContextWrapper {
    /**
     * Unlike React Native's, needs no ReactApplicationContext.
     */
    public ThemedReactContext(Context base) {
        super(base);
    }
}
