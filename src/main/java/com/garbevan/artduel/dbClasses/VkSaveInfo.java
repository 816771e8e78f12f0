/*
 * One body type serves two requests, so any field a request does not set stays null or 0.
 */
package com.garbevan.artduel.dbClasses;

/**
 * Body of SaveVkId and SaveAvatar; SaveAvatar sets only photo besides the login fields.
 */
public class VkSaveInfo {
    public String login;
    public String md5;
    public int user_id;
    public int vk_id;
    public String vk_name;
    public String photo;
}
