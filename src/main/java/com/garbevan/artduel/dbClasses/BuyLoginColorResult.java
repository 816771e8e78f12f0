/*
 * Gson-bound holder of status, message, a color string and a coins count.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class BuyLoginColorResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String color;
    @Expose
    public int coins;
}
