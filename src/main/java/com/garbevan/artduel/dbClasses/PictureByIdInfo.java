/*
 * Unannotated holder of login, md5, user_id and a pictureId.
 */
package com.garbevan.artduel.dbClasses;

public class PictureByIdInfo {
    public String login;
    public String md5;
    public int user_id;
    public int pictureId;
}
