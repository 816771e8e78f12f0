/*
 * Gson-bound holder of status, message, a coins count, and picture, word and author strings.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class NextActivitiesOffline {
    @Expose
    public int coins;
    @Expose
    public String picture;
    @Expose
    public String word;
    @Expose
    public String message;
    @Expose
    public Boolean status;
    @Expose
    public String author;
}
