/*
 * Unannotated holder of login, md5, user_id and a list of vk_ids.
 */
package com.garbevan.artduel.dbClasses;

import java.util.ArrayList;

public class GetVKFriendsInfo {
    public String login;
    public String md5;
    public int user_id;
    public ArrayList<Integer> vk_ids;
}
