// Stand-in for the VK SDK wrapper: a successful login.
package vkauth;

public class AuthResult {

    private final int userId;

    public AuthResult(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
