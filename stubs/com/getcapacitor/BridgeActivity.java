// Stand-in for Capacitor's BridgeActivity, which can't be had here: an activity that hosts the
// bridge in a WebView and passes its lifecycle and results on to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private Bridge bridge;

    /** Plugins are registered before onCreate, which builds the bridge that creates them. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bridge.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bridge.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, grantResults);
    }
}
