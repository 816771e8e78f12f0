/*
 * Unannotated holder of login, md5, user_id and a game_id.
 */
package com.garbevan.artduel.dbClasses;

public class NextActivitiesInfo {
    public String login;
    public String md5;
    public int user_id;
    public int game_id;
}
