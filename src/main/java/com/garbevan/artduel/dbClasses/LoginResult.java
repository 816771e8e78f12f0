/*
 * Gson-bound holder of status and message plus many per-user values, such as coins, level, rating,
 * brush and color strings, and gallery count and limit.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class LoginResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public int user_id;
    @Expose
    public String user_mail;
    @Expose
    public String user_name;
    @Expose
    public String user_brushes;
    @Expose
    public int current_brush;
    @Expose
    public int user_coins;
    @Expose
    public int user_level;
    @Expose
    public String user_avatar;
    /**
     * Boxed Booleans such as achiv_available and advert_free stay null when the JSON omits them,
     * so they must be checked before unboxing.
     */
    @Expose
    public Boolean achiv_available;
    @Expose
    public int give_gift;
    @Expose
    public int rating;
    @Expose
    public String colors;
    @Expose
    public String messageForUser;
    @Expose
    public String login_color;
    @Expose
    public int galleryCount;
    @Expose
    public int galleryLimit;
    @Expose
    public Boolean advert_free;
}
