/*
 * Unannotated holder of login, md5, user_id, and device id and info strings.
 */
package com.garbevan.artduel.dbClasses;

public class NewGameInfo {
    public String login;
    public String md5;
    public int user_id;
    public String device_id;
    public String device_info;
}
