// Stand-in for Capacitor's PluginHandle, which can't be had here: one loaded plugin on the bridge.
package com.getcapacitor;

public class PluginHandle {

    private final Plugin instance;

    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }
}
