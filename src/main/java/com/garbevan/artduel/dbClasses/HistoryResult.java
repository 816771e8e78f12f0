/*
 * Gson-bound holder of status, message and a pictureId int.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class HistoryResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int pictureId;
}
