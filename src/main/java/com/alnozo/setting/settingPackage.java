/*
 * Hands React Native one new SettingModule per createNativeModules call and no view managers.
 */
package com.alnozo.setting;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class settingPackage implements ReactPackage {
  private SettingModule settingModule;

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Each call replaces this field and also resets SettingModule's static context to the given
    // one.
    settingModule = new SettingModule(reactContext);
    modules.add(this.settingModule);
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
