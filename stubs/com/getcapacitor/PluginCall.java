// Stand-in for Capacitor's PluginCall, which can't be had here: one call from the web layer, with
// its options, and the receiver that its outcome goes back to.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    /** Where the web layer receives what a call resolves or rejects; a listener's call resolves many times. */
    public interface Receiver {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception error);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        Object value = data.opt(key);
        if (!(value instanceof JSONArray)) {
            return defaultValue;
        }
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        receiver.resolved(result);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    private void reject(String message, String code, Exception error) {
        receiver.rejected(message, code, error);
    }
}
