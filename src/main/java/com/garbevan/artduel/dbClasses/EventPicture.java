/*
 * Gson-bound record of one picture, with ids, picture and word strings, and like and dislike
 * counts.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class EventPicture {
    @Expose
    public int id;
    @Expose
    public int user_id;
    @Expose
    public String picture;
    @Expose
    public String word;
    @Expose
    public int like_count;
    @Expose
    public int dislike_count;
}
