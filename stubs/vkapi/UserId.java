// Stand-in for the VK SDK wrapper: the id of the signed-in VK user.
package vkapi;

public class UserId {

    private final int value;

    public UserId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
