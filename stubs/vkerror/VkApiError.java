// Stand-in for the VK SDK wrapper: an error answer of the VK API.
package vkerror;

public class VkApiError extends Exception {

    private final VkErrorCode errorCode;

    public VkApiError(int errorId, String message) {
        super(message);
        errorCode = new VkErrorCode(errorId);
    }

    public VkErrorCode getErrorCode() {
        return errorCode;
    }
}
