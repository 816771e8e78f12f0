/*
 * Unannotated holder of login, md5, user_id and a colors string.
 */
package com.garbevan.artduel.dbClasses;

public class ColorsEditInfo {
    public String login;
    public String md5;
    public int user_id;
    public String colors;
}
