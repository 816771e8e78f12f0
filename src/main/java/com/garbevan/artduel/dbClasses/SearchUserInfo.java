/*
 * Unannotated holder of login, md5, user_id and a searchString.
 */
package com.garbevan.artduel.dbClasses;

public class SearchUserInfo {
    public String login;
    public String md5;
    public int user_id;
    public String searchString;
}
