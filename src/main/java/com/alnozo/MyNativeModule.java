/*
 * React Native bridge module that pushes strings to JS as device events, sends login, lock and
 * unlock broadcasts, launches another installed app, starts contact and file pickers, and reports
 * a device identifier. Events go out through RCTDeviceEventEmitter under fixed names that JS
 * listeners must subscribe to. The constructor sets the static mContext, which both instance and
 * static methods use. Static calls such as sendUrlMsg2Rn therefore need a module to have been
 * constructed first.
 */
package com.alnozo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.alnozo.bean.Loginers;
import com.alnozo.utils.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MyNativeModule extends ReactContextBaseJavaModule {


    /**
     * Overwritten by each new instance; getRnContext returns the value stored last, or null before
     * any instance exists.
     */
    public static ReactApplicationContext mContext;
    Gson gson = new Gson();

    /**
     * Last identifier computed by getFingerprint.
     */
    private String msg = "";

    public MyNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    public static ReactApplicationContext getRnContext() {
        return mContext;
    }

    @ReactMethod
    public void addDemondCount(String msg) {
        // Emits msg unchanged as the event AndroidAddDemondCount.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AndroidAddDemondCount", msg);
    }


    @ReactMethod
    public void sendLoginBroad(String msg) {
        // If Utils.checkPackInfo reports the target package as installed, its launch activity is
        // started; otherwise a toast tells the user. The broadcast below is sent in both cases.
        if (Utils.checkPackInfo("com.rzmc.appcontrol", mContext)) {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.rzmc.appcontrol");
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "没有安装管控", Toast.LENGTH_SHORT).show();
        }

        // msg must be JSON that Gson can map onto Loginers; account and full name are read from
        // it.
        Loginers response = gson.fromJson(msg, Loginers.class);
        Intent intent = new Intent();
        intent.setAction("app_login");
        // setPackage limits delivery of app_login to that one package.
        intent.setPackage("com.rzmc.appcontrol");
        intent.putExtra("account", response.getAccount());
        intent.putExtra("fullname", response.getFullName());
        mContext.sendBroadcast(intent);
    }

    @ReactMethod
    public void sendLockBroad() {
        // Broadcast with action app_lock and extra lock = 1. No package is set, so every receiver
        // registered for that action gets it.
        Intent intent = new Intent();
        intent.setAction("app_lock");
        intent.putExtra("lock", 1);
        mContext.sendBroadcast(intent);
        Log.e("test", "sendLockBroad");
    }

    @ReactMethod
    public void sendUnLock() {
        // Counterpart of sendLockBroad: action app_unlock with extra unlock = 2.
        Intent intent = new Intent();
        intent.setAction("app_unlock");
        intent.putExtra("unlock", 2);
        mContext.sendBroadcast(intent);
    }


    @Override
    public String getName() {
        return "MyNativeModule";
    }

    @ReactMethod
    public void tansferImageBase64(String strs) {

    }

    @ReactMethod
    public void getFingerprint() {
        // The identifier depends on whether the checked package is installed. If it is, the
        // identifier is the Wi-Fi MAC from getMacAddress; if not, it is ANDROID_ID. The result is
        // stored in msg and emitted as AndroidGetFingerprint.
        if (Utils.checkPackInfo("com.ruizhi.launcher", mContext)) {
            msg = getMacAddress(mContext);
            Log.i("新管控存在", "true");
        } else {
            Log.i("新管控不存在", "false");
            msg = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
        }
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AndroidGetFingerprint", msg);
    }

    @ReactMethod
    public void deviceCode(Promise result) {
        // Promise form that always resolves with ANDROID_ID, whatever packages are installed.
        String msg = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
        result.resolve(msg);
    }


    @ReactMethod
    public void rnCallNative(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        // Shows msg, then starts the contacts picker with request code 200; the chosen contact
        // comes back as the activity result for that code.
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        Bundle bundle = new Bundle();
        mContext.startActivityForResult(pickContact, 200, bundle);
    }

    /**
     * 选择文件
     */
    private static final int FILE_SELECT_CODE = 0;

    @ReactMethod
    private void chooseFile() {
        // Accepts any MIME type, limited to openable content and wrapped in a chooser, and is
        // started with FILE_SELECT_CODE (0) as the request code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//设置类型，这里是任意类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intentFile = Intent.createChooser(intent, "选择文件");
        Bundle bundle = new Bundle();
        try {
            mContext.startActivityForResult(intentFile, FILE_SELECT_CODE, bundle);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, "亲，木有文件管理器啊-_-!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pushes msg to JS as AndroidPushMsg for Java code holding this instance.
     */
    public void setPushMegRn(String msg) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AndroidPushMsg", msg);
    }

    public void sendMsgToRn(String msg) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AndroidToRNMessage", msg);
    }

    /**
     * Static form for callers without an instance; relies on mContext already being set.
     */
    public static void sendUrlMsg2Rn(String msg) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AndToRNUrlMessage", msg);
    }

    /**
     * Returns the Wi-Fi MAC as lowercase, colon-separated hex.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac = wifiInfo.getMacAddress();
        // 6.0起系统只返回固定的02:00:00:00:00:00, 改从wlan0网卡读取
        try {
            // Only the fixed 02:00:00:00:00:00 value triggers the wlan0 lookup. Any other value
            // from WifiInfo is returned unchanged, and so is the fixed value when wlan0 is absent
            // or has no hardware address.
            NetworkInterface wlan = "02:00:00:00:00:00".equals(mac) ? NetworkInterface.getByName("wlan0") : null;
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address != null) {
                mac = "";
                for (byte b : address) {
                    // Each byte becomes two lowercase hex digits, with a colon before all but the
                    // first. A Byte formats as unsigned, e.g. {0x0a, (byte) 0xff} gives 0a:ff.
                    mac += String.format(mac.isEmpty() ? "%02x" : ":%02x", b);
                }
            }
        } catch (SocketException e) {
            // On SocketException, the value read from WifiInfo is returned.
            e.printStackTrace();
        }
        return mac;
    }

}
