/*
 * Unannotated holder of the current login, md5 and user_id, plus a new md5, name and mail.
 */
package com.garbevan.artduel.dbClasses;

public class UpdateAccountInfo {
    public String login;
    public String md5;
    public int user_id;
    public String new_md5;
    public String new_name;
    public String new_mail;
}
