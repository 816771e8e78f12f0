/*
 * Gson-bound holder of status, message and an availableLogins list of strings.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RegisterLoginsSimpleResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public ArrayList<String> availableLogins;
}
