/*
 * Gson-bound holder of status, message, a brushes string, and the coins and currentBrush ints.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class BuyBrushResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String brushes;
    @Expose
    public int coins;
    @Expose
    public int currentBrush;
}
