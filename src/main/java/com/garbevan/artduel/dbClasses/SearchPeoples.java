package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * userInfo holds a list of UserInfo and is null when absent.
 */
public class SearchPeoples {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<UserInfo> userInfo;
}
