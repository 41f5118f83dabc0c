/*
 * Feeds a stream of JSON values to the app's modules and canvas view inside Robolectric and prints
 * each call with what it caused. run collects instances by name through modules, then cuts the
 * stream into calls wherever a value names a known module or manager. invoke sends each call
 * either to the single canvas view or to a module method found by reflection. After every call the
 * main looper is idled and report prints only what is new since the previous report, using the
 * counters and set kept in fields, so calls are handled strictly one after another in stream
 * order.
 */
package com.alnozo;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alnozo.stubs.Bridge;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does React Native's part and no more: starts the app, builds the React context on the bridge
 * stand-in (stubs/), creates the modules and view managers of MainApplication's packages, makes
 * MainActivity the current activity, then runs the calls in -Dcalls by their JavaScript names
 * with JSON arguments and prints what came back. The canvas takes props, commands and
 * "CanvasView.stroke x1 y1 x2 y2". See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * JavaScript name to module or view manager instance, filled once by run and read both by the
     * call splitter and by invoke.
     */
    private final Map<String, Object> named = new HashMap<>();
    /**
     * Created by the first view-manager call and reused by every later one, so props, commands and
     * strokes all build up on one view.
     */
    private View canvas;
    /**
     * URIs that report has already printed; the download query lists every row each time, so this
     * set keeps each download printed once.
     */
    private final java.util.Set<String> downloads = new java.util.HashSet<>();
    /**
     * How many broadcasts and toasts report has already printed; each report prints only what lies
     * past these counts.
     */
    private int broadcasts, toasts;

    @Test
    public void run() throws Exception {
        // Every module and manager below is built with the context this returns.
        ReactApplicationContext context = Bridge.start(RuntimeEnvironment.getApplication());
        // the download manager, present on a device
        android.content.pm.PackageInfo downloads = new android.content.pm.PackageInfo();
        // Installing the download provider's package lets a package-manager lookup of that name
        // succeed, as it would on a device.
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(context.getPackageManager()).installPackage(downloads);
        named.putAll(modules(context));
        // setup() takes the activity through create, start and resume; onHostResume then makes it
        // the current activity for calls that start pickers on it.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context.onHostResume(activity);
        // An unset property gives an empty stream, so the loop ends at once and nothing is
        // invoked.
        JsonReader reader = new JsonReader(new StringReader(System.getProperty("calls", "")));
        // Lenient mode lets the reader take many top-level values in a row, separated only by
        // whitespace, and accept unquoted strings.
        reader.setLenient(true);
        List<JsonElement> call = new ArrayList<>();
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            JsonElement e = new JsonParser().parse(reader);
            // A value closes the pending call only if it is a primitive whose text before the
            // first dot is a known name; e.g. in CanvasView.stroke 1 2 30 40
            // MyNativeModule.getFingerprint the four numbers join the first call and the second
            // name flushes it.
            if (!call.isEmpty() && e.isJsonPrimitive() && named.containsKey(e.getAsString().split("\\.")[0])) {
                invoke(call, context, activity);
                call.clear();
            }
            call.add(e);
        }
        // Flushes the last call, which no following name closed.
        if (!call.isEmpty()) invoke(call, context, activity);
    }

    /** The modules and view managers of the app's own packages in MainApplication's host, by JavaScript name. */
    public static Map<String, Object> modules(ReactApplicationContext context) throws Exception {
        Map<String, Object> named = new HashMap<>();
        // getPackages is protected on ReactNativeHost, so it is reached by reflection; the
        // override in MainApplication's host is what runs.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        MainApplication app = (MainApplication) context.getApplicationContext();
        for (Object p : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
            // Only packages in the app's own namespace are kept, which leaves out
            // MainReactPackage's modules; a later entry with the same name replaces an earlier
            // one.
            if (p.getClass().getName().startsWith("com.alnozo")) {
                for (NativeModule module : ((ReactPackage) p).createNativeModules(context)) named.put(module.getName(), module);
                for (ViewManager manager : ((ReactPackage) p).createViewManagers(context)) named.put(manager.getName(), manager);
            }
        }
        return named;
    }

    private void invoke(List<JsonElement> call, ReactApplicationContext context, Activity activity) throws Exception {
        String[] name = call.get(0).getAsString().split("\\.");
        // subList is a view of call, which run clears right after this returns, so args is used
        // only inside this method.
        List<JsonElement> args = call.subList(1, call.size());
        System.out.println("> " + call);
        Object target = named.get(name[0]);
        if (target instanceof ViewManager) {
            ViewManager manager = (ViewManager) target;
            // The view gets a themed context on the current activity; every later call to any
            // manager reuses this same view.
            if (canvas == null) canvas = manager.createView(new ThemedReactContext(context, activity), null);
            // Names in the manager's command map are sent as commands with no arguments; any other
            // name is either stroke or a prop.
            Integer command = (Integer) manager.getCommandsMap().get(name[1]);
            if (command != null) {
                manager.receiveCommand(canvas, command, null);
            } else if (name[1].equals("stroke")) {
                // One timestamp for all three events makes them a single gesture at one instant.
                long t = SystemClock.uptimeMillis();
                int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
                for (int i = 0; i < 3; i++) {
                    // DOWN goes to (x1, y1) from arguments 0 and 1, MOVE and UP both to (x2, y2)
                    // from arguments 2 and 3; e.g. stroke 10 20 110 20 draws one 100-pixel
                    // horizontal line.
                    JsonElement x = args.get(i == 0 ? 0 : 2), y = args.get(i == 0 ? 1 : 3);
                    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, action[i], x.getAsFloat(), y.getAsFloat(), 0));
                }
            } else {
                JsonElement value = args.get(0);
                // A prop takes only the first argument: JSON numbers become Double, null stays
                // null, other primitives become strings, so true arrives as "true".
                Object prop = value.isJsonNull() ? null : value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsDouble() : value.getAsString();
                // updateProperties sends the one-entry map through the manager's prop setters, as
                // a prop update from JavaScript would.
                manager.updateProperties(canvas, new ReactStylesDiffMap(JavaOnlyMap.of(name[1], prop)));
            }
        } else {
            for (Method m : target.getClass().getDeclaredMethods()) {
                // Every declared method with this name and a matching count runs, overloads
                // included; a trailing Promise is added to the count, e.g. deviceCode(Promise)
                // matches a call with no arguments since 0 + 1 = 1. Inherited methods are not
                // searched.
                if (m.getName().equals(name[1]) && m.getParameterTypes().length == args.size() + (hasPromise(m) ? 1 : 0)) {
                    Object[] values = new Object[m.getParameterTypes().length];
                    // With the counts matched, only a trailing Promise position goes past the JSON
                    // arguments and gets null here.
                    for (int i = 0; i < values.length; i++) values[i] = value(m.getParameterTypes()[i], i < args.size() ? args.get(i) : null);
                    // Lets private methods be called by name as well.
                    m.setAccessible(true);
                    m.invoke(target, values);
                }
            }
        }
        // Runs posted main-thread work, such as broadcast receivers, before report reads the
        // results.
        ShadowLooper.idleMainLooper();
        report(context, activity);
    }

    private static boolean hasPromise(Method m) {
        Class<?>[] types = m.getParameterTypes();
        // A Promise counts only as the last parameter, which is where invoke's count and value
        // expect it.
        return types.length > 0 && types[types.length - 1] == Promise.class;
    }

    private static Object value(Class<?> type, JsonElement json) {
        if (type == Promise.class) {
            // Every Promise parameter gets a proxy that prints the method called, such as resolve
            // or reject, with its arguments and returns null.
            return Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                    (self, method, args) -> {
                        System.out.println("  promise " + method.getName() + " " + java.util.Arrays.toString(args));
                        return null;
                    });
        }
        // A String parameter given an object or array receives its JSON text, e.g.
        // {"account":"a1"} arrives as that text for the module to parse.
        if (type == String.class && !json.isJsonPrimitive()) return json.toString();
        // Gson converts everything else to the parameter type, e.g. 5 to int or true to boolean.
        return new Gson().fromJson(json, type);
    }

    private void report(ReactApplicationContext context, Activity activity) {
        // Clearing after printing keeps each message to JavaScript under the call that caused it.
        for (List<Object> sent : Bridge.sent) System.out.println("  to JS " + shorten(sent));
        Bridge.sent.clear();
        List<Intent> sent = shadowOf((Application) context.getApplicationContext()).getBroadcastIntents();
        // Robolectric keeps every broadcast sent so far; broadcasts points at the first one not
        // yet printed.
        for (; broadcasts < sent.size(); broadcasts++) System.out.println("  broadcast " + describe(sent.get(broadcasts)));
        // Activities started from the application and from the activity sit in separate queues;
        // both are drained, so each start appears once.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) System.out.println("  activity " + describe(i));
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("  activity " + describe(i));
        // Only the latest toast's text is printed, while the count advances past all toasts shown
        // since the last report.
        if (toasts < ShadowToast.shownToastCount()) System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = manager.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                if (downloads.add(uri)) System.out.println("  download queued " + uri);
            }
        }
    }

    private static String describe(Intent intent) {
        // Prints the action (null as "null"), then data with its MIME type, then each extra as
        // key=value.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(' ').append(intent.getData()).append(' ').append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }

    private static String shorten(Object value) {
        String text = String.valueOf(value);
        // Caps text at 200 characters and reports the full length, e.g. a 1500-character payload
        // prints its first 200 then "... (1500 chars)".
        return text.length() > 200 ? text.substring(0, 200) + "... (" + text.length() + " chars)" : text;
    }
}
