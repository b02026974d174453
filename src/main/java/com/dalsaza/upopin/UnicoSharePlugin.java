/*
 * Downloads an HTTPS image or MP4 into the app cache and either hands it to another app through a
 * SEND intent or saves it to the public Pictures album. Each plugin call becomes a Job registered
 * under a lock, so only one request runs at a time and any other call is rejected with BUSY. The
 * download, hashing and saving work runs on a single worker thread. Every path ends by settling
 * the job exactly once through settle, which frees the slot for the next call. cancel and activity
 * destruction mark the job cancelled and disconnect it, and the download and copy loops check that
 * flag on every chunk.
 */
package com.dalsaza.upopin;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capacitor bridge for the content share sheet.
 *
 * Every external platform receives the downloaded file as SEND with EXTRA_STREAM through a
 * FileProvider grant; the "system" target goes through a chooser.
 *
 * Listener contract (exact field names; the TS bridge mirrors them):
 *   progress { requestId: string, loaded: number, total: number }
 *     - total is -1 when the server declared no Content-Length
 *
 * Rejects carry one of these codes in call.reject(message, code):
 *   INVALID_ARGUMENT PERMISSION_DENIED NOT_INSTALLED UNSUPPORTED_MEDIA TOO_LARGE
 *   NO_SPACE DOWNLOAD_FAILED SAVE_FAILED CANCELLED BUSY
 */
