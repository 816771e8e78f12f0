/*
 * Gson-bound holder of status, message, a coins count and a WordClass list.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class UpdateWordResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int coins;
    @Expose
    public ArrayList<WordClass> words;
}
