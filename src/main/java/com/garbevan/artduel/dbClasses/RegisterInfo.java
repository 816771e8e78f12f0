/*
 * Unannotated holder of login, password, mail, md5, referer_id and a version int.
 */
package com.garbevan.artduel.dbClasses;

public class RegisterInfo {
    public String login;
    public String password;
    public String mail;
    public String md5;
    public String referer_id;
    public int version;
}
