/*
 * Handles DownloadManager broadcasts. When a download whose ID DownloadModlue registered through
 * addDownloadID completes, it checks the final status. On success it opens the package installer
 * for the saved APK; otherwise it shows a failure toast. Notification clicks open the system
 * downloads list. The static ID list is the only state shared with DownloadModlue, and each ID is
 * dropped once its completion is handled.
 */
package com.alnozo.Download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Static, so the list outlives any single receiver instance; it lasts only as long as the
     * process.
     */
    private static ArrayList<Long> _downloadIDList = new ArrayList<Long>();

    public static void addDownloadID(long downloadID) {
        // Duplicates are ignored, so each registered ID appears once.
        if (!_downloadIDList.contains(downloadID)) {
            Log.i("是否执行添加数据操作", "已添加数据");
            _downloadIDList.add(downloadID);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing extra gives -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.i("downloadID++++++++++", String.valueOf(downloadId));
            Log.i("_downloadIDList++++++++", String.valueOf(_downloadIDList));
            // Downloads not registered through addDownloadID are ignored.
            if (_downloadIDList.contains(downloadId)) {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);

                // A missing row (e.g. a task removed by clearCurrentTask) makes moveToFirst false
                // and is reported as a failure, like any status other than SUCCESSFUL.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Log.i("RZJY", "下载成功:" + path);
                    Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                    // 7.0及以上通过FileProvider提供安装包地址
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // apk包截取路径
                        Uri mUri = Uri.parse(path);
                        // Only the file name is kept from the local URI. The content URI is
                        // rebuilt under the fixed Download path, so the file must have been saved
                        // there under that name.
                        String strFileName = mUri.getLastPathSegment();
                        Log.i("RZJY", "new path: " + mUri.toString());
                        Intent intentApk = new Intent(Intent.ACTION_VIEW);
                        intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Read permission lets the installer open the content URI; NEW_TASK is
                        // needed because a receiver has no Activity to start from.
                        intentApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentApk.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // apk包截取路径apkPath
                        String apkPath = Environment.getExternalStorageDirectory() +  File.separator+ "Android/data/com.alnozo/files/Download" + File.separator;
                        Log.i("RZJY", "7.0适配后的apkpath: " + apkPath);
                        File apkFile = new File(apkPath + strFileName);
                        Uri apkUrl = FileProvider.getUriForFile(context, "com.alnozo.provider", apkFile);
                        Log.i("RZJY", "7.0适配后的apkUrl: " + apkUrl.toString());
                        intentApk.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intentApk.setDataAndType(apkUrl, "application/vnd.android.package-archive");
                        context.startActivity(intentApk);
                    } else {
                        // Before N, the local URI reported by DownloadManager goes to the
                        // installer as is.
                        Uri mUri = Uri.parse(path);
                        Log.i("RZJY", "old path: " + mUri.toString());
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setDataAndType(mUri, "application/vnd.android.package-archive");
                        context.startActivity(intent2);
                    }
                } else {
                    Log.i("RZJY", "下载失败");
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                }
                // Runs after either outcome, and the ID is then removed. Because downloadId is a
                // long, it boxes to Long and removes by value, not by index.
                if (cursor != null) {
                    cursor.close();
                }
                // 清除已下载记录
                _downloadIDList.remove(downloadId);
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // 查看所有下载
            Intent viewDownloadIntent = new Intent();
            // Opens the system list of downloads; NEW_TASK again because there is no Activity.
            viewDownloadIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }
}
