/*
 * Unannotated holder of only login, md5 and user_id.
 */
package com.garbevan.artduel.dbClasses;

public class UpdateWordInfo {
    public String login;
    public String md5;
    public int user_id;

}
