/*
 * Acts as the receiver for one bridge call, queuing each resolve and reject in arrival order so a
 * test can take them one at a time. next runs the main looper while it waits, letting work the
 * plugins post there complete. resolved and rejects then assert which kind of outcome arrived.
 * Calls that stay open, such as listeners, yield one outcome per event.
 */
package com.dalsaza.upopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The web layer's side of one plugin call: what it resolves or rejects, in order. */
final class WebCall implements PluginCall.Receiver {

    /**
     * Each entry is {data, message, code}: a resolution fills only data, and a rejection fills
     * only message and code.
     */
    private final BlockingQueue<Object[]> outcomes = new LinkedBlockingQueue<>();

    static WebCall start(Bridge bridge, String plugin, String method, String options) {
        WebCall call = new WebCall();
        bridge.callPluginMethod(plugin, method, options, call);
        return call;
    }

    @Override
    public void resolved(JSObject data) {
        outcomes.add(new Object[] { data, null, null });
    }

    @Override
    public void rejected(String message, String code, Exception error) {
        // A missing code is stored as "", so index 2 is never null for a rejection; rejects uses
        // this to tell the two kinds apart.
        outcomes.add(new Object[] { null, message, code == null ? "" : code });
    }

    /** The next outcome, running the main looper's posted work while it waits. */
    Object[] next() throws InterruptedException {
        // Waits at most 20 seconds. Each pass idles the main looper and then polls for 10
        // milliseconds, so answers posted to the looper and answers added from other threads are
        // both picked up.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] outcome = outcomes.poll(10, TimeUnit.MILLISECONDS);
            if (outcome != null) {
                return outcome;
            }
        }
        throw new AssertionError("the call never answered");
    }

    JSObject resolved() throws InterruptedException {
        Object[] outcome = next();
        // Fails with the rejection's message and code if the outcome was a rejection.
        assertNull("rejected: " + outcome[1] + " " + outcome[2], outcome[1]);
        return (JSObject) outcome[0];
    }

    void rejects(String code) throws InterruptedException {
        Object[] outcome = next();
        // Index 2 is set only by rejected, so a resolution fails here; if the code differs, the
        // rejection's message is the failure text.
        assertNotNull("resolved: " + outcome[0], outcome[2]);
        assertEquals(String.valueOf(outcome[1]), code, outcome[2]);
    }

    boolean silent() {
        // Runs the main looper's pending work once and then looks; an answer still on its way from
        // another thread is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        return outcomes.isEmpty();
    }
}
