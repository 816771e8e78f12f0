/*
 * Unannotated pair of a picture_id and its picture string.
 */
package com.garbevan.artduel.dbClasses;

public class PictureClassSqlite {
    public int picture_id;
    public String picture;
}
