// Stand-in for Capacitor's Plugin base class, which can't be had here: a native plugin's access to
// its bridge, listeners, permissions and activity results.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private final Set<String> deniedAliases = ConcurrentHashMap.newKeySet();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void handleOnStart() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}

    /** The web layer's call that subscribes to an event: it resolves once for each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("eventName is required");
            return;
        }
        // Listeners stay until the plugin is gone, since this stub has no removeAllListeners,
        // which Capacitor's Plugin offers to the web layer.
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected boolean hasListeners(String eventName) {
        List<PluginCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return deniedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Whether the manifest requests every permission of the alias. */
    public boolean isPermissionDeclared(String alias) {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requested = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            return new HashSet<>(Arrays.asList(requested)).containsAll(Arrays.asList(permissionStrings(alias)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the user for the alias's permissions; the answer reaches the named @PermissionCallback. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        // Capacitor asks through a launcher registered for each @PermissionCallback method, while
        // this stub asks through the activity with a request code and never checks that
        // annotation.
        bridge.requestPermissions(this, alias, permissionStrings(alias), call, callbackName);
    }

    /** Starts the intent; its result reaches the named @ActivityCallback with the call. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        // Capacitor launches through a launcher registered for each @ActivityCallback method,
        // while this stub starts the intent through the activity with a request code and never
        // checks that annotation.
        bridge.startActivityForResult(this, intent, call, callbackName);
    }

    void permissionsAnswered(String alias, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            deniedAliases.remove(alias);
        } else {
            deniedAliases.add(alias);
        }
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }
}
