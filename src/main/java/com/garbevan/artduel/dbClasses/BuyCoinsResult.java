/*
 * Gson-bound holder of status, message and a coins count.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class BuyCoinsResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int coins;
}
