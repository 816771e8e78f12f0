/*
 * Gson-bound holder of status, message, and the coins and user_level ints.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class TakeAchivResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int coins;
    @Expose
    public int user_level;
}
