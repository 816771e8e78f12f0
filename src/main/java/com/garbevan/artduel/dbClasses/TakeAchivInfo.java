/*
 * Unannotated holder of login, md5, user_id and an achiv_id.
 */
package com.garbevan.artduel.dbClasses;

public class TakeAchivInfo {
    public String login;
    public String md5;
    public int user_id;
    public int achiv_id;
}
