/*
 * Unannotated record of one picture, with ids, rownum, picture, word, comment, and like and
 * dislike counts.
 */
package com.garbevan.artduel.dbClasses;

public class SavedFinalEventPictures {
    public int id;
    public int rownum;
    public int user_id;
    public String picture;
    public String word;
    public String comment;
    public int like_count;
    public int dislike_count;
}
