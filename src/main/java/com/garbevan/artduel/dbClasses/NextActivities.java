/*
 * Gson-bound holder of status and messages plus game fields: game_id, game_round, a word, a
 * picture, a WordClass list, coins and word_coins, a UserInfo and six further boxed flags.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class NextActivities {
    /**
     * Each Boolean field here is boxed and stays null when the JSON omits it, so unboxing such a
     * field throws.
     */
    @Expose
    public Boolean is_watch;
    @Expose
    public Boolean is_answering;
    @Expose
    public int coins;
    @Expose
    public String message;
    @Expose
    public UserInfo userInfo;
    @Expose
    public Boolean is_words;
    @Expose
    public String word;
    @Expose
    public String picture;
    @Expose
    public int game_id;
    @Expose
    public Boolean status;
    @Expose
    public int game_round;
    @Expose
    public String textMessage;
    @Expose
    public int word_coins;
    @Expose
    public ArrayList<WordClass> words;
    @Expose
    public Boolean is_draw;
    @Expose
    public Boolean complete;
    @Expose
    public Boolean isBlocked;
    @Expose
    public String myMessage;
}
