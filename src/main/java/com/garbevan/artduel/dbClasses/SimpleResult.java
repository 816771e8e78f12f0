/*
 * Gson-bound holder of just a status flag and a message.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class SimpleResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
}
