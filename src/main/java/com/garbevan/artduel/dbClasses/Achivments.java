/*
 * Gson-bound record of one entry, with string fields for images and texts and int fields for id,
 * reward and counters. Int fields missing from the JSON stay 0.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class Achivments {
    @Expose
    public String pre_image;
    @Expose
    public String active_image;
    @Expose
    public int reward;
    @Expose
    public String name;
    @Expose
    public String description;
    @Expose
    public int id;
    @Expose
    public int reward_taken;
    @Expose
    public int achiv_counter;
    @Expose
    public String description_custom;
    @Expose
    public int triger_value;
}
