/*
 * Unannotated holder of login, md5, user_id, and a brush with its price.
 */
package com.garbevan.artduel.dbClasses;

public class BuyBrushInfo {
    public String login;
    public String md5;
    public int user_id;
    public int brush;
    public int price;
}
