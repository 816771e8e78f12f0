/*
 * Request body for the chosen word: the login fields, the game id, the word's id and text, and its
 * position.
 */
package com.garbevan.artduel.dbClasses;

/**
 * word_number is the position (1-3) of the chosen word among the three offered.
 */
public class WordInfo {
    public String login;
    public String md5;
    public int user_id;
    public int game_id;
    public int word_id;
    public int word_number;
    public String word;
}
