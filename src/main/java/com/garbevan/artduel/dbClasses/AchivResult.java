/*
 * Gson-bound holder of a status flag, a message and a list of Achivments entries.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AchivResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<Achivments> achivments;
}
