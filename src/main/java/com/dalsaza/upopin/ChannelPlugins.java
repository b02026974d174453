/*
 * Registers the update plugin with the given activity; MainActivity calls this before its bridge
 * starts.
 */
package com.dalsaza.upopin;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the channel-specific native plugins.
 */
final class ChannelPlugins {
    private ChannelPlugins() {}

    static void register(BridgeActivity activity) {
        activity.registerPlugin(UnicoUpdatePlugin.class);
    }
}
