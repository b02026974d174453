/*
 * Builds MainActivity under Robolectric and drives it through the Capacitor bridge. One test
 * checks that all four plugins are registered and that a call reaches one of them. The others hold
 * a SocialLogin listener open and check which activity results and incoming intents the activity
 * passes on to it. A listener call stays open and answers once per event, so silent means nothing
 * was forwarded and resolved returns the forwarded event.
 */
package com.dalsaza.upopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() {
        // setup runs the lifecycle through resume, so the bridge and its plugins exist before each
        // test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    @Test
    public void startsWithEveryPluginOnTheBridge() throws Exception {
        assertTrue(bridge.getPlugin("UnicoStorage").getInstance() instanceof UnicoStoragePlugin);
        assertTrue(bridge.getPlugin("UnicoShare").getInstance() instanceof UnicoSharePlugin);
        assertTrue(bridge.getPlugin("UnicoUpdate").getInstance() instanceof UnicoUpdatePlugin);
        assertTrue(bridge.getPlugin("SocialLogin").getInstance() instanceof SocialLoginPlugin);

        // canInstall is expected to report what the package manager says, so the shadow allows
        // installs first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSObject result = WebCall.start(bridge, "UnicoUpdate", "canInstall", "{}").resolved();
        assertTrue(result.getBoolean("allowed"));
    }

    @Test
    public void forwardsGoogleResultsInsideTheRequestCodeRange() throws Exception {
        WebCall events = WebCall.start(bridge, "SocialLogin", "addListener", "{\"eventName\":\"loginResult\"}");

        // -1 is Activity.RESULT_OK. The test expects the MAX constant itself to be left out, while
        // MIN, below, is passed on with its request code.
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, -1, new Intent());
        assertTrue(events.silent());

        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, -1, new Intent());
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, events.resolved().getInt("requestCode"));
    }

    @Test
    public void forwardsTheAppleCallbackUrlOnly() throws Exception {
        WebCall events = WebCall.start(bridge, "SocialLogin", "addListener", "{\"eventName\":\"loginResult\"}");
        String scheme = activity.getString(R.string.custom_url_scheme);

        // A view intent on the app's own scheme but another host is expected to be ignored; only
        // the "callback" host is passed on, with its full URL.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://other?code=1")));
        assertTrue(events.silent());

        String callback = scheme + "://callback?code=1";
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        assertEquals(callback, events.resolved().getString("url"));
    }
}
