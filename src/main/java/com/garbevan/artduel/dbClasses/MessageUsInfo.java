/*
 * Unannotated holder of login, md5, user_id, a mail string and message text.
 */
package com.garbevan.artduel.dbClasses;

public class MessageUsInfo {
    public String login;
    public String md5;
    public int user_id;
    public String mail;
    public String message;
}
