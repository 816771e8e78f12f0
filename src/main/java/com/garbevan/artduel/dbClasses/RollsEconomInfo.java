/*
 * Unannotated holder of login, md5, user_id and a list of picture ids.
 */
package com.garbevan.artduel.dbClasses;

import java.util.ArrayList;

public class RollsEconomInfo {
    public String login;
    public String md5;
    public int user_id;
    public ArrayList<Integer> pictures_id;
}
