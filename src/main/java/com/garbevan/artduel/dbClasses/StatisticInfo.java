/*
 * Unannotated holder of user_id, login, md5 and a user_statistic int.
 */
package com.garbevan.artduel.dbClasses;

public class StatisticInfo {
    public int user_id;
    public String login;
    public String md5;
    public int user_statistic;
}
