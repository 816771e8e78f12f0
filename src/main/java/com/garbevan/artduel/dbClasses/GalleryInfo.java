/*
 * Unannotated holder of login, md5, user_id, a user_statistic int and a list of picture ids.
 */
package com.garbevan.artduel.dbClasses;

import java.util.ArrayList;

public class GalleryInfo {
    public String login;
    public String md5;
    public int user_id;
    public int user_statistic;
    public ArrayList<Integer> pictures_id;
}
