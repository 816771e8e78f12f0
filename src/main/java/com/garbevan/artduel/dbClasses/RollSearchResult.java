/*
 * Gson-bound holder of status, message, a SavedPictures list and UserInfo names; only word lacks
 * @Expose.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RollSearchResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<SavedPictures> roll;
    @Expose
    public ArrayList<UserInfo> userNames;
    public String word;
}
