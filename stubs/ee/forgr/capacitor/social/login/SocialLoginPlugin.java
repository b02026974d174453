// Stand-in for the SocialLogin plugin (a sign-in service, not had here): it signs no one in; its
// handlers only tell the web layer, through a "loginResult" event, what the activity forwarded.
package ee.forgr.capacitor.social.login;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        JSObject event = new JSObject();
        event.put("provider", "google");
        event.put("requestCode", requestCode);
        notifyListeners("loginResult", event);
    }

    public void handleAppleLoginIntent(Intent intent) {
        JSObject event = new JSObject();
        event.put("provider", "apple");
        event.put("url", intent.getDataString());
        notifyListeners("loginResult", event);
    }
}
