/*
 * Unannotated holder of login, md5, user_id and a coins amount.
 */
package com.garbevan.artduel.dbClasses;

public class BuyCoinsInfo {
    public String login;
    public String md5;
    public int user_id;
    public int coins;
}
