/*
 * Exposes an APK update flow to React Native JS. Download maps the remote URL's last path segment
 * to a file in the app's external Download folder, and getUninstallAPKInfo checks whether an APK
 * is already stored there. If the stored APK's version code beats the one reported for the
 * installed package, it goes straight to the package installer. If it is older or equal, it is
 * deleted, and only a successful delete leads to initData starting a fresh download. initData
 * opens the system Downloads provider's settings when that provider is disabled; otherwise
 * downloadPackage enqueues the request and registers its ID with DownloadReceiver, which opens the
 * installer on completion.
 */
package com.alnozo.Download;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.alnozo.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadModlue extends ReactContextBaseJavaModule {

    /**
     * Static, so every instance and any outside reader sees the context of the most recently
     * constructed module; it is null until one is built.
     */
    public static ReactApplicationContext mContext;

    /**
     * Keys under which getConstants offers the Toast durations to JS.
     */
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    private String url = "";
    private int MY_PERMISSIONS_REQUEST_READ_WRITE = 100;

    /**
     * ID returned by this instance's last DownloadManager.enqueue. 0 means nothing has been
     * enqueued yet, so downloadPackage skips removing a previous task.
     */
    private long downloadID = 0;

    /**
     * Stores the context in the static mContext that every method below uses.
     */
    public DownloadModlue(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JS looks this module up in NativeModules under this exact string.
        return "DownloadModlue";
    }


    @Override
    public Map<String, Object> getConstants() {

        // Offered to JS as constants, e.g. SHORT maps to Toast.LENGTH_SHORT.
        Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }


    /**
     * Entry point from JS. version_id and version_name are only logged; whether to install, delete
     * or download depends only on the APK file name taken from uri and on package_name.
     */
    @ReactMethod
    public void Download(String uri, String package_name, String version_id, String version_name) {

        Log.i("url", uri);
        Log.i("package_name", package_name);
        Log.i("version_id", version_id);
        Log.i("version_name", version_name);

        Uri mUri = Uri.parse(uri);
        // The file name is the URL's last path segment, e.g. a URL ending in /app/v2.apk gives
        // v2.apk. downloadPackage names the saved file by the same rule, which is how a later call
        // finds an earlier download.
        String strFilename = mUri.getLastPathSegment();
        // From Android 7.0 (N) on, the installer must be given a FileProvider content URI instead
        // of a file path, so this branch prepares both forms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 下载文件所在路径
            String apkPath = Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.alnozo/files/Download" + File.separator;
            File apkFile = new File(apkPath + strFilename);
            // apkUrl goes to the installer unchanged, while the trimmed path string below is what
            // getUninstallAPKInfo inspects and deletes as a file.
            Uri apkUrl = FileProvider.getUriForFile(mContext, "com.alnozo.provider", apkFile);
            Log.i("文件URL", apkUrl.toString());
            // 去掉FileProvider路径前6个字符
            String apkUrlStr = apkUrl.getPath().substring(6);
            // 此处判断是否存在未安装APK再做下载
            getUninstallAPKInfo(mContext, apkUrlStr, uri, package_name, apkUrl);
        } else {
            String APKURL = Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.alnozo/files/Download" + File.separator + strFilename;
            Uri apkUrl = Uri.parse(APKURL);
            // 此处判断是否存在未安装APK再做下载
            getUninstallAPKInfo(mContext, APKURL, uri, package_name, apkUrl);
        }
    }

    /**
     * 查看packageName是否已安装
     */
    public boolean checkPackage(String packageName) {
        // Null or empty names are rejected without touching PackageManager.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also counts packages that were uninstalled but kept their
            // data; an unknown name throws NameNotFoundException and yields false.
            mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //检查是否开启打开下载管理板块，否则无法下载
    private void initData(String uri) {
        // Enqueueing needs the system Downloads provider enabled. When it is not, the user is sent
        // to its settings and no download starts, so Download has to be called again afterwards.
        if (isPackageManagerDownloadEnabled()) {
            downloadPackage(uri);
        } else {
            openPackageManagerDownloadEnabledSettings();
        }
    }

    //开启下载管理设置
    public void openPackageManagerDownloadEnabledSettings() {
        try {
            // Opens the app details screen of the Downloads provider so the user can re-enable it;
            // NEW_TASK is needed because mContext is not an Activity.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            // If that details screen cannot be resolved, the general application list opens
            // instead; any other failure is only logged.
            Log.e("RZMC", ex.getMessage());
            mContext.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception er) {
            Log.e("RZMC", er.getMessage());
        }
    }

    //检查PackageManager状态
    public boolean isPackageManagerDownloadEnabled() {
        // Starts true, so the DEFAULT and ENABLED states pass. Any of the three disabled states,
        // or an exception such as the package not existing, makes it false.
        boolean bOk = true;
        try {
            int nState = mContext.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            if (nState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || nState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                    || nState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                bOk = false;
            }

        } catch (Exception e) {
            Log.e("RZMC", e.getMessage());
            bOk = false;
        }
        return bOk;
    }

    /**
     * Cancels a DownloadManager task by ID and deletes its file, partial or complete; an
     * IllegalArgumentException from remove is caught and printed.
     */
    public void clearCurrentTask(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            downloadManager.remove(downloadId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载前判断是否存在同名未安装的APK 存在就删除、不存在就下载
     *
     * @param ctx
     * @param archiveFilePath 文件路径
     */
    private void getUninstallAPKInfo(Context ctx, String archiveFilePath, String downLoadUrl, String packageName, Uri uri) {
        // 判断是否存在同名未安装的APK 存在就删除、不存在就下载
        if (archiveFilePath != null) {
            if (!archiveFilePath.equals("")) {
                Log.i("APK包路径", archiveFilePath);
            }
        }
        // PackageManager parses the file as an APK. A null result (no file, or not a readable
        // package) sends control straight to initData in the final else.
        PackageManager pm = ctx.getPackageManager();
        // 利用PackageManager查询Archive包的应用信息
        PackageInfo pakinfo = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (pakinfo != null) {
            Log.i("获取APK信息", "文件夾内有包----第一层");
            ApplicationInfo appinfo = pakinfo.applicationInfo;
            String versionName = pakinfo.versionName;
            String versionCode = String.valueOf(pakinfo.versionCode);
            pm.getApplicationIcon(appinfo);
            String appName = (String) pm.getApplicationLabel(appinfo);
            String pakName = appinfo.packageName; // 得到安装包名称
            String version = "versionName = " + versionName + " , appName = " + appName + " , pakName = " + pakName + ",versionCode=" + versionCode;
            Log.i("APK信息", version);
            // 把versionCode按万位、百位、个位两位一段拆开后重新拼接
            int codeValue = pakinfo.versionCode;
            // Splits the code into two-digit groups and joins them again, e.g. 10203 gives major
            // 1, minor 02 and patch 03, and the string 10203 parses back to 10203. For any
            // non-negative code the result equals versionCode.
            int major = codeValue / 10000;
            int patch = codeValue % 100;
            int minor = (codeValue / 100) % 100;
            int versionCodeNew = Integer.parseInt(String.format("%d%02d%02d", major, minor, patch));
            // 比较APK版本号与当前已安装的版本号
            int installedVersionCode = Utils.getVersionCode(mContext, packageName);
            // Only a strictly greater code installs the stored APK. Equal or lower deletes it and
            // downloads again, so a stored APK with the same code as the installed app is replaced
            // by a new download.
            if (versionCodeNew > installedVersionCode) {
                // 未安装APK大于当前APP版本号，需打开安装未安装APP
                Log.i("获取APK信息比較", "未安裝APK版本號大于当前APP版本号");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Log.i("android版本号", "7.0");
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Read permission lets the installer open the FileProvider content URI;
                    // NEW_TASK is needed when starting from a non-Activity context.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setAction(Intent.ACTION_VIEW);
                    installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    Log.i("安裝地址", uri.toString());
                    mContext.startActivity(installIntent);
                } else {
                    //Build.VERSION.SDK_INT  <=23
                    Log.i("android版本号", "小于7.0");
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setDataAndType(Uri.parse("file://" + uri.toString()), "application/vnd.android.package-archive");
                    Log.i("安裝地址", "file://" + uri.toString());
                    mContext.startActivity(install);
                }

            } else {
                // 未安装APK版本号小于或等于当前APP版本号,需删除未安装APK
                Log.i("获取APK信息比較", "未安裝APK版本號小于或等于当前APP版本号,需刪除未安裝APK");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(archiveFilePath);
                    // If delete returns false, no download is started and only the log records it.
                    Boolean f = file.delete();
                    Log.i("7.0APK安装包刪除--", f.toString());
                    // 删除成功后, 再下载
                    if (f) {
                        initData(downLoadUrl);
                    }
                } else {
                    // 版本号 <= 23
                    File file = new File(archiveFilePath);
                    // Same delete-then-download rule as the branch above.
                    Boolean f = file.delete();
                    Log.i("7.0以下APK安装包刪除--", f.toString());
                    // 删除成功后, 再下载
                    if (f) {
                        initData(downLoadUrl);
                    }
                }
            }
        } else {
            Log.i("获取APK信息", "文件夾内沒包----第一层");
            // No readable APK at the path, so download directly.
            initData(downLoadUrl);
        }
    }

    /**
     * Enqueues strUri with DownloadManager into the app's external Download folder. It first
     * removes the task this instance enqueued last (when downloadID is non-zero), which also
     * deletes that task's file.
     */
    public void downloadPackage(String strUri) {
        // 清除上次下载
        if (downloadID != 0) clearCurrentTask(downloadID);

        Uri uri = Uri.parse(strUri);
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        String strFileName = uri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named by the URL's last path segment, the same name Download and
        // DownloadReceiver look for.
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, strFileName);
        request.setTitle(strFileName);
        request.setVisibleInDownloadsUi(true);

        // 检查是否在下载列表
        downloadID = downloadManager.enqueue(request);
        // The request is already enqueued at this point. This scan of RUNNING downloads looks for
        // another task with the same URL (case-insensitive) and a different ID. Finding one only
        // stops this ID from being registered with DownloadReceiver, so its completion opens no
        // installer.
        boolean bDownloading = false;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(query);
            while (cursor.moveToNext()) {
                String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                if (uriStr.equalsIgnoreCase(strUri) && id != downloadID) {
                    bDownloading = true;
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Any query or cursor error is logged and treated as finding no duplicate, since
            // bDownloading stays false.
            Log.e("RZMC", e.getMessage());
        }
        if (!bDownloading) {
            File f = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Creates the Download folder if it is missing.
            if (!f.exists() || !f.isDirectory()) f.mkdirs();
            try {
                // Registration is what lets DownloadReceiver act on ACTION_DOWNLOAD_COMPLETE for
                // this ID.
                DownloadReceiver.addDownloadID(downloadID);
            } catch (Exception e) {
                Log.e("RZMC", e.getMessage());
            }
        }
    }
}
