/*
 * Gson-bound holder of status, two message strings, an EventPicture, and two boxed flags that stay
 * null if absent.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class EventMoveResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String showMessage;
    @Expose
    public EventPicture myPicture;
    @Expose
    public Boolean isAlready;
    @Expose
    public Boolean isDraw;
}
