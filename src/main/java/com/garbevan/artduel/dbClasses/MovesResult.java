/*
 * Gson-bound holder of status, message, the two GameClass lists myMoves and otherMoves, a UserInfo
 * list and user_coins.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class MovesResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<GameClass> myMoves;
    @Expose
    public ArrayList<GameClass> otherMoves;
    @Expose
    public ArrayList<UserInfo> userInfos;
    @Expose
    public int user_coins;
}
