/*
 * Exercises MyNativeModule and SettingModule through the instances Example.modules builds, and
 * reads their effects from Robolectric: broadcasts sent by the application, activities started,
 * toasts, and messages to JavaScript recorded in Bridge.sent. startReact gives every test a fresh
 * context and module map. installWithLauncher and the installed download provider change what the
 * modules find in the package manager, which is how the tests steer them between toasting,
 * launching and choosing a fingerprint.
 */
package com.alnozo;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.alnozo.setting.SettingModule;
import com.alnozo.stubs.Bridge;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactApplicationContext context;
    private Map<String, Object> named;
    private MyNativeModule nativeModule;

    @Before
    public void startReact() throws Exception {
        context = Bridge.start(app);
        named = Example.modules(context);
        nativeModule = (MyNativeModule) named.get("MyNativeModule");
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Robolectric records broadcasts in send order, so the last entry belongs to the latest
        // call.
        return sent.get(sent.size() - 1);
    }

    private List<Object> lastSent() {
        // Each entry lists the JS module, the method, then the arguments, e.g.
        // RCTDeviceEventEmitter, emit, event name, payload.
        return Bridge.sent.get(Bridge.sent.size() - 1);
    }

    @Test
    public void appJoinsPackagesReceiverAndProvider() {
        // Sorted because HashMap order is unspecified; the list also shows that Example.modules
        // leaves out MainReactPackage's modules.
        assertEquals(Arrays.asList("CanvasView", "DownloadModlue", "MyNativeModule", "SettingModlue"),
                named.keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
        // The manifest must register the receiver for finished downloads and declare the provider
        // authority that install URIs use.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage("com.alnozo"), 0);
        assertEquals("com.alnozo.Download.DownloadReceiver", receivers.get(0).activityInfo.name);
        assertNotNull(app.getPackageManager().resolveContentProvider("com.alnozo.provider", 0));
    }

    @Test
    public void settingModuleBroadcastsDeviceControl() {
        SettingModule setting = (SettingModule) named.get("SettingModlue");
        // true sends the screen-off action with iscontrol set; reboot and shutdown each send their
        // own action.
        setting.Screen(true);
        assertEquals("mia.control.screenoff", lastBroadcast().getAction());
        assertEquals(true, lastBroadcast().getBooleanExtra("iscontrol", false));
        setting.Restartboot();
        assertEquals("mia.control.reboot", lastBroadcast().getAction());
        setting.Shutdown();
        assertEquals("mia.control.shutdown", lastBroadcast().getAction());
    }

    @Test
    public void loginOpensControlAppOrToastsThenBroadcasts() {
        // With the control app absent the module shows a toast and still broadcasts the login,
        // addressed to that package, with account and fullname taken from the JSON.
        nativeModule.sendLoginBroad("{\"account\":\"a1\",\"fullName\":\"Li Lei\"}");
        assertEquals("没有安装管控", ShadowToast.getTextOfLatestToast());
        assertEquals("app_login", lastBroadcast().getAction());
        assertEquals("com.rzmc.appcontrol", lastBroadcast().getPackage());
        assertEquals("a1", lastBroadcast().getStringExtra("account"));
        assertEquals("Li Lei", lastBroadcast().getStringExtra("fullname"));

        // Once the package has a launcher activity, the module launches it.
        installWithLauncher("com.rzmc.appcontrol");
        nativeModule.sendLoginBroad("{\"account\":\"a2\"}");
        assertEquals("com.rzmc.appcontrol", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A JSON login without fullName leaves that extra null.
        assertNull(lastBroadcast().getStringExtra("fullname"));
    }

    /**
     * Registers a MAIN/LAUNCHER activity so the package manager can resolve a launcher activity
     * for the package.
     */
    private void installWithLauncher(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void lockAndUnlockBroadcasts() {
        nativeModule.sendLockBroad();
        // Lock sends 1 under lock and unlock sends 2 under unlock, each with its own action.
        assertEquals(1, lastBroadcast().getIntExtra("lock", 0));
        assertEquals("app_lock", lastBroadcast().getAction());
        nativeModule.sendUnLock();
        assertEquals(2, lastBroadcast().getIntExtra("unlock", 0));
        assertEquals("app_unlock", lastBroadcast().getAction());
    }

    @Test
    public void fingerprintIsAndroidIdOrMacWithLauncher() {
        // With no launcher package installed, the fingerprint sent to JavaScript is this Android
        // ID.
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "id-1");
        nativeModule.getFingerprint();
        assertEquals(Arrays.asList("RCTDeviceEventEmitter", "emit", "AndroidGetFingerprint", "id-1"), lastSent());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // With that launcher package installed and a Wi-Fi MAC set, the fingerprint becomes the
        // MAC.
        installWithLauncher("com.ruizhi.launcher");
        nativeModule.getFingerprint();
        assertEquals("aa:bb:cc:dd:ee:ff", lastSent().get(3));

        Object[] resolved = new Object[1];
        // The proxy records the Promise method name and its first argument; deviceCode still
        // resolves with the Android ID after the launcher is installed.
        nativeModule.deviceCode((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (self, method, args) -> resolved[0] = method.getName() + " " + args[0]));
        assertEquals("resolve id-1", resolved[0]);
    }

    @Test
    public void javaCallersSendEventsToJs() {
        nativeModule.addDemondCount("1");
        nativeModule.setPushMegRn("2");
        nativeModule.sendMsgToRn("3");
        MyNativeModule.sendUrlMsg2Rn("4");
        // The whole list is compared, so each call must send exactly one message and nothing may
        // have been sent earlier in the test.
        assertEquals(Arrays.asList(
                Arrays.asList("RCTDeviceEventEmitter", "emit", "AndroidAddDemondCount", "1"),
                Arrays.asList("RCTDeviceEventEmitter", "emit", "AndroidPushMsg", "2"),
                Arrays.asList("RCTDeviceEventEmitter", "emit", "AndroidToRNMessage", "3"),
                Arrays.asList("RCTDeviceEventEmitter", "emit", "AndToRNUrlMessage", "4")), Bridge.sent);
    }

    @Test
    public void pickersStartForResultOnCurrentActivity() throws Exception {
        // Pickers start on the current activity, so one must be resumed first.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context.onHostResume(activity);
        // rnCallNative shows its argument as a toast and opens the contact picker with request
        // code 200.
        nativeModule.rnCallNative("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        assertEquals(200, pick.requestCode);

        // chooseFile is private, so it is reached by reflection; it wraps a GET_CONTENT intent in
        // a chooser with request code 0.
        java.lang.reflect.Method chooseFile = MyNativeModule.class.getDeclaredMethod("chooseFile");
        chooseFile.setAccessible(true);
        chooseFile.invoke(nativeModule);
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, choose.intent.getAction());
        Intent content = choose.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals(0, choose.requestCode);
    }
}
