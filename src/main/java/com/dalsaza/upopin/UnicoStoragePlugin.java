/*
 * Capacitor plugin "UnicoStorage" that measures and clears the app's on-disk storage. getCacheInfo
 * reports WebView HTTP cache bytes, other cache-directory bytes ("tempFiles"), remaining app data
 * and free space. clearCache clears the kinds named in "items" and returns one result object per
 * kind. Both run on a new thread; the WebView clear is posted to the main thread while the worker
 * waits on a latch. Sizes come from a recursive walk that skips symlinks, and HTTP caches are
 * found by searching for "HTTP Cache" directories to a bounded depth.
 */
package com.dalsaza.upopin;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "UnicoStorage")
public class UnicoStoragePlugin extends Plugin {

    private static final String WEBVIEW_CACHE_DIR = "WebView";
    private static final String HTTP_CACHE = "HTTP Cache";

    @PluginMethod
    public void getCacheInfo(PluginCall call) {
        // Directory walks can be slow, so they run off the calling thread; any exception becomes a
        // rejection.
        new Thread(() -> {
            try {
                call.resolve(info());
            } catch (Exception e) {
                call.reject("cache info unavailable", e);
            }
        }).start();
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        // A missing "items" defaults to empty, which resolves with an empty results list; unknown
        // names are ignored.
        JSArray items = call.getArray("items", new JSArray());
        final boolean clearWeb;
        final boolean clearTemp;

        try {
            List<String> keys = items.toList();
            clearWeb = keys.contains("webCache");
            clearTemp = keys.contains("tempFiles");
        } catch (Exception e) {
            // A malformed array rejects the call before any worker thread starts.
            call.reject("invalid items", e);
            return;
        }

        // The web cache is cleared before temp files, so "results" holds zero to two entries in
        // that order.
        new Thread(() -> {
            JSArray results = new JSArray();

            if (clearWeb) {
                results.put(clearWebCache());
            }

            if (clearTemp) {
                results.put(clearTempFiles());
            }

            JSObject response = new JSObject();
            response.put("results", results);
            call.resolve(response);
        }).start();
    }

    private JSObject info() {
        File cacheDir = getContext().getCacheDir();
        File dataDir = new File(getContext().getApplicationInfo().dataDir);
        long webCache = webCacheBytes();
        long tempFiles = tempBytes();

        // Data dir size minus the cache dir and the WebView HTTP caches.
        long httpCacheBytes = sizeOfHttpCaches(new File(dataDir, "app_webview"));
        // Example: a 50 MB data dir, a 20 MB cache dir and 5 MB of app_webview HTTP caches give 25
        // MB; the clamp keeps the figure non-negative when separate walks see changing files.
        long appDataBytes = Math.max(0, size(dataDir) - size(cacheDir) - httpCacheBytes);

        // Free space is reported for the filesystem that holds the data directory.
        StatFs stat = new StatFs(dataDir.getPath());
        JSObject response = new JSObject();
        response.put("webCache", webCache);
        response.put("tempFiles", tempFiles);
        response.put("appData", appDataBytes);
        response.put("free", stat.getAvailableBytes());
        return response;
    }

    private long webCacheBytes() {
        File dataDir = new File(getContext().getApplicationInfo().dataDir);
        // Only HTTP cache folders count, so other files under cache/WebView are counted neither
        // here nor in tempBytes.
        return sizeOfHttpCaches(new File(getContext().getCacheDir(), WEBVIEW_CACHE_DIR))
            + sizeOfHttpCaches(new File(dataDir, "app_webview"));
    }

    private long tempBytes() {
        File cacheDir = getContext().getCacheDir();
        File[] children = cacheDir.listFiles();
        if (children == null) {
            return 0;
        }

        long total = 0;
        for (File child : children) {
            // Everything in the cache dir except the WebView folder is temp, matching what
            // clearTempFiles deletes.
            if (!child.getName().equals(WEBVIEW_CACHE_DIR)) {
                total += size(child);
            }
        }

        return total;
    }

