/*
 * Gson-bound holder of status, message, word and comment, a list of SavedFinalEventPictures,
 * UserInfo names and a boxed isFinished flag that is null when absent.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class FinalEventResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String word;
    @Expose
    public String comment;
    @Expose
    public ArrayList<SavedFinalEventPictures> rollLeaders;
    @Expose
    public ArrayList<UserInfo> userNames;
    @Expose
    public Boolean isFinished;
}
