/*
 * Player data parsed by Gson, one field per reply key; the int fields stay 0 when a key is absent.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

/**
 * loginColor is camelCase while the other fields use underscores.
 */
public class UserInfo {
    @Expose
    public int user_id;
    @Expose
    public String name;
    @Expose
    public String photo;
    @Expose
    public int user_brush;
    @Expose
    public int user_level;
    @Expose
    public String loginColor;
}
