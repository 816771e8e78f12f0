/*
 * Gson-parsed entry that pairs a player's id, name and photo with a rating and a place.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

/**
 * One row of a rating list.
 */
public class UserRatings {
    @Expose
    public int user_id;
    @Expose
    public String name;
    @Expose
    public String photo;
    @Expose
    public int rating;
    @Expose
    public int place;
}
