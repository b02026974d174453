/*
 * Checks the storage plugin's size report and its clearing against a fixed layout written into the
 * cache and data folders before each test. Each reported total can be traced to files. webCache
 * comes from the two HTTP Cache folders, tempFiles from the cache outside its WebView folder, and
 * appData from files. ShadowStatFs supplies the free-space figure, and a symlink test checks that
 * a link's target is neither counted nor deleted.
 */
package com.dalsaza.upopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnicoStoragePluginTest {

    private Bridge bridge;
    private File cache;
    private File data;

    @Before
    public void layOutFiles() throws IOException {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        cache = bridge.getContext().getCacheDir();
        data = new File(bridge.getContext().getApplicationInfo().dataDir);
        // a and b, under the two HTTP Cache folders, add up to 100 + 200 = 300; d under images is
        // 300 and e under files is 400. c, under Local Storage, is counted in none of the totals.
        write(new File(cache, "WebView/Default/HTTP Cache/a"), 100);
        write(new File(data, "app_webview/Default/HTTP Cache/b"), 200);
        write(new File(cache, "WebView/Default/Local Storage/c"), 50);
        write(new File(cache, "images/d"), 300);
        write(new File(data, "files/e"), 400);
    }

    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
    }

    @Test
    public void reportsWebCacheTempFilesAppDataAndFreeSpace() throws Exception {
        // The arguments are total, free and available blocks; "free" is expected to be the 8
        // available blocks, not the 10 free ones, times the shadow's block size.
        ShadowStatFs.registerStats(data, 100, 10, 8);

        JSObject info = WebCall.start(bridge, "UnicoStorage", "getCacheInfo", "{}").resolved();

        assertEquals(300, info.getLong("webCache"));
        // Only images/d counts as temp files, so the 150 bytes in the cache's WebView folder are
        // left out.
        assertEquals(300, info.getLong("tempFiles"));
        assertEquals(400, info.getLong("appData"));
        assertEquals(8L * ShadowStatFs.BLOCK_SIZE, info.getLong("free"));
    }

    @Test
    public void clearsWebCacheThenTempFilesAndKeepsTheWebViewFolder() throws Exception {
        // The duplicate tempFiles entry is dropped, and webCache comes first whatever order is
        // asked for.
        JSObject cleared = WebCall.start(bridge, "UnicoStorage", "clearCache",
            "{\"items\":[\"tempFiles\",\"webCache\",\"tempFiles\"]}").resolved();

        JSONArray results = cleared.getJSONArray("results");
        assertEquals(2, results.length());
        JSONObject web = results.getJSONObject(0);
        assertEquals("webCache", web.getString("key"));
        assertTrue(web.getBoolean("ok"));
        // The web cache is cleared through the WebView's clearCache with disk files included.
        assertTrue(shadowOf(bridge.getWebView()).didClearCacheIncludeDiskFiles());
        JSONObject temp = results.getJSONObject(1);
        assertEquals("tempFiles", temp.getString("key"));
        assertTrue(temp.getBoolean("ok"));
        // freedBytes is the 300 bytes of images/d, while the WebView folder's contents, such as
        // Local Storage/c, are kept.
        assertEquals(300, temp.getLong("freedBytes"));
        assertEquals(0, temp.getLong("remainingBytes"));
        assertFalse(new File(cache, "images").exists());
        assertTrue(new File(cache, "WebView/Default/Local Storage/c").exists());

        // Without items nothing is cleared and the results are empty.
        JSObject none = WebCall.start(bridge, "UnicoStorage", "clearCache", "{}").resolved();
        assertEquals(0, none.getJSONArray("results").length());
    }

    @Test
    public void neitherCountsNorClearsThroughASymlink() throws Exception {
        // cache/link points at data/files, which holds 400 bytes.
        Files.createSymbolicLink(new File(cache, "link").toPath(), new File(data, "files").toPath());

        // The count stays 300, so the link's target is not added to temp files.
        assertEquals(300, WebCall.start(bridge, "UnicoStorage", "getCacheInfo", "{}").resolved().getLong("tempFiles"));
        WebCall.start(bridge, "UnicoStorage", "clearCache", "{\"items\":[\"tempFiles\"]}").resolved();

        // Clearing removes the link itself, while the file it pointed to remains.
        assertFalse(new File(cache, "link").exists());
        assertTrue(new File(data, "files/e").exists());
    }
}
