/*
 * Unannotated holder of login, md5, user_id, game_id and an int complete value.
 */
package com.garbevan.artduel.dbClasses;

public class CompleteInfo {
    public String login;
    public String md5;
    public int user_id;
    public int game_id;
    public int complete;
}
