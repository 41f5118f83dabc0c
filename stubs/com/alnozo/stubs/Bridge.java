/*
 * In this stub, every bridge method it doesn't handle returns zero, false or null and does
 * nothing, and JavaScript-module calls are only recorded, unlike React Native's CatalystInstance,
 * which acts on them.
 */
package com.alnozo.stubs;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for React Native's native bridge to JavaScript (CatalystInstance), which can't load on
 * a JVM. Its JavaScript modules record each call that the Java side sends to JavaScript.
 */
public class Bridge {
    /** Each call sent to JavaScript: the module's name, the method's name, then its arguments. */
    public static final List<List<Object>> sent = new ArrayList<>();

    public static ReactApplicationContext start(Context context) {
        sent.clear();
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        reactContext.initializeWithInstance(proxy(CatalystInstance.class));
        return reactContext;
    }

    private static <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            }
            if (method.getName().equals("getJSModule")) {
                return proxy((Class<?>) args[0]);
            }
            if (method.getName().equals("getReactQueueConfiguration")) {
                return proxy(ReactQueueConfiguration.class);
            }
            if (JavaScriptModule.class.isAssignableFrom(type)) {
                List<Object> call = new ArrayList<>(Arrays.asList(type.getSimpleName(), method.getName()));
                call.addAll(Arrays.asList(args == null ? new Object[0] : args));
                sent.add(call);
            }
            Class<?> result = method.getReturnType();
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }
}
