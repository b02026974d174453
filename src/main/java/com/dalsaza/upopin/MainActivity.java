/*
 * Capacitor host activity that registers its native plugins, then routes Google and Apple sign-in
 * results back to the SocialLogin plugin. Google results arrive through onActivityResult with a
 * request code in the provider's range. Apple results arrive as ACTION_VIEW intents on the app's
 * custom URL scheme with host "callback". Both paths look up the bridge plugin named "SocialLogin"
 * and forward only when its instance is a SocialLoginPlugin.
 */
package com.dalsaza.upopin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(UnicoStoragePlugin.class);
        registerPlugin(UnicoSharePlugin.class);
        ChannelPlugins.register(this);
        // Every registration comes before super.onCreate, where BridgeActivity builds the bridge
        // from the registered plugin classes.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base handling always runs first; the Google branch only adds forwarding on top of it.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle Google OAuth activity result.
        if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN
                && requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX
                && getBridge() != null) {
            // The range check includes the minimum and excludes the maximum; a missing plugin or
            // bridge silently drops the result.
            PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
            if (pluginHandle != null) {
                Plugin plugin = pluginHandle.getInstance();
                if (plugin instanceof SocialLoginPlugin) {
                    ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this callback instead of the
        // launch intent.
        setIntent(intent);

        // Apple sign-in returns through the custom-scheme callback URL.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            String customScheme = getString(R.string.custom_url_scheme);
            if (data != null && customScheme.equals(data.getScheme())) {
                // Other links on the custom scheme, or intents arriving before the bridge exists,
                // pass through without being forwarded.
                if ("callback".equals(data.getHost()) && getBridge() != null) {
                    PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");
                    if (pluginHandle != null) {
                        Plugin plugin = pluginHandle.getInstance();
                        if (plugin instanceof SocialLoginPlugin) {
                            ((SocialLoginPlugin) plugin).handleAppleLoginIntent(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * The body stays empty; implementing the interface is what marks the activity as modified.
     */
    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {
        // Marker required by the SocialLogin plugin.
    }
}
