/*
 * Exercises the share plugin end to end. Each test serves media bytes from the local https server
 * and calls the plugin through the bridge with WebCall. It then checks the intents the activity
 * started, the files left in the cache's share folder, the rows and files written to
 * AlbumProvider, or the error code. Platform availability comes from the shadow package manager.
 * The below-29 album path is reached by overriding Build.VERSION.SDK_INT for one test and
 * restoring it afterward.
 */
package com.dalsaza.upopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnicoSharePluginTest {

    private static final byte[] PNG = image(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A);
    private static final byte[] JPEG = image(0xFF, 0xD8, 0xFF);
    private static final byte[] MP4 = image(0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm');

    private MockWebServer web;
    private Activity activity;
    private Bridge bridge;

    /**
     * Gives a 200-byte body whose leading bytes are the given values and whose rest is zero, so
     * the three bodies share a length and differ only in their first bytes.
     */
    private static byte[] image(int... head) {
        byte[] bytes = new byte[200];
        for (int i = 0; i < head.length; i++) {
            bytes[i] = (byte) head[i];
        }
        return bytes;
    }

    @Before
    public void start() throws Exception {
        // LocalHttps.start also clears FileProvider's cached roots, so it runs before the activity
        // is built.
        web = LocalHttps.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = ((MainActivity) activity).getBridge();
    }

    @After
    public void stop() throws Exception {
        // Shutting down frees the port and ends any throttled response still being sent.
        web.shutdown();
    }

    private void serve(byte[] body) {
        // MockWebServer answers requests in the order responses were queued, one each, so each
        // serve covers exactly one download.
        web.enqueue(new MockResponse().setBody(new Buffer().write(body)));
    }

    private WebCall call(String method, JSObject options) {
        return WebCall.start(bridge, "UnicoShare", method, options.toString());
    }

    private JSObject share(String platform, String mime) {
        // mediaKind follows the mime's prefix: "image/png" gives "image" and "video/mp4" gives
        // "video". The title becomes the staged file's name, and requestId "r1" ties progress
        // events and cancel to this call.
        return new JSObject().put("platform", platform).put("url", web.url("/media").toString())
            .put("mediaKind", mime.startsWith("image") ? "image" : "video").put("mime", mime)
            .put("title", "My pic").put("requestId", "r1");
    }

    private JSObject save() {
        return new JSObject().put("url", web.url("/media").toString()).put("mime", "image/png");
    }

    /** Installs a platform app whose composer accepts SEND of images. */
    private ShadowPackageManager installComposer(String packageName) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The activity is named <package>.Composer and accepts SEND with the default category and
        // any image type, the target the plugin is expected to find for a platform's app.
        ComponentName composer = new ComponentName(packageName, packageName + ".Composer");
        packages.addActivityIfNotPresent(composer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(composer, filter);
        return packages;
    }

    @Test
    public void reportsInstalledEnabledPlatformsAndTheAlbumPermission() throws Exception {
        // One installed app with a matching composer, one installed app that is disabled, and two
        // platforms with nothing installed; only the first is expected to be reported true.
        installComposer("com.facebook.katana");
        PackageInfo x = new PackageInfo();
        x.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(x);
        activity.getPackageManager().setApplicationEnabledSetting("com.twitter.android",
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        JSObject capabilities = call("getCapabilities", new JSObject()).resolved();

        // The nested platforms object is re-parsed into a JSObject to read its booleans.
        JSObject platforms = new JSObject(capabilities.getJSONObject("platforms").toString());
        assertTrue(platforms.getBoolean("facebook"));
        assertFalse(platforms.getBoolean("x"));
        assertFalse(platforms.getBoolean("red"));
        assertFalse(platforms.getBoolean("youtube"));
        // At the SDK level this run uses, no album permission is needed; the below-29 test gets
        // "denied" instead.
        assertEquals("not_required", capabilities.getString("albumPermission"));
    }

    @Test
    public void downloadsAndHandsTheFileToTheAppThenReusesItForTheChooser() throws Exception {
        installComposer("com.facebook.katana");
        // The listener call stays open, and its first resolution is the first progress event.
        WebCall progress = call("addListener", new JSObject().put("eventName", "progress"));
        serve(PNG);

        JSObject shared = call("openComposer", share("facebook", "image/png")).resolved();

        assertEquals("app", shared.getString("via"));
        // The platform share targets the app's package directly with ACTION_SEND and the staged
        // file's content URI.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("image/png", send.getType());
        // The staged file lives at cache/share/<hex sha256 of the body>/<title>.<extension>, and
        // the URI's path encodes the title's space as %20.
        String path = "share/" + LocalHttps.sha256(PNG) + "/My pic.png";
        assertEquals("content://com.dalsaza.upopin.fileprovider/" + path.replace(" ", "%20"),
            send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(activity.getCacheDir(), path).isFile());
        JSObject first = progress.resolved();
        assertEquals("r1", first.getString("requestId"));
        // The first event reports nothing loaded yet and the full 200-byte length as total.
        assertEquals(0, first.getLong("loaded"));
        assertEquals(PNG.length, first.getLong("total"));

        // No response is queued for this share and the request count stays 1, so the chooser share
        // reuses the file the first share staged.
        assertEquals("chooser", call("openComposer", share("system", "image/png")).resolved().getString("via"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, web.getRequestCount());
    }

    @Test
    public void savesToTheMediaStoreOnceAndAnswersDuplicateAfter() throws Exception {
        // Registers AlbumProvider under the media store's authority, so the plugin's inserts and
        // file writes land in its rows map and album- files.
        AlbumProvider album = Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);
        serve(PNG);

        JSObject saved = call("saveToAlbum", save()).resolved();

        assertTrue(saved.getBoolean("saved"));
        assertFalse(saved.getBoolean("duplicate"));
        ContentValues row = album.rows.get(1L);
        // The display name is "Upopin-", then the first 16 hex digits of the body's hash, then the
        // extension; IS_PENDING ends at 0.
        assertEquals("Upopin-" + LocalHttps.sha256(PNG).substring(0, 16) + ".png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        Uri uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The bytes are read from the file for id 1, the id the first insert receives.
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(album.file(Uri.withAppendedPath(uri, "1")).toPath())));

        // Saving the same body again reports a duplicate and adds no row.
        assertTrue(call("saveToAlbum", save()).resolved().getBoolean("duplicate"));
        assertEquals(1, album.rows.size());
    }

    @Test
    public void savesBelowApi29AfterTheStoragePermissionIsGranted() throws Exception {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The storage permission is listed among the app's requested permissions, and external
        // storage is marked mounted, for the old-API save path.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.dalsaza.upopin")
            .requestedPermissions = new String[] { storage };
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared with later tests in the JVM, so finally restores it
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // No response is queued for this call. It is expected to stop at the permission
            // request and reject once the result reports denial.
            WebCall refused = call("saveToAlbum", save());
            int request = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(request, new String[] { storage }, new int[] { PackageManager.PERMISSION_DENIED });
            refused.rejects("PERMISSION_DENIED");
            assertEquals("denied", call("getCapabilities", new JSObject()).resolved().getString("albumPermission"));

            // The activity that saw a refusal keeps its request open; a new one asks again.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            bridge = ((MainActivity) activity).getBridge();
            serve(PNG);
            WebCall granted = call("saveToAlbum", save());
            // The grant is recorded in the shadow application as well as in the result passed to
            // the activity.
            shadowOf(activity.getApplication()).grantPermissions(storage);
            request = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(request, new String[] { storage }, new int[] { PackageManager.PERMISSION_GRANTED });
            assertFalse(granted.resolved().getBoolean("duplicate"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below 29 the file is expected in the public Pictures folder under Upopin, with the same
        // hash-based name as the media store entry.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File saved = new File(pictures, "Upopin/Upopin-" + LocalHttps.sha256(PNG).substring(0, 16) + ".png");
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void cancelStopsTheRunningRequestAndBusyRefusesAnother() throws Exception {
        // At 8 bytes a second, the 200-byte body takes about 25 seconds, longer than WebCall
        // waits, so the download is still running during the checks below.
        web.enqueue(new MockResponse().setBody(new Buffer().write(PNG)).throttleBody(8, 1, TimeUnit.SECONDS));
        WebCall running = call("openComposer", share("system", "image/png"));
        // Blocks until the request reaches the server, so the download has started before the next
        // calls.
        web.takeRequest();

        // While one request runs, another download call is refused with BUSY.
        call("saveToAlbum", save()).rejects("BUSY");
        // Cancelling an id that isn't running resolves but leaves the running call unanswered.
        call("cancel", new JSObject().put("requestId", "other")).resolved();
        assertTrue(running.silent());
        call("cancel", new JSObject().put("requestId", "r1")).resolved();
        running.rejects("CANCELLED");
    }

    @Test
    public void sweepsPartFilesAndEntriesOlderThanADay() throws Exception {
        // Lays out three files in the share folder: a leftover .part file, an entry aged 25 hours
        // (over a day) and a fresh one.
        File share = new File(activity.getCacheDir(), "share");
        File part = new File(share, "x.part");
        File old = new File(share, "aa/old.png");
        File fresh = new File(share, "bb/fresh.png");
        for (File file : new File[] { part, old, fresh }) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), PNG);
        }
        old.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));

        // Only the bridge is replaced; the activity field still refers to the first activity,
        // whose cache folder is the same app folder.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        serve(PNG);
        call("openComposer", share("system", "image/png")).resolved();

        // The old entry's whole hash folder goes, not just its file, and the fresh entry stays.
        assertFalse(part.exists());
        assertFalse(old.getParentFile().exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void judgesDownloadsByTheirBytesAndLength() throws Exception {
        // Nothing is installed for this platform, so the call is rejected without a response being
        // queued for it.
        call("openComposer", share("youtube", "video/mp4")).rejects("NOT_INSTALLED");
        serve(MP4);
        // A body whose leading bytes don't match the declared image mime is rejected, even though
        // the download completes.
        call("openComposer", share("system", "image/png")).rejects("DOWNLOAD_FAILED");
        serve(JPEG);
        call("openComposer", share("system", "image/png")).resolved();
        // The extension follows the body's bytes, not the requested mime: the JPEG body under
        // image/png is staged as .jpg.
        assertTrue(new File(activity.getCacheDir(), "share/" + LocalHttps.sha256(JPEG) + "/My pic.jpg").isFile());

        // The declared length is 301 × 1024 × 1024 = 315,621,376 bytes. It is refused as TOO_LARGE
        // although only 200 bytes are sent.
        web.enqueue(new MockResponse().setBody(new Buffer().write(PNG)).setHeader("Content-Length", 301L * 1024 * 1024));
        call("openComposer", share("system", "image/png").put("url", web.url("/large").toString())).rejects("TOO_LARGE");
        // The header promises 210 bytes but the server disconnects after 200, so the short body is
        // expected to fail the download.
        web.enqueue(new MockResponse().setBody(new Buffer().write(PNG)).setHeader("Content-Length", PNG.length + 10)
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        call("openComposer", share("system", "image/png").put("url", web.url("/cut").toString())).rejects("DOWNLOAD_FAILED");
    }
}
