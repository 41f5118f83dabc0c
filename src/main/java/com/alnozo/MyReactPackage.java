/*
 * Registers the app's native module and the canvas view manager; each call creates new instances,
 * so every caller of createNativeModules or createViewManagers holds its own.
 */
package com.alnozo;

import com.alnozo.canvas.CanvasManger;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class MyReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The module is bound to the context passed in.
        return Collections.<NativeModule>singletonList(new MyNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new CanvasManger());
    }
}
