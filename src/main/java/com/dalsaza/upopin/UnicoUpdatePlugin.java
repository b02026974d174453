package com.dalsaza.upopin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "UnicoUpdate")
public class UnicoUpdatePlugin extends Plugin {

    // Cache subdirectory holding staged downloads.
    static final String UPDATE_DIR = "update";
    static final String APK_MIME = "application/vnd.android.package-archive";
    // Upper bound on the size of an accepted update package.
    static final long MAX_BYTES = 256L * 1024 * 1024;
    private static final long SPACE_RESERVE = 16L * 1024 * 1024; // headroom over the asset
    /**
     * Used only by outOfSpace() when the error does not identify ENOSPC.
     */
    private static final long LOW_SPACE = 4L * 1024 * 1024; // fallback check, ENOSPC unidentified
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER = 64 * 1024;
    // Minimum gap between unforced progress events.
    private static final long PROGRESS_INTERVAL_MS = 250;

    // Typed rejection codes.
    private static final String CANCELLED = "CANCELLED";
    private static final String BUSY = "BUSY";
    private static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    private static final String NO_SPACE = "NO_SPACE";
    private static final String NETWORK = "NETWORK";
    private static final String CHECKSUM_MISMATCH = "CHECKSUM_MISMATCH";
    private static final String HTTP_PREFIX = "HTTP_";
    private static final String PACKAGE_MISMATCH = "PACKAGE_MISMATCH";
    private static final String NOT_DOWNLOADED = "NOT_DOWNLOADED";
    private static final String INSTALL_NOT_ALLOWED = "INSTALL_NOT_ALLOWED";

