/*
 * Gson-bound holder of status, message, a colors string and a coins count.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class BuyColorResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String colors;
    @Expose
    public int coins;
}
