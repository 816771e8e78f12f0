/*
 * Gson-bound holder of status, message, two UserRatings lists, one plain and one weekly, and the
 * matching myPlace and myRating ints for each.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RatingResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<UserRatings> user_places;
    @Expose
    public ArrayList<UserRatings> user_places_weekly;
    @Expose
    public int myPlace;
    @Expose
    public int myRating;
    @Expose
    public int myPlaceWeekly;
    @Expose
    public int myRatingWeekly;

}
