/*
 * Gson-bound holder that repeats the four fields of EventResult and adds a single myPicture entry,
 * three SavedPictures lists, UserInfo names and EventPictureInfo pictures.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class EventResultNew {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public String word;
    @Expose
    public String comment;
    @Expose
    public SavedPictures myPicture;
    /**
     * Lists missing from the JSON stay null, not empty.
     */
    @Expose
    public ArrayList<SavedPictures> rollNew;
    @Expose
    public ArrayList<SavedPictures> rollToday;
    @Expose
    public ArrayList<SavedPictures> rollLeaders;
    @Expose
    public ArrayList<UserInfo> userNames;
    @Expose
    public ArrayList<EventPictureInfo> pictures;
}
