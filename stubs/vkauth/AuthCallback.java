// Stand-in for the VK SDK wrapper: the outcome of a login.
package vkauth;

import vkerror.AuthError;

public interface AuthCallback {
    void onLogin(AuthResult result);

    void onLoginFailed(AuthError error);
}
