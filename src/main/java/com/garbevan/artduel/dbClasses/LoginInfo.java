/*
 * Unannotated holder of login, md5, device strings, vk fields, a getRandomGames flag and a version
 * number.
 */
package com.garbevan.artduel.dbClasses;

public class LoginInfo {
    public String login;
    public String md5;
    public String device_id;
    public String device_info;
    public int vk_id;
    public String vk_name;
    public Boolean getRandomGames;
    public int version;
}
