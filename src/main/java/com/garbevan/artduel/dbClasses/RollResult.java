/*
 * Gson-bound holder of status, message, the three SavedPictures lists roll7day, rollMain and
 * rollNew, and a UserInfo list in userNames.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RollResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<SavedPictures> roll7day;
    @Expose
    public ArrayList<SavedPictures> rollMain;
    @Expose
    public ArrayList<SavedPictures> rollNew;
    @Expose
    public ArrayList<UserInfo> userNames;

}
