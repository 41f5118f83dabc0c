/*
 * Gives React Native JavaScript three calls that each send a broadcast Intent with a fixed action
 * string. The Intent goes to whatever receiver listens for that action. The context is kept in a
 * static field, so every instance broadcasts through the context of the module built last.
 */
package com.alnozo.setting;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SettingModule extends ReactContextBaseJavaModule {

  public static ReactApplicationContext mContext;

  public SettingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript must look the module up by exactly this string, spelling included.
    return "SettingModlue";
  }

  // 亮屏灭屏
  @ReactMethod
  public void Screen(Boolean screen) {
    // A null argument throws NullPointerException here, before any broadcast is sent.
    Log.i("亮屏-熄屏==========",screen.toString());
    Intent int_screen_off = new Intent("mia.control.screenoff");
    int_screen_off.putExtra("iscontrol", screen);
    mContext.sendBroadcast(int_screen_off);
  }

  // 重启
  @ReactMethod
  public void Restartboot() {
    Intent reboot = new Intent("mia.control.reboot");
    mContext.sendBroadcast(reboot);
  }

  // 关机
  @ReactMethod
  public void Shutdown() {
    Intent shutdown = new Intent("mia.control.shutdown");
    mContext.sendBroadcast(shutdown);
  }

}
