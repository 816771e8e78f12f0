/*
 * Gson-bound holder of status, message and a list of SavedPictures entries.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GalleryResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<SavedPictures> savedPictures;
}
