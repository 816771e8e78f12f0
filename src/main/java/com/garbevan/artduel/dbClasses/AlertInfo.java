/*
 * Unannotated holder of login strings, three ids and three boolean flags.
 */
package com.garbevan.artduel.dbClasses;

public class AlertInfo {
    public String login;
    public String md5;
    public int user_id;
    public int opponent_id;
    public int gameId;
    public boolean isWriter;
    public boolean isNik;
    public boolean isCensure;
}
