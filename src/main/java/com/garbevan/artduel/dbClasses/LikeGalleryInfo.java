/*
 * Unannotated holder of login, md5, user_id, a pictureId and a boxed isLike flag.
 */
package com.garbevan.artduel.dbClasses;

public class LikeGalleryInfo {
    public String login;
    public String md5;
    public int user_id;
    public int pictureId;
    public Boolean isLike;
}
