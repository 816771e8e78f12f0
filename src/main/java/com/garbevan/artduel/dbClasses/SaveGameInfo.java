/*
 * Unannotated holder of login, md5, user_id, gameId, word, message and image strings, and a boxed
 * isSave flag.
 */
package com.garbevan.artduel.dbClasses;

public class SaveGameInfo {
    public String login;
    public String md5;
    public int user_id;
    public String word;
    public String textMessage;
    public int gameId;
    public String imagePicture;
    public Boolean isSave;
}
