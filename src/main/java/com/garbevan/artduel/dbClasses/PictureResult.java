/*
 * Gson-bound holder of status, message and one SavedPictures entry in pictureInfo.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class PictureResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public SavedPictures pictureInfo;
}
