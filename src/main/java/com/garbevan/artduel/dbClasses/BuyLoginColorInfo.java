/*
 * Unannotated holder of login, md5, user_id and a single color int.
 */
package com.garbevan.artduel.dbClasses;

public class BuyLoginColorInfo {
    public String login;
    public String md5;
    public int user_id;
    public int color;
}
