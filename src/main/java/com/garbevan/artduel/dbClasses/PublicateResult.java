/*
 * Gson-bound holder of status, message and a boxed isPublicated flag.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

public class PublicateResult {
    @Expose
    public Boolean status;
    @Expose
    public String message;
    @Expose
    public Boolean isPublicated;
}
