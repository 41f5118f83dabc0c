/*
 * createMap gives a JavaOnlyMap here, not React Native's native-backed WritableNativeMap.
 */
package com.alnozo.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native maps, which can't load on a JVM: Arguments.createMap gives
 * React Native's own Java-only map.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
