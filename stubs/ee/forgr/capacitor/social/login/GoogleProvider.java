// Stand-in for the SocialLogin plugin's Google provider (a sign-in service, not had here): only the
// half-open range [MIN, MAX) of request codes that its sign-in activities return with.
package ee.forgr.capacitor.social.login;

public class GoogleProvider {

    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 9001;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 9100;
}
