// Stand-in for the VK SDK wrapper: a VK API error code.
package vkerror;

public class VkErrorCode {

    // "User authorization failed"
    public static final int INVALID_ACCESS_TOKEN = 5;

    private final int errorId;

    public VkErrorCode(int errorId) {
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
