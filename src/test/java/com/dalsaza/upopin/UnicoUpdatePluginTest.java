/*
 * Drives the update plugin's download, install and settings calls against the local https server.
 * The served body is the build's real resource APK, so its package name and version can be
 * checked. A verified download is staged at cache/update/<sha256>.apk. Later downloads with the
 * same hash reuse it, and install hands that file to the system installer through the
 * FileProvider. The sweep test rebuilds the activity to check what a new plugin instance removes
 * from the update folder.
 */
package com.dalsaza.upopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UnicoUpdatePluginTest {

    private MockWebServer web;
    private Activity activity;
    private Bridge bridge;
    private byte[] apk;
    private String sha;
    private File staged;

    @Before
    public void start() throws Exception {
        web = LocalHttps.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = ((MainActivity) activity).getBridge();
        // A real APK gives the package and version checks a real manifest to read.
        apk = Files.readAllBytes(Paths.get(LocalHttps.appApk()));
        sha = LocalHttps.sha256(apk);
        // The path where the plugin is expected to stage a verified download.
        staged = new File(activity.getCacheDir(), "update/" + sha + ".apk");
    }

    @After
    public void stop() throws Exception {
        web.shutdown();
    }

    /**
     * Each option is passed through as given, so a test can make one of them wrong at a time.
     */
    private WebCall download(String url, String sha256, long size, long versionCode, String packageName) {
        String options = new JSObject()
            .put("url", url).put("sha256", sha256).put("size", size)
            .put("versionCode", versionCode).put("packageName", packageName).toString();
        return WebCall.start(bridge, "UnicoUpdate", "download", options);
    }

    private WebCall download(long size, long versionCode) {
        // The well-formed request: an https URL on the test server, the APK's real hash and this
        // app's package.
        return download(web.url("/app.apk").toString(), sha, size, versionCode, "com.dalsaza.upopin");
    }

    private void serveApk() {
        web.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
    }

    @Test
    public void downloadsChecksAndReusesTheStagedApk() throws Exception {
        WebCall progress = WebCall.start(bridge, "UnicoUpdate", "addListener", "{\"eventName\":\"progress\"}");
        serveApk();

        // The first download reports reused false and leaves the staged file. Its first progress
        // event has loaded 0 and a total equal to the APK's length.
        assertFalse(download(apk.length, 1).resolved().getBoolean("reused"));
        assertTrue(staged.isFile());
        JSObject first = progress.resolved();
        assertEquals("downloading", first.getString("phase"));
        assertEquals(0, first.getLong("loaded"));
        assertEquals(apk.length, first.getLong("total"));

        // The second call is answered from the staged file: no response is queued and the server
        // still counts one request.
        assertTrue(download(apk.length, 1).resolved().getBoolean("reused"));
        assertEquals(1, web.getRequestCount());
    }

    @Test
    public void rejectsWhatDoesNotCheckOut() throws Exception {
        // Both calls here are refused without any response queued. A plain http URL gives
        // INVALID_ARGUMENT, and a package other than the app's gives PACKAGE_MISMATCH.
        download("http://localhost/app.apk", sha, apk.length, 1, "com.dalsaza.upopin").rejects("INVALID_ARGUMENT");
        download(web.url("/app.apk").toString(), sha, apk.length, 1, "com.example.other").rejects("PACKAGE_MISMATCH");

        serveApk();
        download(web.url("/app.apk").toString(), "0".repeat(64), apk.length, 1, "com.dalsaza.upopin")
            .rejects("CHECKSUM_MISMATCH");
        serveApk();
        // The APK declares versionCode 1, so asking for 2 is a package mismatch, and the
        // downloaded file is not left staged.
        download(apk.length, 2).rejects("PACKAGE_MISMATCH");
        assertFalse(staged.exists());
        serveApk();
        // A size one byte larger than the body fails as a checksum mismatch.
        download(apk.length + 1, 1).rejects("CHECKSUM_MISMATCH");
        // The redirect is reported as HTTP_302 and not followed to its http location.
        web.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "http://localhost/app.apk"));
        download(apk.length, 1).rejects("HTTP_302");
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // At 64 bytes a second the APK transfer keeps running through the calls below.
        web.enqueue(new MockResponse().setBody(new Buffer().write(apk)).throttleBody(64, 1, TimeUnit.SECONDS));
        WebCall running = download(apk.length, 1);
        web.takeRequest();

        // A second download while one runs is refused with BUSY.
        download(apk.length, 1).rejects("BUSY");
        // cancel takes no id here; it stops the running download, which then rejects with
        // CANCELLED.
        WebCall.start(bridge, "UnicoUpdate", "cancel", "{}").resolved();
        running.rejects("CANCELLED");
    }

    @Test
    public void installHandsTheStagedApkToTheInstaller() throws Exception {
        String options = "{\"sha256\":\"" + sha + "\"}";
        // With no staged file for the hash, install is refused as NOT_DOWNLOADED.
        WebCall.start(bridge, "UnicoUpdate", "install", options).rejects("NOT_DOWNLOADED");
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), apk);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // With the file staged but installs not allowed, the refusal is INSTALL_NOT_ALLOWED.
        packages.setCanRequestPackageInstalls(false);
        WebCall.start(bridge, "UnicoUpdate", "install", options).rejects("INSTALL_NOT_ALLOWED");

        packages.setCanRequestPackageInstalls(true);
        WebCall install = WebCall.start(bridge, "UnicoUpdate", "install", options);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives three things: a FileProvider content URI for the staged file, the
        // package-archive type, and a read grant so it can open the file.
        assertEquals("content://com.dalsaza.upopin.fileprovider/update/" + sha + ".apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The install call stays open until the installer activity returns. It then resolves with
        // closed true and that result code, here RESULT_CANCELED.
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
        JSObject closed = install.resolved();
        assertTrue(closed.getBoolean("closed"));
        assertEquals(Activity.RESULT_CANCELED, closed.getInt("resultCode"));
    }

    @Test
    public void openInstallSettingsAnswersWhenTheUserComesBack() throws Exception {
        WebCall settings = WebCall.start(bridge, "UnicoUpdate", "openInstallSettings", "{}");
        ShadowActivity shadow = shadowOf(activity);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        // The settings page opens for this app's package, and the call waits for the user's
        // return.
        assertEquals("package:com.dalsaza.upopin", opened.getDataString());
        assertTrue(settings.silent());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // allowed reflects the install permission when the page returns, true here, even though
        // the settings activity returned RESULT_CANCELED.
        shadow.receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertTrue(settings.resolved().getBoolean("allowed"));
    }

    @Test
    public void sweepsPartFilesAndApksNotNewerThanTheInstalledVersion() throws Exception {
        File dir = staged.getParentFile();
        dir.mkdirs();
        File part = new File(dir, sha + ".part");
        File junk = new File(dir, "junk.apk");
        // The staged APK holds the real bytes; the .part file and junk.apk hold a single byte
        // each.
        for (File file : new File[] { staged, part, junk }) {
            Files.write(file.toPath(), file == staged ? apk : new byte[] { 1 });
        }
        // With the installed versionCode at 0, the staged APK's versionCode 1 is newer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.dalsaza.upopin").setLongVersionCode(0);

        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // After a new bridge starts, the staged APK is kept and reused, while the .part file and
        // junk.apk are gone.
        assertTrue(download(apk.length, 1).resolved().getBoolean("reused"));
        assertFalse(part.exists());
        assertFalse(junk.exists());

        // Once the installed versionCode is 1 the staged APK is no longer newer. After a new
        // bridge, the same download fetches again and reports reused false.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.dalsaza.upopin").setLongVersionCode(1);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        serveApk();
        assertFalse(download(apk.length, 1).resolved().getBoolean("reused"));
    }
}