    /**
     * One thread runs both cleanCache() and every fetch(), so cache cleanup never overlaps a
     * download writing the same directory.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private Job current;

    @Override
    public void load() {
        // Reclaim stale staged downloads and `.part` files on the worker thread.
        worker.execute(this::cleanCache);
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupt a download if the Activity dies instead of leaking work,
        // but do not wait on it: that would stall the main-thread teardown.
        Job job;
        synchronized (lock) {
            job = current;
        }
        if (job != null) {
            job.cancelled = true;
            // disconnect() can block on the network, so it runs off the main thread that is
            // tearing down.
            new Thread(job::abort).start();
        }
        // Interrupts the worker. Later execute() calls throw RejectedExecutionException, which
        // download() turns into a rejection.
        worker.shutdownNow();
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject result = new JSObject();
        result.put("allowed", installAllowed());
        call.resolve(result);
    }

    // Opens "install unknown apps" for this package so the user can enable
    // it, falling back to the app details page. Resolves after Android
    // returns from the settings screen.
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Context context = getContext();
        Intent specific = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName())
        );
        try {
            startActivityForResult(call, specific, "settingsClosed");
        } catch (ActivityNotFoundException | SecurityException restricted) {
            // The per-package action is unavailable; try the app details page.
            try {
                startActivityForResult(
                    call,
                    new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())
                    ),
                    "settingsClosed"
                );
            } catch (ActivityNotFoundException | SecurityException none) {
                releaseQuietly(call);
                call.reject("install settings unavailable");
            }
        }
    }

    @ActivityCallback
    private void settingsClosed(PluginCall call, ActivityResult result) {
        // No saved call is left to answer, so there is nothing to resolve.
        if (call == null) {
            return;
        }
        // Reports the permission state after returning from settings.
        JSObject response = new JSObject();
        response.put("allowed", installAllowed());
        call.resolve(response);
        releaseQuietly(call);
    }

    private boolean installAllowed() {
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String sha = normalizeSha(call.getString("sha256"));
        Long size = longArg(call, "size");
        Long versionCode = longArg(call, "versionCode");
        String packageName = call.getString("packageName");

        // Size must be 1..MAX_BYTES (256 MiB), and versionCode must be positive.
        if (
            !validUrl(url) ||
            sha == null ||
            size == null ||
            size <= 0 ||
            size > MAX_BYTES ||
            versionCode == null ||
            versionCode <= 0 ||
            packageName == null ||
            packageName.isEmpty()
        ) {
            call.reject("invalid update arguments", INVALID_ARGUMENT);
            return;
        }

        // Only updates for this application are accepted.
        if (!packageName.equals(getContext().getPackageName())) {
            call.reject("update is for another package", PACKAGE_MISMATCH);
            return;
        }

        Target target = new Target(url, sha, size, versionCode, packageName);
        Job job = begin(call);
        if (job == null) {
            return; // rejected: another download is running
        }
        try {
            worker.execute(() -> fetch(job, target));
        } catch (RejectedExecutionException stopped) {
            // Settles through fail() so `current` is cleared and the next download is not rejected
            // as BUSY.
            fail(job, null, "update worker stopped");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Marks the running job cancelled, closes its connection and rejects
        // it with CANCELLED unless it has already settled. Always resolves.
        Job job;
        synchronized (lock) {
            job = current;
        }
        if (job != null) {
            job.cancelled = true;
            job.abort();
            // This may lose the race to succeed() or fail() on the worker; settle() then makes it
            // a no-op, and cancel() still resolves.
            fail(job, CANCELLED, "update cancelled");
        }
        call.resolve();
    }

    // Starts the single background download job. Returns null, after
    // rejecting the call, when a download is already running.
    private Job begin(PluginCall call) {
        synchronized (lock) {
            if (current != null) {
                call.reject("another update download is running", BUSY);
                return null;
            }
            current = new Job(call);
            return current;
        }
    }

    // Settling is exactly-once per job and clears `current`. It reports
    // whether this call won; once a job settled, nothing else may settle it
    // again.
    private boolean settle(Job job) {
        // Only the caller that flips `settled` may resolve or reject. This keeps a cancel() racing
        // a finishing fetch() from settling the same call twice. The loser returns false and does
        // nothing.
        if (!job.settled.compareAndSet(false, true)) {
            return false;
        }
        synchronized (lock) {
            // Clear `current` only if it still points at this job, so a newer job registered by
            // begin() is never cleared.
            if (current == job) {
                current = null;
            }
        }
        return true;
    }

    private void succeed(Job job, boolean reused) {
        if (!settle(job)) {
            return;
        }
        JSObject result = new JSObject();
        result.put("reused", reused);
        job.call.resolve(result);
    }

    private void fail(Job job, String code, String message) {
        if (settle(job)) {
            job.call.reject(message, code);
        }
    }

    private void fetch(Job job, Target target) {
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR);
        // Both staged names start with `sha + "."`, so removeOthers() keeps this build's `.part`
        // and `.apk` and deletes everything else.
        File part = new File(dir, target.sha + ".part");
        File apk = new File(dir, target.sha + ".apk");
        try {
            if (job.cancelled) {
                throw cancelled();
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new UpdateException(null, "update cache unavailable");
            }
            // Drop files belonging to any other build.
            removeOthers(dir, target.sha);

            // Reuse an already staged file if it still verifies.
            if (apk.isFile()) {
                // On reuse, progress jumps straight to full size with the verifying phase.
                progress(job, "verifying", target.size, target.size, true);
                String reason = verifyFile(apk, target);
                if (reason == null) {
                    succeed(job, true);
                    return;
                }
                // A staged file that fails verification is discarded and downloaded again below.
                apk.delete();
            }

            transfer(job, target, part);
            if (job.cancelled) {
                // The abort may have truncated the body.
                throw cancelled();
            }

            // Check the archive's package and version before accepting the
            // staged file.
            progress(job, "verifying", target.size, target.size, true);
            // The archive is checked under its final name. A mismatch deletes it, so a failed
            // check never leaves a `.apk` behind.
            if (!part.renameTo(apk)) {
                throw new UpdateException(null, "update cache write failed");
            }
            String invalid = checkArchive(apk, target);
            if (invalid != null) {
                apk.delete();
                throw new UpdateException(PACKAGE_MISMATCH, invalid);
            }
            // A cancel may have arrived during verification.
            if (job.cancelled) {
                throw cancelled();
            }
            succeed(job, false);
        } catch (UpdateException failed) {
            fail(job, failed.code, failed.getMessage());
        } catch (RuntimeException broken) {
            // Catches unchecked failures, such as the IllegalStateException from sha256(), so the
            // job is still settled and `current` cleared.
            fail(job, null, "update download failed: " + broken);
        } finally {
            // Runs on every path. After a successful rename the `.part` no longer exists and the
            // delete does nothing. On failure it drops the partial body.
            part.delete();
        }
    }

    // Streams the APK into `part`, hashing and counting every byte; throws
    // when the body differs from the pinned digest or size. Redirects are
    // followed; the protocol check below rejects any that leave https.
    private void transfer(Job job, Target target, File part) throws UpdateException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target.url).openConnection();
            // Publish the connection before checking `cancelled`. cancel() sets the flag before
            // calling abort(), and both fields are volatile. So either abort() sees this
            // connection, or this check sees the flag.
            job.connection = connection;
            // cancel() may have run before this connection was published
            // above, in which case its abort saw null.
            if (job.cancelled) {
                throw cancelled();
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // With an identity body, the received bytes are the stored file. The content length,
            // size count and digest then all describe the APK itself.
            connection.setRequestProperty("Accept-Encoding", "identity");

            int status = connection.getResponseCode();
            // Read after getResponseCode(), so this is the final URL after any redirects the
            // connection followed.
            URL resolved = connection.getURL();
            // Reject a redirect that left https.
            if (!"https".equalsIgnoreCase(resolved.getProtocol())) {
                throw new UpdateException(NETWORK, "redirected away from https");
            }
            if (status < 200 || status > 299) {
                throw new UpdateException(HTTP_PREFIX + status, "HTTP " + status);
            }
            long advertised = connection.getContentLengthLong();
            // getContentLengthLong() is -1 when the length is unknown; the byte count in the read
            // loop still enforces the size.
            if (advertised >= 0 && advertised != target.size) {
                throw new UpdateException(CHECKSUM_MISMATCH, "unexpected content length " + advertised);
            }
            File parent = part.getParentFile();
            // Require the asset plus the reserve. For example, a 100 MiB package needs at least
            // 116 MiB usable.
            if (parent != null && parent.getUsableSpace() < target.size + SPACE_RESERVE) {
                throw new UpdateException(NO_SPACE, "not enough storage");
            }

            MessageDigest hash = sha256();
            long total = 0;
            // Report 0% before the first byte arrives.
            progress(job, "downloading", 0, target.size, true);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[BUFFER];
                int read;
                // read() returns -1 only at end of stream; a 0-byte read just loops again.
                while ((read = in.read(buffer)) >= 0) {
                    if (job.cancelled) {
                        throw cancelled();
                    }
                    total += read;
                    // Checked before writing, so the `.part` file never grows past `target.size`
                    // even if the server sends more.
                    if (total > target.size) {
                        throw new UpdateException(CHECKSUM_MISMATCH, "download larger than expected");
                    }
                    out.write(buffer, 0, read);
                    hash.update(buffer, 0, read);
                    progress(job, "downloading", total, target.size, false);
                }
            }
            if (job.cancelled) {
                // An abort mid-body can end the read as a clean EOF with a
                // short `total`; cancellation wins over the checks below.
                throw cancelled();
            }
            // Compared after the cancellation check, so a cancelled short body reports CANCELLED
            // rather than NETWORK.
            if (total != target.size) {
                // The body ended before the expected size.
                throw new UpdateException(NETWORK, "incomplete download");
            }
            // Force a final event so progress reaches the full size.
            progress(job, "downloading", total, target.size, true);
            String actual = hex(hash.digest());
            if (!target.sha.equals(actual)) {
                throw new UpdateException(CHECKSUM_MISMATCH, "sha-256 mismatch");
            }
        } catch (IOException failed) {
            // Cancellation can close the socket mid-read; report the intent,
            // not the network symptom.
            if (job.cancelled) {
                throw cancelled();
            }
            if (outOfSpace(failed, part.getParentFile())) {
                throw new UpdateException(NO_SPACE, "not enough storage");
            }
            throw new UpdateException(NETWORK, failed.getClass().getSimpleName() + ": " + failed.getMessage());
        } finally {
            // Release the connection; abort() may already have closed it.
            job.connection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Throttled progress event. Structural fields: phase, loaded, total.
    private void progress(Job job, String phase, long loaded, long total, boolean force) {
        // After cancellation no more events are sent, even though the read may not have stopped
        // yet.
        if (job.cancelled || !hasListeners("progress")) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // `lastProgress` starts at 0 and elapsedRealtime() counts from boot, so the first unforced
        // event normally passes.
        if (force || now - job.lastProgress >= PROGRESS_INTERVAL_MS) {
            job.lastProgress = now;
            JSObject event = new JSObject();
            event.put("phase", phase);
            event.put("loaded", loaded);
            event.put("total", total);
            notifyListeners("progress", event);
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        String sha = normalizeSha(call.getString("sha256"));
        if (sha == null) {
            call.reject("invalid install arguments", INVALID_ARGUMENT);
            return;
        }
        // A running download owns the staged files.
        synchronized (lock) {
            if (current != null) {
                call.reject("an update download is running", BUSY);
                return;
            }
        }
        File apk = new File(new File(getContext().getCacheDir(), UPDATE_DIR), sha + ".apk");
        // An empty file is treated as not downloaded.
        if (!apk.isFile() || apk.length() == 0) {
            call.reject("update package is not downloaded", NOT_DOWNLOADED);
            return;
        }
        if (!installAllowed()) {
            call.reject("installing unknown apps is not allowed", INSTALL_NOT_ALLOWED);
            return;
        }

        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        try {
            // Throws IllegalArgumentException when the file is outside the paths configured for
            // this authority.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        } catch (IllegalArgumentException unshareable) {
            call.reject("update package is not shareable: " + unshareable.getMessage());
            return;
        }
        intent.setDataAndType(uri, APK_MIME);
        // Without this grant, the installer could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        RuntimeException cause;
        try {
            startActivityForResult(call, intent, "installerClosed");
            return;
        } catch (ActivityNotFoundException noInstaller) {
            // No installer claimed the Intent.
            cause = noInstaller;
        } catch (SecurityException blocked) {
            // Starting the installer was refused.
            cause = blocked;
        }
        // Installs are allowed, but no installer could be started.
        releaseQuietly(call);
        call.reject("no package installer available: " + cause.getMessage());
    }

    @ActivityCallback
    private void installerClosed(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        JSObject response = new JSObject();
        response.put("closed", true);
        response.put("resultCode", result.getResultCode());
        call.resolve(response);
        releaseQuietly(call);
    }

    private void releaseQuietly(PluginCall call) {
        try {
            if (getBridge() != null) {
                getBridge().releaseCall(call);
            }
        } catch (RuntimeException ignored) {}
    }

    // Reason a cached file fails the size, sha-256 or archive checks, or
    // null when it is valid.
    private String verifyFile(File apk, Target target) {
        if (apk.length() != target.size) {
            return "size mismatch";
        }
        try (InputStream in = new FileInputStream(apk)) {
            MessageDigest hash = sha256();
            byte[] buffer = new byte[BUFFER];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                hash.update(buffer, 0, read);
            }
            if (!target.sha.equals(hex(hash.digest()))) {
                return "sha-256 mismatch";
            }
        } catch (IOException unreadable) {
            return "unreadable";
        }
        return checkArchive(apk, target);
    }

    // Checks the archive's package name and version code. Null when valid.
    private String checkArchive(File apk, Target target) {
        PackageInfo info = archiveInfo(apk);
        if (info == null) {
            return "not a valid apk";
        }
        // The package name and version code must both equal the pinned values; the sha-256 alone
        // is not enough.
        if (!target.packageName.equals(info.packageName)) {
            return "package " + info.packageName + " does not match";
        }
        long code = versionCodeOf(info);
        if (code != target.versionCode) {
            return "versionCode " + code + " does not match " + target.versionCode;
        }
        return null;
    }

    // Reads package info from an archive; a malformed file yields null
    // instead of a plugin crash.
    private PackageInfo archiveInfo(File apk) {
        try {
            PackageManager pm = getContext().getPackageManager();
            // API 33 added the PackageInfoFlags overload; older releases take int flags.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getPackageArchiveInfo(apk.getPath(), PackageManager.PackageInfoFlags.of(0))
                : pm.getPackageArchiveInfo(apk.getPath(), 0);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static long versionCodeOf(PackageInfo info) {
        // getLongVersionCode() exists from API 28; earlier releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private long installedVersionCode() {
        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                : pm.getPackageInfo(context.getPackageName(), 0);
            return versionCodeOf(info);
        } catch (PackageManager.NameNotFoundException | RuntimeException unknown) {
            // Unknown installed version: every staged APK counts as stale.
            return Long.MAX_VALUE;
        }
    }

    // Deletes every file in `dir` that does not belong to the given sha.
    private static void removeOthers(File dir, String sha) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // For example, with sha "ab…", "ab….apk" and "ab….part" stay and any other name is
            // deleted.
            if (!entry.getName().startsWith(sha + ".")) {
                entry.delete();
            }
        }
    }

    // Reclaims leftovers: `.part` files and staged downloads that are not
    // newer than the installed version.
    private void cleanCache() {
        try {
            File[] entries = new File(getContext().getCacheDir(), UPDATE_DIR).listFiles();
            if (entries == null) {
                return;
            }
            long installed = installedVersionCode();
            String ours = getContext().getPackageName();
            for (File entry : entries) {
                // Anything that is not a finished `.apk`, such as a leftover `.part`, is deleted.
                if (!entry.getName().endsWith(".apk")) {
                    entry.delete();
                } else {
                    PackageInfo info = archiveInfo(entry);
                    // An unknown installed version (Long.MAX_VALUE) expires
                    // every staged APK.
                    boolean expired =
                        info == null || !ours.equals(info.packageName) || versionCodeOf(info) <= installed;
                    if (expired) {
                        entry.delete();
                    }
                }
            }
        } catch (RuntimeException ignored) {}
    }

    private static boolean outOfSpace(IOException failure, File dir) {
        // Walks the whole cause chain, since ENOSPC may sit under a wrapping IOException.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (
                cause instanceof ErrnoException &&
                ((ErrnoException) cause).errno == OsConstants.ENOSPC
            ) {
                return true;
            }
            String message = cause.getMessage();
            if (message != null && message.contains("ENOSPC")) {
                return true;
            }
        }
        // Otherwise fall back to checking the remaining free space.
        return dir != null && dir.getUsableSpace() < LOW_SPACE;
    }

    private static UpdateException cancelled() {
        return new UpdateException(CANCELLED, "update cancelled");
    }

    private static Long longArg(PluginCall call, String key) {
        // A missing key gives null, and a non-number such as a string fails the instanceof check;
        // both yield null.
        Object value = call.getData().opt(key);
        if (!(value instanceof Number)) {
            return null;
        }
        Number number = (Number) value;
        // Integral JSON numbers arrive as Double/Integer/Long; reject
        // fractions rather than truncating them.
        return number.doubleValue() == number.longValue() ? number.longValue() : null;
    }

    static String normalizeSha(String value) {
        if (value == null) {
            return null;
        }
        String lower = value.trim().toLowerCase(Locale.ROOT);
        // Trimmed and lowercased, so " ABC…" with 64 hex digits is accepted in the same form that
        // hex() produces; anything else is null.
        return lower.matches("[0-9a-f]{64}") ? lower : null;
    }

    private static boolean validUrl(String value) {
        // Anything over 4096 characters is rejected before parsing.
        if (value == null || value.length() > 4096) {
            return false;
        }
        try {
            URL url = new URL(value);
            return "https".equalsIgnoreCase(url.getProtocol()) && url.getHost() != null && !url.getHost().isEmpty();
        } catch (MalformedURLException malformed) {
            return false;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is guaranteed by the Java platform specification.
            throw new IllegalStateException(impossible);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // `& 0xf` drops the sign extension, so byte -1 becomes "ff" and 0x0a becomes "0a".
            // Each byte gives two lowercase digits, matching normalizeSha().
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    private static final class Job {

        final PluginCall call;
        final AtomicBoolean settled = new AtomicBoolean(false);
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        /**
         * Touched only from the worker thread inside progress(), so it needs no synchronization.
         */
        long lastProgress;

        Job(PluginCall call) {
            this.call = call;
        }

        void abort() {
            HttpURLConnection active = connection;
            if (active != null) {
                try {
                    active.disconnect();
                } catch (RuntimeException ignored) {}
            }
        }
    }

    private static final class Target {

        final String url;
        final String sha;
        final long size;
        final long versionCode;
        final String packageName;

        Target(String url, String sha, long size, long versionCode, String packageName) {
            this.url = url;
            this.sha = sha;
            this.size = size;
            this.versionCode = versionCode;
            this.packageName = packageName;
        }
    }

    // `code`, when non-null, becomes the rejection's code.
    private static final class UpdateException extends Exception {

        final String code;

        UpdateException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
