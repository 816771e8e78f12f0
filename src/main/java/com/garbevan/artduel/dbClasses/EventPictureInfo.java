/*
 * Gson-bound pair of a picture id and its picture string.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class EventPictureInfo {
    @Expose
    public int id;
    @Expose
    public String picture;
}