@CapacitorPlugin(
    name = "UnicoShare",
    permissions = {
        @Permission(alias = UnicoSharePlugin.STORAGE, strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class UnicoSharePlugin extends Plugin {

    // Used both in the @Permission annotation and in every permission query or request, so the two
    // uses must stay identical.
    static final String STORAGE = "storage";

    // Directory under the cache dir that holds in-flight .part files and one directory per SHA-256
    // hex digest; cleanCache sweeps it.
    private static final String SHARE_DIR = "share";
    // SharedPreferences file that maps a content hash to the location where that image was last
    // saved, either a content URI or a filesystem path.
    private static final String ALBUM_PREFS = "UnicoShareAlbum";
    // Subfolder of Pictures, used both as the MediaStore RELATIVE_PATH and as the directory for
    // legacy saves.
    private static final String ALBUM_DIR = "Upopin";
    // Serves as the album file-name prefix and as the cache name whenever safeName is left with
    // nothing usable.
    private static final String FALLBACK_NAME = "Upopin";
    private static final String SYSTEM = "system";

    // platform key -> package name
    private static final String[][] PLATFORMS = {
        { "red", "com.xingin.xhs" },
        { "facebook", "com.facebook.katana" },
        { "x", "com.twitter.android" },
        { "youtube", "com.google.android.youtube" }
    };

    // Both timeouts are in milliseconds and apply to each connect and each blocking read, not to
    // the whole download.
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER = 64 * 1024;
    // 24 h = 86,400,000 ms; cached files untouched for longer are deleted by the next cleanCache
    // run.
    private static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000;
    // Used by outOfSpace only when the exception itself does not name ENOSPC: below 4 MiB usable,
    // an I/O failure is reported as NO_SPACE.
    private static final long LOW_SPACE = 4L * 1024 * 1024;
    // Headroom required on top of the declared length; e.g. a 100 MiB body needs 116 MiB usable,
    // and an undeclared length needs 16 MiB.
    private static final long SPACE_RESERVE = 16L * 1024 * 1024;
    // 300 MiB = 314,572,800 bytes; it is checked against Content-Length before reading and against
    // the running byte count while reading.
    private static final long MAX_BYTES = 300L * 1024 * 1024;
    // Minimum gap between unforced progress events, measured on the elapsedRealtime clock.
    private static final long PROGRESS_INTERVAL_MS = 250;

    // Access-ordered LRU of recently prepared downloads, keyed by URL.
    private static final int RECENT_CAP = 16;
    // Access order means each get() in reuse marks that entry as most recent, and
    // removeEldestEntry drops the least recently used URL when a 17th entry is put. The map is
    // only read and written by prepare and reuse, which run inside worker tasks, so it is never
    // touched from two threads at once.
    private final Map<String, Prepared> recent = new LinkedHashMap<String, Prepared>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Prepared> eldest) {
            return size() > RECENT_CAP;
        }
    };

    // A single thread runs the startup cache sweep and every download and save in submission
    // order. After shutdownNow, execute throws, and run turns that into a failed call.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Guards only the current field; the rest of a Job's fields are volatile or atomic.
    private final Object lock = new Object();
    // One request in flight at a time
    private Job current;
    // Written by the lifecycle callbacks and read by handOff on the UI thread, which is why it is
    // volatile.
    private volatile boolean visible = true;

    /** Rejection codes from the contract above. */
    private static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String NOT_INSTALLED = "NOT_INSTALLED";
    private static final String UNSUPPORTED_MEDIA = "UNSUPPORTED_MEDIA";
    private static final String TOO_LARGE = "TOO_LARGE";
    private static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    private static final String SAVE_FAILED = "SAVE_FAILED";
    private static final String NO_SPACE = "NO_SPACE";
    private static final String CANCELLED = "CANCELLED";
    private static final String BUSY = "BUSY";

    // ── lifecycle ───────────────────────────────────────────

    @Override
    public void load() {
        // Queued before any request can be submitted, so the sweep finishes before the first
        // download can start on the same thread.
        worker.execute(this::cleanCache);
    }

    @Override
    protected void handleOnStart() {
        // Re-enables handOff once the activity is started again.
        visible = true;
    }

    @Override
    protected void handleOnStop() {
        // handOff refuses to start an external Activity while the app is in the background.
        visible = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Only the reference is read under the lock; cancelling happens outside it.
        Job job;
        synchronized (lock) {
            job = current;
        }
        if (job != null) {
            // Setting the flag directly makes worker loops that check it stop, even if the abort
            // thread has not run yet.
            job.cancelled = true;
            // Disconnecting may block, so it runs on its own thread.
            new Thread(job::abort).start();
        }
        // Interrupts the worker and drops queued tasks; any later run() call is rejected and
        // reported through fail.
        worker.shutdownNow();
    }

    // ── methods ─────────────────────────────────────────────

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Each platform key maps to whether its package is installed and enabled; the system
        // chooser is not listed.
        JSObject platforms = new JSObject();
        for (String[] platform : PLATFORMS) {
            platforms.put(platform[0], installed(platform[1]));
        }
        JSObject result = new JSObject();
        result.put("platforms", platforms);
        result.put("albumPermission", albumPermission());
        call.resolve(result);
    }

    @PluginMethod
    public void openComposer(PluginCall call) {
        // platform must be a key of PLATFORMS or SYSTEM; every other argument is validated below
        // before any work starts.
        String target = call.getString("platform");
        String url = call.getString("url");
        String mediaKind = call.getString("mediaKind");
        String mime = normalizeMime(call.getString("mime"));
        String title = call.getString("title");

        // For the system target there is no package, so the install and accept checks are skipped
        // and the chooser picks the app.
        boolean system = SYSTEM.equals(target);
        String packageName = system ? null : packageOf(target);
        // An unknown platform key makes packageOf return null, so it is rejected here just like a
        // missing or non-HTTPS URL.
        if ((!system && packageName == null) || !validUrl(url)) {
            call.reject("invalid share arguments", INVALID_ARGUMENT);
            return;
        }
        // mediaKind must agree with the normalized mime; e.g. mediaKind "video" with mime
        // "image/png" gives kindOf "image" and is rejected, and an unsupported mime gives null,
        // which never matches.
        if (mediaKind == null || !mediaKind.equals(kindOf(mime))) {
            call.reject("invalid share arguments", INVALID_ARGUMENT);
            return;
        }
        if (packageName != null) {
            // Reject before any download starts; the post-download check still catches a
            // sniffed mime that disagrees with the one passed in.
            if (!installed(packageName)) {
                call.reject(target + " is not installed", NOT_INSTALLED);
                return;
            }
            if (!accepts(packageName, mime)) {
                call.reject(target + " does not accept " + mime, UNSUPPORTED_MEDIA);
                return;
            }
        }
        // begin has already rejected the call with BUSY when it returns null.
        Job job = begin(call);
        if (job == null) return;

        // Everything after this point runs on the worker; any exit path that does not reach
        // handOff must call fail, or the slot stays occupied.
        run(job, () -> {
            try {
                // A null title makes prepare name the cached file with the fallback name.
                Prepared file = prepare(job, url, mediaKind, title);
                // Re-queried only when the sniffed mime differs from the one already checked
                // above; e.g. a declared image/jpeg whose bytes sniff as image/webp is checked
                // again for webp.
                if (packageName != null && !file.mime.equals(mime) && !accepts(packageName, file.mime)) {
                    throw new ShareException(UNSUPPORTED_MEDIA, target + " does not accept " + file.mime);
                }
                Intent send = sendIntent(file, packageName);
                Activity activity = getActivity();
                if (activity == null) {
                    // A null code passes through to reject, so the caller sees no contract code
                    // for this case.
                    throw new ShareException(null, "activity unavailable");
                }
                // startActivity and the foreground checks in handOff must run on the UI thread.
                activity.runOnUiThread(() ->
                    handOff(job, activity, send, system ? "chooser" : "app")
                );
            } catch (ShareException e) {
                fail(job, e.code, e.getMessage());
            } catch (RuntimeException e) {
                // Unexpected runtime errors, such as FileProvider refusing the path, settle the
                // call here instead of escaping the worker task.
                fail(job, null, "share failed: " + e);
            }
        });
    }

    @PluginMethod
    public void saveToAlbum(PluginCall call) {
        String url = call.getString("url");
        String mime = normalizeMime(call.getString("mime"));
        // The mime is normalized first, so an input of only whitespace becomes empty and is
        // rejected here.
        if (!validUrl(url) || mime == null || mime.isEmpty()) {
            call.reject("invalid save arguments", INVALID_ARGUMENT);
            return;
        }
        // Only the three image mimes pass kindOf as "image"; video/mp4 is refused with
        // UNSUPPORTED_MEDIA rather than INVALID_ARGUMENT.
        if (!"image".equals(kindOf(mime))) {
            call.reject("only png / jpeg / webp images can be saved", UNSUPPORTED_MEDIA);
            return;
        }
        boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        // From API 29 on, MediaStore writes need no storage permission, so only older devices
        // check it.
        boolean needsPermission = legacy && getPermissionState(STORAGE) != PermissionState.GRANTED;
        // The job is registered before the permission request, so storagePermissionResult can find
        // it by comparing against this call.
        Job job = begin(call);
        if (job == null) return;
        if (needsPermission) {
            // Below API 29 only: write access to the public album.
            if (!isPermissionDeclared(STORAGE)) {
                // An undeclared permission can neither be requested nor granted.
                fail(job, PERMISSION_DENIED, "storage permission is not declared");
                return;
            }
            try {
                // Capacitor later invokes storagePermissionResult with this same call once the
                // user answers.
                requestPermissionForAlias(STORAGE, call, "storagePermissionResult");
            } catch (RuntimeException e) {
                fail(job, PERMISSION_DENIED, "storage permission request failed: " + e.getMessage());
            }
            return;
        }
        // The already granted or not needed path starts the save right away.
        run(job, () -> save(job, url));
    }

    @PermissionCallback
    private void storagePermissionResult(PluginCall call) {
        Job job;
        synchronized (lock) {
            job = current;
        }
        // Only continue the request that asked for the permission and is still unsettled.
        if (call == null || job == null || job.call != call || job.settled.get()) return;
        if (getPermissionState(STORAGE) != PermissionState.GRANTED) {
            fail(job, PERMISSION_DENIED, "storage permission denied");
            return;
        }
        // Only the URL is read again; save finds the mime by sniffing the downloaded bytes.
        String url = call.getString("url");
        run(job, () -> save(job, url));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // A missing or stale requestId only resolves this call and leaves any running job alone.
        String requestId = call.getString("requestId");
        Job job;
        synchronized (lock) {
            job = current;
        }
        if (job != null && requestId != null && requestId.equals(job.requestId)) {
            // abort comes first so a read blocked in prepare fails promptly. fail then settles the
            // call as CANCELLED, and later succeed or fail calls from the worker become no-ops.
            job.abort();
            fail(job, CANCELLED, "share cancelled");
        }
        // cancel always resolves, whether or not anything was cancelled.
        call.resolve();
    }

    // Checks and sets current inside one synchronized block, so two simultaneous calls cannot both
    // get past the busy check.
    private Job begin(PluginCall call) {
        synchronized (lock) {
            if (current != null) {
                call.reject("another share request is running", BUSY);
                return null;
            }
            current = new Job(call);
            return current;
        }
    }

    // Every task submitted here must settle the job itself; this wrapper only covers the case
    // where the task cannot be queued.
    private void run(Job job, Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // Worker already shut down: settle the call so it does not block begin() forever.
            fail(job, null, "share worker stopped");
        }
    }

    // compareAndSet lets exactly one of succeed, fail, handOff or the write paths win. current is
    // cleared only if it still points at this job, so a newer job is never removed by an old one.
    private boolean settle(Job job) {
        if (!job.settled.compareAndSet(false, true)) return false;
        synchronized (lock) {
            if (current == job) current = null;
        }
        return true;
    }

    private void succeed(Job job, JSObject result) {
        // A job that has already settled, for example cancelled, ignores the later result.
        if (settle(job)) job.call.resolve(result);
    }

    private void fail(Job job, String code, String message) {
        if (settle(job)) job.call.reject(message, code);
    }

    // Runs on the UI thread after prepare, possibly after cancel or onStop has happened in the
    // meantime.
    private void handOff(Job job, Activity activity, Intent send, String via) {
        if (job.cancelled) {
            fail(job, CANCELLED, "share cancelled");
            return;
        }
        // visible is false between onStop and onStart, so a download that finishes in the
        // background is failed instead of launching an activity.
        if (!visible || activity.isFinishing() || activity.isDestroyed()) {
            fail(job, null, "app is not in the foreground");
            return;
        }
        // Settle before firing so a concurrent cancel cannot flip this request to CANCELLED
        // after the Activity has been handed off.
        if (!settle(job)) return;
        // From here on the job is settled, so results go straight to job.call instead of through
        // succeed or fail.
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException | SecurityException e) {
            // No matching activity or a denied launch is reported as UNSUPPORTED_MEDIA.
            job.call.reject("no app accepted the file", UNSUPPORTED_MEDIA);
            return;
        } catch (RuntimeException e) {
            // This rejection carries no contract code.
            job.call.reject("share failed: " + e);
            return;
        }
        // via is "chooser" for the system target and "app" for a named package.
        JSObject result = new JSObject();
        result.put("handedOff", true);
        result.put("via", via);
        job.call.resolve(result);
    }

    // Builds the SEND intent for a prepared cache file, aimed at one package or wrapped in a
    // system chooser.
    private Intent sendIntent(Prepared file, String packageName) {
        Context context = getContext();
        // The authority is the app's package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException when no configured provider path covers the file, and
        // openComposer's RuntimeException handler turns that into a failed call.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file.file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(file.mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData carries the read grant for the stream URI.
        send.setClipData(ClipData.newUri(context.getContentResolver(), file.file.getName(), uri));
        // The grant flag and the ClipData give the receiving app temporary read access to the
        // content URI only.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName != null) {
            send.setPackage(packageName);
            return send;
        }
        // The chooser gets a null title; the grant stays on the wrapped SEND intent it launches.
        return Intent.createChooser(send, null);
    }

    // Reports "not_required" from API 29 on; otherwise it maps the permission state to "granted",
    // "denied" or "prompt".
    private String albumPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return "not_required";
        PermissionState state = getPermissionState(STORAGE);
        if (state == PermissionState.GRANTED) return "granted";
        if (state == PermissionState.DENIED) return "denied";
        return "prompt";
    }

    // ── download ────────────────────────────────────────────

    private boolean installed(String packageName) {
        // An installed but disabled package counts as not installed, because only info.enabled is
        // returned.
        PackageManager pm = getContext().getPackageManager();
        try {
            ApplicationInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
                : pm.getApplicationInfo(packageName, 0);
            // API 33 and above need the ApplicationInfoFlags overload; older levels use the int
            // flags variant.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the package has an activity that accepts SEND for this mime type. */
    private boolean accepts(String packageName, String mime) {
        // Uses MATCH_DEFAULT_ONLY because startActivity only resolves activities in the default
        // category, so this probe matches what the real launch can reach.
        Intent probe = new Intent(Intent.ACTION_SEND).setType(mime).setPackage(packageName);
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> handlers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? pm.queryIntentActivities(probe, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY))
            : pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        return !handlers.isEmpty();
    }

    /** Downloads to app cache and verifies magic bytes. Runs on the plugin worker. */
    private Prepared prepare(final Job job, final String url, final String kind, final String title) throws ShareException {
        // The sanitized title becomes the file's visible name; the content hash, not the name,
        // decides where it is stored.
        String name = safeName(title);
        // A hit skips the network completely, but the caller still gets start and end progress
        // through the forced event below.
        Prepared cached = reuse(url, kind, name);
        if (cached != null) {
            // Report the cached file as fully loaded.
            long size = cached.file.length();
            progress(job, size, size, true);
            return cached;
        }
        Context context = getContext();
        File dir = new File(context.getCacheDir(), SHARE_DIR);
        // mkdirs failing while the directory still does not exist means the cache cannot be used
        // at all.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ShareException(DOWNLOAD_FAILED, "share cache unavailable");
        }
        // A random .part name keeps partial files apart from finished ones; cleanCache deletes any
        // .part it finds.
        File part = new File(dir, UUID.randomUUID() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published so that abort, called from another thread, can disconnect a read that is
            // blocked.
            job.connection = conn;
            // abort() may have run before the connection was published.
            if (job.cancelled) throw cancelled();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Uncompressed body, so the byte count matches Content-Length.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // getResponseCode performs the request and follows redirects, so getURL below reflects
            // the final location.
            int code = conn.getResponseCode();
            // Redirects are followed automatically; refuse any that left HTTPS.
            if (!"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
                throw new ShareException(DOWNLOAD_FAILED, "redirected away from https");
            }
            if (code < 200 || code > 299) {
                throw new ShareException(DOWNLOAD_FAILED, "HTTP " + code);
            }
            // With identity encoding this is the number of body bytes, or -1 when the header is
            // absent.
            final long total = conn.getContentLengthLong(); // -1 when undeclared
            if (total > MAX_BYTES) {
                throw new ShareException(TOO_LARGE, "file exceeds 300 MB");
            }
            // Math.max turns an unknown length into 0, so only the reserve is required; e.g. total
            // 50 MiB needs 66 MiB usable.
            if (dir.getUsableSpace() < Math.max(total, 0) + SPACE_RESERVE) {
                throw new ShareException(NO_SPACE, "not enough storage");
            }

            MessageDigest digest = sha256();
            // The forced first event tells listeners the total before any bytes arrive.
            progress(job, 0, total, true);
            long downloaded = 0;
            try (InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[BUFFER];
                int read;
                // read returns -1 only at end of stream; a 0-byte read just runs the loop again.
                while ((read = in.read(buffer)) >= 0) {
                    if (job.cancelled) throw cancelled();
                    downloaded += read;
                    // The count is checked before writing, so at most MAX_BYTES ever reach the
                    // .part file.
                    if (downloaded > MAX_BYTES) {
                        // Covers bodies without (or with a wrong) Content-Length.
                        throw new ShareException(TOO_LARGE, "file exceeds 300 MB");
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Throttled to one event per PROGRESS_INTERVAL_MS; the final forced event
                    // below reports completion.
                    progress(job, downloaded, total, false);
                }
            }
            if (job.cancelled) throw cancelled();
            // An empty body always fails; with a declared length, e.g. 1000 bytes expected but 900
            // received, the body is incomplete.
            if (downloaded == 0 || (total >= 0 && downloaded != total)) {
                throw new ShareException(DOWNLOAD_FAILED, "incomplete download");
            }
            // The kind is decided by the file's magic bytes, not by the server's headers or the
            // caller's mime.
            String mime = sniff(part);
            if (mime == null || !kind.equals(kindOf(mime))) {
                throw new ShareException(DOWNLOAD_FAILED, "unexpected content");
            }
            String sha = hex(digest.digest());
            // Stored as share/<sha256>/<name>.<ext>, so identical bytes share one directory and
            // each requested title gets its own name.
            File target = new File(new File(dir, sha), name + "." + extension(mime));
            // When the same content is already stored under this name, the new .part is not
            // renamed and the finally block deletes it.
            boolean parked = target.isFile();
            if (!parked) {
                File parent = target.getParentFile();
                if (parent == null || (!parent.isDirectory() && !parent.mkdirs())
                    || !part.renameTo(target)) {
                    throw new ShareException(DOWNLOAD_FAILED, "share cache write failed");
                }
            } else {
                // Same content already parked: refresh its age for the sweeper.
                target.setLastModified(System.currentTimeMillis());
            }
            Prepared result = new Prepared(target, mime, sha);
            // Keyed by the request URL, so only the same URL can later reuse this entry, and the
            // entry keeps the name given here.
            recent.put(url, result);
            progress(job, downloaded, downloaded, true);
            return result;
        } catch (IOException e) {
            // IOException from connect, read or write is mapped to CANCELLED, NO_SPACE or
            // DOWNLOAD_FAILED, in that order.
            throw failure(job, e, dir, DOWNLOAD_FAILED);
        } finally {
            // Runs on every exit. After a successful rename, part no longer exists and delete just
            // returns false.
            job.connection = null;
            if (conn != null) conn.disconnect();
            // Removes the .part left behind when the download did not end in a rename.
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
    }

    /**
     * Reuses a recently prepared file for the same URL and kind, exposing it under the
     * requested name so repeat shares of unchanged media cause no network reads.
     */
    private Prepared reuse(String url, String kind, String name) {
        // get() also counts as an access, which keeps this URL near the front of the LRU.
        Prepared exact = recent.get(url);
        // A missing file, for example one removed by cleanCache, or a different requested kind
        // forces a fresh download.
        if (exact == null || !exact.file.isFile() || !kind.equals(kindOf(exact.mime))) return null;
        // The new name goes in the same hash directory as the earlier file.
        File target = new File(exact.file.getParentFile(), name + "." + extension(exact.mime));
        if (!target.isFile()) {
            // One inode, two names
            try {
                // A hard link gives the content a second name without copying it; each name then
                // ages separately in cleanCache.
                Os.link(exact.file.getPath(), target.getPath());
            } catch (ErrnoException e) {
                // No hard link possible: serve the existing file under its own name
                target = exact.file;
            }
        }
        // Refreshes the age so the next sweep within 24 h keeps the file being shared.
        target.setLastModified(System.currentTimeMillis());
        // The hash is carried over unchanged, so save's duplicate lookup works on reused files
        // too.
        return new Prepared(target, exact.mime, exact.sha);
    }

    // Sends a progress event to listeners, throttled unless force is set.
    private void progress(Job job, long loaded, long total, boolean force) {
        // Without a requestId the listener could not match events to a request, and after
        // cancellation no more events go out.
        if (job.requestId == null || job.cancelled || !hasListeners("progress")) return;
        long now = SystemClock.elapsedRealtime();
        // e.g. chunks arriving every 50 ms produce one event about every 250 ms; forced events
        // always go out and restart the interval.
        if (!force && now - job.lastProgress < PROGRESS_INTERVAL_MS) return;
        job.lastProgress = now;
        JSObject data = new JSObject();
        data.put("requestId", job.requestId);
        data.put("loaded", loaded);
        // Any negative total is reported as exactly -1, as the listener contract expects.
        data.put("total", total < 0 ? -1 : total);
        notifyListeners("progress", data);
    }

    // Runs only on the worker, so it never overlaps a download and cannot delete a .part still
    // being written.
    private void cleanCache() {
        try {
            File dir = new File(getContext().getCacheDir(), SHARE_DIR);
            // listFiles returns null when the directory does not exist yet, as on first launch.
            File[] entries = dir.listFiles();
            if (entries == null) return;
            long cutoff = System.currentTimeMillis() - CACHE_TTL_MS;
            for (File entry : entries) {
                // Hash directories are pruned file by file, then removed once empty.
                if (entry.isDirectory()) {
                    // Each name in a hash directory ages out on its own
                    File[] siblings = entry.listFiles();
                    if (siblings != null) {
                        for (File sibling : siblings) {
                            if (sibling.lastModified() < cutoff) {
                                //noinspection ResultOfMethodCallIgnored
                                sibling.delete();
                            }
                        }
                    }
                    String[] remaining = entry.list();
                    if (remaining != null && remaining.length == 0) {
                        //noinspection ResultOfMethodCallIgnored
                        entry.delete();
                    }
                } else if (entry.getName().endsWith(".part") || entry.lastModified() < cutoff) {
                    // .part files are leftovers of interrupted downloads
                    //noinspection ResultOfMethodCallIgnored
                    entry.delete();
                }
            }
        } catch (RuntimeException ignored) {
            // Best-effort maintenance: a failed sweep only delays deletion.
        }
    }

    // ── album save ──────────────────────────────────────────

    private void save(Job job, String url) {
        try {
            // The album path passes no title, so the cached file is named with the fallback name.
            Prepared file = prepare(job, url, "image", null);
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences(ALBUM_PREFS, Context.MODE_PRIVATE);
            // Keyed by content hash, so the same image fetched from a different URL is still
            // detected as already saved.
            String saved = prefs.getString(file.sha, null);
            if (saved != null && stillSaved(saved, file)) {
                // Already in the album: nothing to write.
                succeed(job, savedResult(true));
                return;
            }
            // The download may have finished just as cancel arrived; this stops before any album
            // write.
            if (job.cancelled) throw cancelled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                writeMediaStore(job, file, prefs);
            } else {
                File album = legacyTarget(file);
                // A legacy file with the same content-addressed name and the same length counts as
                // a duplicate, and its path is recorded for next time.
                if (album.isFile() && album.length() == file.file.length()) {
                    remember(prefs, file, album.getPath());
                    succeed(job, savedResult(true));
                    return;
                }
                writeLegacy(job, file, album, prefs);
            }
        } catch (ShareException e) {
            // A rejection without a contract code is reported as SAVE_FAILED.
            fail(job, e.code != null ? e.code : SAVE_FAILED, e.getMessage());
        } catch (RuntimeException e) {
            fail(job, SAVE_FAILED, "save failed: " + e);
        }
    }

    // Used only after the caller has already won settle, so it resolves the call directly.
    private static void succeedWithoutSettle(Job job, boolean duplicate) {
        JSObject result = new JSObject();
        result.put("saved", true);
        result.put("duplicate", duplicate);
        job.call.resolve(result);
    }

    private static JSObject savedResult(boolean duplicate) {
        JSObject result = new JSObject();
        result.put("saved", true);
        result.put("duplicate", duplicate);
        return result;
    }

    // apply() writes asynchronously; a lost entry only means a later save writes the image again.
    private static void remember(SharedPreferences prefs, Prepared file, String location) {
        try {
            prefs.edit().putString(file.sha, location).apply();
        } catch (RuntimeException ignored) {
            // a failed bookkeeping write only costs a future duplicate check
        }
    }

    /**
     * A remembered location only counts while the file is still there under its
     * content-addressed name: the album is the user's and may have been trimmed.
     */
    private boolean stillSaved(String location, Prepared file) {
        // The expected prefix comes from the hash, so a recorded location that now holds a
        // different file does not match.
        String expected = albumPrefix(file);
        if (!location.startsWith("content:")) {
            // below API 29 the location is a filesystem path
            File f = new File(location);
            // The file must still exist, be non-empty and carry the content-addressed prefix.
            return f.getName().startsWith(expected) && f.isFile() && f.length() > 0;
        }
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = Uri.parse(location);
        try {
            // Compares by prefix rather than the full name, so a stored name with extra characters
            // after the prefix still counts.
            try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) return false;
                String shown = cursor.getString(0);
                if (shown == null || !shown.startsWith(expected)) return false;
            }
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
                // A zero stat size is treated as not saved; a null descriptor counts the same.
                return pfd != null && pfd.getStatSize() != 0;
            } catch (RuntimeException ignored) {
                return false;
            }
        } catch (IOException | RuntimeException ignored) {
            // A remembered location the resolver cannot account for does not exist from here.
            return false;
        }
    }

    // Inserts a pending MediaStore row, copies the cached image into it, then publishes it; the
    // pending row is deleted on any exit where it was not published.
    private void writeMediaStore(Job job, Prepared file, SharedPreferences prefs) throws ShareException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, albumName(file));
        values.put(MediaStore.Images.Media.MIME_TYPE, file.mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + ALBUM_DIR);
        // IS_PENDING keeps the row hidden from other apps until publish clears it.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target;
        try {
            target = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } catch (RuntimeException e) {
            throw new ShareException(SAVE_FAILED, "media store insert failed: " + e.getMessage());
        }
        if (target == null) throw new ShareException(SAVE_FAILED, "media store insert failed");
        // The pending row is deleted unless it was published.
        boolean published = false;
        try {
            try (
                InputStream in = new FileInputStream(file.file);
                OutputStream out = resolver.openOutputStream(target)
            ) {
                // This IOException is handled by the outer catch, where failure() maps it.
                if (out == null) throw new IOException("media store output unavailable");
                copy(job, in, out);
            } catch (RuntimeException e) {
                throw new ShareException(SAVE_FAILED, "media store write failed: " + e.getMessage());
            }
            // Already settled (e.g. cancelled): do not publish.
            if (!settle(job)) return;
            String publishError = publish(resolver, target);
            if (publishError != null) {
                // The job is settled at this point, so the rejection goes straight to the call.
                job.call.reject(publishError, SAVE_FAILED);
            } else {
                published = true;
                remember(prefs, file, target.toString());
                succeedWithoutSettle(job, false);
            }
        } catch (IOException e) {
            // Disk pressure is judged against the cache directory's usable space.
            throw failure(job, e, getContext().getCacheDir(), SAVE_FAILED);
        } finally {
            // Also runs on the early return and on exceptions, so no hidden pending row is left
            // behind.
            if (!published) deleteQuietly(resolver, target);
        }
    }

    /** Returns the failure message, or null once the entry is published. */
    private static String publish(ContentResolver resolver, Uri target) {
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        try {
            if (resolver.update(target, done, null, null) > 0) return null;
        } catch (RuntimeException e) {
            return "media store publish failed: " + e.getMessage();
        }
        return "media store publish failed";
    }

    // Best-effort by definition: any throw here would replace the real failure.
    private static void deleteQuietly(ContentResolver resolver, Uri target) {
        try {
            resolver.delete(target, null, null);
        } catch (RuntimeException ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private static File legacyTarget(Prepared file) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_DIR), albumName(file));
    }

    private void writeLegacy(Job job, Prepared file, File target, SharedPreferences prefs) throws ShareException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new ShareException(SAVE_FAILED, "external storage unavailable");
        }
        File dir = target.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new ShareException(SAVE_FAILED, "album directory unavailable");
        }
        // Stage beside the target and publish by rename, so the album never holds a partial file.
        File part = new File(dir, target.getName() + ".part");
        try {
            try (InputStream in = new FileInputStream(file.file); OutputStream out = new FileOutputStream(part)) {
                // copy stops with CANCELLED at the next chunk after cancellation.
                copy(job, in, out);
            } catch (IOException e) {
                throw failure(job, e, dir, SAVE_FAILED);
            }
            // Already settled (e.g. cancelled): never publish.
            if (!settle(job)) return;
            boolean published;
            try {
                // A false rename result and a runtime error are both treated as not published.
                published = part.renameTo(target);
            } catch (RuntimeException e) {
                published = false;
            }
            if (!published) {
                job.call.reject("album write failed", SAVE_FAILED);
                return;
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            part.delete(); // already gone after a successful rename
        }
        try {
            // Asks the media scanner to index the new file so galleries can list it.
            MediaScannerConnection.scanFile(getContext().getApplicationContext(),
                new String[] { target.getPath() }, new String[] { file.mime }, null);
        } catch (RuntimeException ignored) {
            // The file is saved; a failed scan must not report the save as failed.
        }
        remember(prefs, file, target.getPath());
        // Reports duplicate false because new bytes were written.
        succeedWithoutSettle(job, false); // settled above, before the rename
    }

    private static String albumName(Prepared file) {
        // e.g. the prefix plus ".jpg" for image/jpeg content.
        return albumPrefix(file) + "." + extension(file.mime);
    }

    // Content-addressed, so different images never overwrite each other.
    private static String albumPrefix(Prepared file) {
        // The first 16 hex characters, or 64 bits, of the SHA-256 digest, joined to FALLBACK_NAME
        // with a hyphen.
        return FALLBACK_NAME + "-" + file.sha.substring(0, 16);
    }

    // Copies buffer by buffer without closing either stream; the callers' try-with-resources close
    // them.
    private static void copy(Job job, InputStream in, OutputStream out) throws IOException, ShareException {
        byte[] buffer = new byte[BUFFER];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            // re-check cancellation per chunk
            if (job.cancelled) throw cancelled();
            out.write(buffer, 0, read);
        }
    }

    /** Maps an I/O failure to cancellation, disk pressure, or the given fallback code. */
    private static ShareException failure(Job job, IOException e, File dir, String fallback) {
        // Cancellation is checked first because abort's disconnect shows up as an IOException on a
        // blocked read.
        if (job.cancelled) return cancelled();
        if (outOfSpace(e, dir)) return new ShareException(NO_SPACE, "not enough storage");
        return new ShareException(fallback, e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    // ENOSPC anywhere in the cause chain, or little usable space left on the target.
    private static boolean outOfSpace(IOException e, File dir) {
        // Walks the whole cause chain, since the errno is often wrapped inside a plain
        // IOException.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ErrnoException
                && ((ErrnoException) cause).errno == OsConstants.ENOSPC) return true;
            String message = cause.getMessage();
            if (message != null && message.contains("ENOSPC")) return true;
        }
        // The free-space fallback runs only after the chain gives no ENOSPC evidence.
        return dir.getUsableSpace() < LOW_SPACE;
    }

    private static ShareException cancelled() {
        return new ShareException(CANCELLED, "share cancelled");
    }

    // ── pure helpers ────────────────────────────────────────

    private static String packageOf(String platform) {
        // Returns null for any key not in PLATFORMS, including SYSTEM.
        for (String[] p : PLATFORMS) {
            if (p[0].equals(platform)) return p[1];
        }
        return null;
    }

    private static boolean validUrl(String url) {
        // Accepts at most 4096 characters, HTTPS only, and a non-empty host.
        if (url == null || url.length() > 4096) return false;
        try {
            URL parsed = new URL(url);
            return "https".equalsIgnoreCase(parsed.getProtocol())
                && parsed.getHost() != null && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Lowercased, parameters stripped, and image/jpg folded into the canonical image/jpeg.
     */
    private static String normalizeMime(String mime) {
        // e.g. " Image/JPG; charset=x " becomes "image/jpeg".
        if (mime == null) return null;
        String n = mime.trim().toLowerCase(Locale.ROOT);
        int semicolon = n.indexOf(';');
        if (semicolon >= 0) n = n.substring(0, semicolon).trim();
        return "image/jpg".equals(n) ? "image/jpeg" : n;
    }

    static String kindOf(String mime) {
        if (mime == null) return null;
        // Only these four mimes are supported; any other mime gives null, which callers treat as
        // invalid or unexpected.
        switch (mime) {
            case "image/png":
            case "image/jpeg":
            case "image/webp":
                return "image";
            case "video/mp4":
                return "video";
            default:
                return null;
        }
    }

    static String extension(String mime) {
        // Callers pass only mimes that kindOf accepted, so the default branch is reached only for
        // video/mp4.
        switch (mime) {
            case "image/png":
                return "png";
            case "image/jpeg":
                return "jpg";
            case "image/webp":
                return "webp";
            default: // video/mp4
                return "mp4";
        }
    }

    static String safeName(String title) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // The loop stops after 50 kept code points; dropped code points do not count toward the
        // limit.
        for (int i = 0; title != null && i < title.length() && count < 50; ) {
            int cp = title.codePointAt(i);
            i += Character.charCount(cp);
            // drop unassigned, format, private-use and surrogate code points
            int type = Character.getType(cp);
            if (type == Character.UNASSIGNED
                || type == Character.FORMAT
                || type == Character.PRIVATE_USE
                || type == Character.SURROGATE) continue;
            // characters not allowed in file names become spaces
            if (Character.isISOControl(cp) || Character.isWhitespace(cp)
                || "\\/:*?\"<>|".indexOf(cp) >= 0) cp = ' ';
            sb.appendCodePoint(cp);
            count++; // counted per code point
        }
        String name = sb.toString();
        // e.g. "  a/b..  " becomes "  a b..  " after mapping, " a b.. " after collapsing, and "a
        // b" after trimming spaces and dots.
        name = name.replaceAll(" {2,}", " ");
        name = name.replaceAll("^[ .]+|[ .]+$", "");
        // A null, empty, or fully stripped title falls back to FALLBACK_NAME.
        if (name.isEmpty()) name = FALLBACK_NAME;
        return name;
    }

    /**
     * Classifies by the bytes on disk, never the filename. HEIC/AVIF and audio share the
     * ISO-BMFF ftyp box with MP4 and are rejected by brand.
     */
    private static String sniff(File file) throws IOException {
        byte[] head = new byte[16];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            int read;
            // read can return fewer bytes than asked, so it loops until 16 bytes are read or the
            // stream ends; shorter files pass the smaller length on.
            while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
                length += read;
            }
        }
        return sniff(head, length);
    }

    static String sniff(byte[] b, int length) {
        // Each check requires enough valid bytes first, so ascii never reads past the bytes that
        // were actually read.
        if (length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
            && b[4] == 0x0D && b[5] == 0x0A && b[6] == 0x1A && b[7] == 0x0A) return "image/png";
        // A three-byte prefix is enough to mark JPEG.
        if (length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "image/jpeg";
        // RIFF at offset 0 and WEBP at offset 8 are required together.
        if (length >= 12 && ascii(b, 0, "RIFF") && ascii(b, 8, "WEBP")) return "image/webp";
        // any other ftyp major brand counts as MP4 video
        if (length >= 12 && ascii(b, 4, "ftyp")
            && !NON_VIDEO_BRANDS.contains(new String(b, 8, 4, StandardCharsets.US_ASCII))) return "video/mp4";
        return null;
    }

    // ftyp major brands that are not MP4 video (HEIF/AVIF images, audio)
    private static final Set<String> NON_VIDEO_BRANDS = new HashSet<>(Arrays.asList(
        "heic", "heix", "hevc", "hevx", "mif1", "msf1", "avif", "avis",
        "M4A ", "M4B ", "M4P ", "F4A ", "F4B "));

    // Compares raw bytes with the low byte of each char; the caller guarantees that offset +
    // text.length() bytes exist.
    private static boolean ascii(byte[] b, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            if (b[offset + i] != (byte) text.charAt(i)) return false;
        }
        return true;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked; a failure here would reach the RuntimeException handlers in
            // openComposer and save.
            throw new IllegalStateException(e); // mandatory algorithm
        }
    }

    // Produces two lowercase hex digits per byte; a 32-byte SHA-256 gives 64 characters.
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    // A cached file together with its sniffed mime and the hex SHA-256 of its bytes.
    private static final class Prepared {
        final File file;
        final String mime;
        final String sha;

        Prepared(File file, String mime, String sha) {
            this.file = file;
            this.mime = mime;
            this.sha = sha;
        }
    }

    /** Carries the contract rejection code alongside the message. */
    private static final class ShareException extends Exception {
        /**
         * May be null; save maps null to SAVE_FAILED, while openComposer passes it through
         * unchanged.
         */
        final String code;

        ShareException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // State for one plugin call, shared between the calling thread, the worker and the UI thread.
    private static final class Job {
        final PluginCall call;
        /**
         * Flips to true once; whoever flips it owns the single resolve or reject of call.
         */
        final AtomicBoolean settled = new AtomicBoolean(false);
        /**
         * May be null, which turns off progress events and makes cancel unable to target this job.
         */
        final String requestId;
        volatile boolean cancelled;
        /**
         * Set while prepare holds an open connection, so abort can disconnect it.
         */
        volatile HttpURLConnection connection;
        /**
         * Read and written only by progress, which runs on the worker.
         */
        long lastProgress;

        Job(PluginCall call) {
            this.call = call;
            this.requestId = call.getString("requestId");
        }

        /**
         * Marks the job cancelled and closes the connection, which fails a blocked read().
         */
        void abort() {
            // The flag is set before disconnecting, so code woken by the failed read sees the
            // cancellation.
            cancelled = true;
            HttpURLConnection conn = connection;
            try {
                if (conn != null) conn.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
