/*
 * Checks DownloadModlue and DownloadReceiver against Robolectric's download manager and package
 * manager, building a fresh module for each test and installing the download provider's package so
 * it counts as present. The helpers chain as the code does: Download queues a request whose id is
 * read back from the module's downloadID field, the test sets that request's status, then receive
 * sends the completion broadcast, runs the main looper so the receiver acts, and returns any
 * activity it started.
 */
package com.alnozo.Download;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.alnozo.stubs.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String URL = "http://updates.example/apk/demo.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Where the tests expect the module to keep the downloaded APK; putFixtureApk puts a real APK
     * there.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "Android/data/com.alnozo/files/Download/demo.apk");
    private DownloadModlue module;

    @Before
    public void start() {
        module = (DownloadModlue) new DownloadPackage().createNativeModules(Bridge.start(app)).get(0);
        // Without this package the module would see the download provider as missing; the
        // disabled-provider test changes its enabled state instead.
        install("com.android.providers.downloads", 1);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void putFixtureApk() throws Exception {
        apk.getParentFile().mkdirs();
        // Files.copy fails if the target already exists.
        Files.copy(Paths.get("target/android/fixture.apk"), apk.toPath());
    }

    private Intent receive(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private long queued() {
        // Reads the private field where the module stores the id of its queued request.
        return ReflectionHelpers.<Long>getField(module, "downloadID");
    }

    @Test
    public void queuesDownloadThenReceiverOpensInstaller() {
        // With no APK on disk, the module queues a download rather than opening the installer.
        module.Download(URL, "com.alnozo.demo", "1", "1.0");
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued());
        assertEquals("demo.apk", shadowOf(request).getTitle());
        assertEquals(Uri.parse(URL), shadowOf(request).getUri());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The extra must carry the id the module queued for the receiver to find the successful
        // row.
        Intent installer = receive(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, queued()));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI made of the provider's files root plus the APK's
        // absolute path, with the package-archive MIME type.
        assertEquals("content://com.alnozo.provider/files" + apk.getAbsolutePath(), installer.getData().toString());
    }

    @Test
    public void apkOnDiskOpensInstallerWhenNewerElseIsDownloadedAgain() throws Exception {
        putFixtureApk();
        // With 10202 installed the APK on disk counts as newer and opens the installer at once;
        // with 10203 it is deleted and the URL is queued again.
        install("com.alnozo.demo", 10202);
        module.Download(URL, "com.alnozo.demo", "1", "1.0");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.alnozo.provider/files" + apk.getAbsolutePath(), installer.getData().toString());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        install("com.alnozo.demo", 10203);
        module.Download(URL, "com.alnozo.demo", "1", "1.0");
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Uri.parse(URL), shadowOf(shadowOf(downloads).getRequest(queued())).getUri());
    }

    @Test
    public void disabledDownloadManagerOpensItsSettings() {
        // A disabled provider sends the user to its app details page and nothing is queued.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        module.Download(URL, "com.alnozo.demo", "1", "1.0");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.providers.downloads", settings.getDataString());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void failedOrMissingRowFailsAndNotificationClickOpensDownloads() {
        // addDownloadID makes the receiver accept id 99 although no request has it, so the missing
        // row is reported as a failure.
        DownloadReceiver.addDownloadID(99);
        assertNull(receive(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L)));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        module.Download(URL, "com.alnozo.demo", "1", "1.0");
        shadowOf(shadowOf(downloads).getRequest(queued())).setStatus(DownloadManager.STATUS_FAILED);
        assertNull(receive(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, queued())));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A notification click opens the system downloads list and needs no id.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, receive(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)).getAction());
    }
}
