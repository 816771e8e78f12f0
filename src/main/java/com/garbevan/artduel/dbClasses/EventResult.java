/*
 * Gson-bound holder of status and message, plus word and comment strings.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class EventResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String word;
    @Expose
    public String comment;
}
