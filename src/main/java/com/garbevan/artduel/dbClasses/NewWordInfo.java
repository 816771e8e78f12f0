/*
 * Unannotated holder of login, md5, user_id and a newword string.
 */
package com.garbevan.artduel.dbClasses;

public class NewWordInfo {
    public String login;
    public String md5;
    public int user_id;
    public String newword;
}
