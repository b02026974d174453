// Stand-in for the SocialLogin plugin's marker (a sign-in service, not had here): the main activity
// implements it to say that it forwards sign-in results.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
