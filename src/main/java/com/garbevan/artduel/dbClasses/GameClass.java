/*
 * Gson-bound record of one game, with its id, two user ids, a last_date string and notify_count.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class GameClass {
    @Expose
    public int game_id;
    @Expose
    public int first_user_id;
    @Expose
    public int second_user_id;
    @Expose
    public String last_date;
    @Expose
    public int notify_count;
}
