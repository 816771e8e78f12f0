/*
 * Unannotated holder of login, md5, user_id and a boxed complete flag.
 */
package com.garbevan.artduel.dbClasses;

public class NextActivitiesOfflineInfo {
    public String login;
    public String md5;
    public int user_id;
    public Boolean complete;
}
