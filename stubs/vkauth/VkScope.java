// Stand-in for the VK SDK wrapper: access scopes asked for at login.
package vkauth;

public enum VkScope {
    WALL, PHOTOS, FRIENDS, GROUPS
}
