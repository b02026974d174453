// Stand-in for Capacitor's Bridge, which can't be had here: it creates and loads the plugins,
// carries the web layer's calls to their @PluginMethod methods, and hands activity and permission
// results back to the plugin callback that asked for them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

public class Bridge {

    private static final String TAG = "Bridge";
    /** The app's list of npm plugins, each entry naming its native class by "classpath". */
    private static final String PLUGINS_ASSET = "capacitor.plugins.json";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> registered) {
        this.activity = activity;
        this.webView = webView;
        List<Class<? extends Plugin>> classes = new ArrayList<>(registered);
        classes.addAll(assetPlugins());
        for (Class<? extends Plugin> pluginClass : classes) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.setBridge(this);
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(plugin));
            plugin.load();
        }
    }

    private List<Class<? extends Plugin>> assetPlugins() {
        List<Class<? extends Plugin>> classes = new ArrayList<>();
        try (InputStream in = activity.getAssets().open(PLUGINS_ASSET)) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                String classpath = entries.getJSONObject(i).getString("classpath");
                try {
                    classes.add(Class.forName(classpath).asSubclass(Plugin.class));
                } catch (ClassNotFoundException | ClassCastException e) {
                    Log.e(TAG, "skipping plugin " + classpath, e);
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no plugins listed in " + PLUGINS_ASSET, e);
        }
        return classes;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The web layer's entry: calls the @PluginMethod methodName of the plugin registered as
     * pluginName with the JSON options; the outcome goes to the receiver.
     */
    public void callPluginMethod(String pluginName, String methodName, String options, PluginCall.Receiver receiver) {
        PluginCall call;
        try {
            call = new PluginCall(new JSObject(options == null ? "{}" : options), receiver);
        } catch (JSONException e) {
            receiver.rejected("invalid options", null, e);
            return;
        }
        PluginHandle handle = plugins.get(pluginName);
        Method method = null;
        try {
            method = handle == null ? null : handle.getInstance().getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            // answered below
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented");
            return;
        }
        try {
            // The plugin method runs on the calling thread here, where Capacitor's Bridge posts it
            // to a background plugin thread.
            method.invoke(handle.getInstance(), call);
        } catch (InvocationTargetException | IllegalAccessException e) {
            call.reject("plugin method failed: " + (e.getCause() != null ? e.getCause() : e), e);
        }
    }

    /** Forgets the activity or permission results that the call still waits for. */
    public void releaseCall(PluginCall call) {
        pending.values().removeIf(waiting -> waiting.call == call);
    }

    void startActivityForResult(Plugin plugin, Intent intent, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        pending.put(requestCode, new Pending(plugin, call, callbackName, null));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            pending.remove(requestCode);
            throw e;
        }
    }

    void requestPermissions(Plugin plugin, String alias, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        pending.put(requestCode, new Pending(plugin, call, callbackName, alias));
        activity.requestPermissions(permissions, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending waiting = pending.remove(requestCode);
        if (waiting != null && waiting.alias == null) {
            waiting.callBack(new ActivityResult(resultCode, data));
        }
    }

    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        Pending waiting = pending.remove(requestCode);
        if (waiting != null && waiting.alias != null) {
            waiting.plugin.permissionsAnswered(waiting.alias, grantResults);
            waiting.callBack(null);
        }
    }

    void onStart() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnStart();
        }
    }

    void onStop() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnStop();
        }
    }

    void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
    }

    /** A plugin callback waiting for an activity result, or, with an alias, a permission answer. */
    private static final class Pending {

        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final String alias;

        Pending(Plugin plugin, PluginCall call, String callbackName, String alias) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.alias = alias;
        }

        /** Calls the plugin's callback with the call, and the activity result when there is one. */
        void callBack(ActivityResult result) {
            try {
                Method method = result == null
                    ? plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class)
                    : plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
                method.setAccessible(true);
                if (result == null) {
                    method.invoke(plugin, call);
                } else {
                    method.invoke(plugin, call, result);
                }
            } catch (ReflectiveOperationException e) {
                call.reject("callback " + callbackName + " failed: " + e, e);
            }
        }
    }
}
