/*
 * Looks up installed packages through the package manager, turning the not-found exception into
 * false or zero.
 */
package com.alnozo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * 查看packageName是否已安装
     */
    public static boolean checkPackInfo(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 已安装packageName的versionCode, 未安装时为0
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // Zero also comes back for an installed package whose versionCode is 0, so zero alone
            // cannot tell the two apart.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
