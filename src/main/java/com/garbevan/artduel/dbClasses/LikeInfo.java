/*
 * Unannotated holder of login, md5, user_id, rate_count and opponent_id.
 */
package com.garbevan.artduel.dbClasses;

public class LikeInfo {
    public String login;
    public String md5;
    public int user_id;
    public int rate_count;
    public int opponent_id;
}
