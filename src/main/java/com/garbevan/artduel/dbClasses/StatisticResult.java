/*
 * Gson-bound holder of status and message plus counts, rating, level, username, note, last_date,
 * opponent_id and a list of Achivments.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class StatisticResult {
    @Expose
    public int like_count;
    @Expose
    public int dislike_count;
    @Expose
    public int answered;
    @Expose
    public int drawed;
    @Expose
    public int rating;
    /**
     * status is boxed and stays null when missing, unlike the int fields, which default to 0.
     */
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int opponent_id;
    @Expose
    public String username;
    @Expose
    public ArrayList<Achivments> achivments;
    @Expose
    public int user_level;
    @Expose
    public String user_note;
    @Expose
    public String last_date;
}
