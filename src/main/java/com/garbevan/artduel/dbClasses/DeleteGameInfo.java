/*
 * Unannotated holder of user_id, login, md5, game_id and two boolean flags.
 */
package com.garbevan.artduel.dbClasses;

public class DeleteGameInfo {
    public int user_id;
    public String login;
    public String md5;
    public int game_id;
    public boolean is_blacked;
    public boolean isFromResult;
}
