/*
 * Request body of the login fields login, md5 and user_id, plus friend_id.
 */
package com.garbevan.artduel.dbClasses;

/**
 * friend_id is the other player's user id, not a VK id.
 */
public class VkNewGameInfo {
    public String login;
    public String md5;
    public int user_id;
    public int friend_id;
}