    /**
     * Clears the WebView caches via WebView.clearCache(true) on the main thread,
     * waiting up to five seconds for the call to run.
     */
    private JSObject clearWebCache() {
        // Measured first so freedBytes can be derived from the second measurement.
        long before = webCacheBytes();
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;

        boolean ok = false;
        // A holder is needed because the lambda can only capture effectively final references.
        BooleanResult cleared = new BooleanResult();
        if (webView != null) {
            CountDownLatch done = new CountDownLatch(1);
            // WebView methods must be called on the UI thread, so the worker posts the call and
            // blocks on the latch.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    webView.clearCache(true);
                    cleared.value = true;
                } catch (Exception e) {
                    // Leave false: a clear that never ran must not be reported
                    // as a success.
                } finally {
                    done.countDown();
                }
            });

            try {
                // Success needs both the runnable finishing within five seconds and clearCache not
                // throwing; on timeout, ok stays false even if the post runs later.
                boolean finished = done.await(5, TimeUnit.SECONDS) && cleared.value;
                if (finished) {
                    // Give the WebView a moment to finish deleting before re-measuring.
                    Thread.sleep(800);
                }
                ok = finished;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the clear is reported as failed.
                Thread.currentThread().interrupt();
            }
        }

        // The cache is re-measured even after a failure, so remainingBytes is always current.
        return result("webCache", ok, before, webCacheBytes());
    }

    private JSObject clearTempFiles() {
        long before = tempBytes();
        File cacheDir = getContext().getCacheDir();
        File[] children = cacheDir.listFiles();
        // Any entry that fails to delete makes ok false; an empty or unlistable cache dir reports
        // success.
        boolean ok = true;

        if (children != null) {
            for (File child : children) {
                if (!child.getName().equals(WEBVIEW_CACHE_DIR) && !delete(child)) {
                    ok = false;
                }
            }
        }

        return result("tempFiles", ok, before, tempBytes());
    }

    private static JSObject result(String key, boolean ok, long before, long remaining) {
        JSObject response = new JSObject();
        response.put("key", key);
        response.put("ok", ok);
        // Clamped so growth is not reported as negative: before 1000 and remaining 1200 give 0.
        response.put("freedBytes", Math.max(0, before - remaining));
        response.put("remainingBytes", remaining);
        return response;
    }

    /** Mutable cell so the UI-thread clear can hand its outcome back. */
    private static final class BooleanResult {
        boolean value;
    }

    private static long sizeOfHttpCaches(File root) {
        if (!root.isDirectory()) {
            return 0;
        }

        List<File> httpCacheDirs = new ArrayList<>();
        // A found "HTTP Cache" folder is not searched further.
        collect(root, 0, httpCacheDirs);

        // Also count a Cache directory directly under the root.
        File cacheData = new File(root, "Cache");
        if (cacheData.isDirectory()) {
            httpCacheDirs.add(cacheData);
        }

        long total = 0;
        for (File cacheDir : httpCacheDirs) {
            total += size(cacheDir);
        }

        return total;
    }

    private static void collect(File dir, int depth, List<File> found) {
        // Limit how deep the search for HTTP Cache directories goes.
        if (depth > 3) {
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            // Symlinked directories are skipped so the search stays inside the tree and cannot
            // loop.
            if (!child.isDirectory() || isSymlink(child)) {
                continue;
            }

            if (child.getName().equals(HTTP_CACHE)) {
                found.add(child);
            } else {
                collect(child, depth + 1, found);
            }
        }
    }

    /**
     * Symlinks count as zero, files by length, directories by recursive sum; an unlistable
     * directory counts zero.
     */
    private static long size(File file) {
        if (isSymlink(file)) {
            return 0;
        }

        if (file.isFile()) {
            return file.length();
        }

        File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }

        long total = 0;
        for (File child : children) {
            total += size(child);
        }

        return total;
    }

    private static boolean delete(File file) {
        // Symlinked directories are not descended into, so only the link entry itself is passed to
        // File.delete.
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are ignored here; a child left behind makes the parent's own
                    // delete fail, which is reported.
                    delete(child);
                }
            }
        }

        // An entry that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    /**
     * Resolving only the parent canonically means a link higher up the path is ignored; the paths
     * differ only when the last component itself is a link.
     */
    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File canonicalParent = parent == null ? null : parent.getCanonicalFile();
            File underCanonicalParent = canonicalParent == null ? file : new File(canonicalParent, file.getName());
            return !underCanonicalParent.getCanonicalFile().equals(underCanonicalParent.getAbsoluteFile());
        } catch (IOException e) {
            // An unresolvable path is treated as a link, so it is neither sized, searched nor
            // descended into.
            return true;
        }
    }
}
