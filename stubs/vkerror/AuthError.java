// Stand-in for the VK SDK wrapper: a failed or cancelled login.
package vkerror;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
