/*
 * Request body with no @Expose marks: login, md5 and user_id are sent together with note_text.
 */
package com.garbevan.artduel.dbClasses;

/**
 * opponent_id is the player the note is about.
 */
public class UserNoteInfo {
    public String login;
    public String md5;
    public int user_id;
    public int opponent_id;
    public String note_text;
}
