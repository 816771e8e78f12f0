/*
 * Gson-bound record of one picture, with ids, rownum, picture, word and user_name strings, like
 * and dislike counts, and two boxed flags that stay null if absent.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class SavedPictures {
    @Expose
    public int id;
    @Expose
    public int rownum;
    @Expose
    public int user_id;
    @Expose
    public String picture;
    @Expose
    public String word;
    @Expose
    public String user_name;
    @Expose
    public int like_count;
    @Expose
    public int dislike_count;
    @Expose
    public Boolean is_publicated;
    @Expose
    public Boolean is_banned;
}
