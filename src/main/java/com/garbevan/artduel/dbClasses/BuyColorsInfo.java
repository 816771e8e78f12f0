/*
 * Unannotated holder of login, md5, user_id, a color and its price.
 */
package com.garbevan.artduel.dbClasses;

public class BuyColorsInfo {
    public String login;
    public String md5;
    public int user_id;
    public int color;
    public int price;
}
