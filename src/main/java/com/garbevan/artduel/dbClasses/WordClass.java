/*
 * Gson reads id, word and descript from the reply; none of them is checked here.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

/**
 * One word offered for drawing, with its description.
 */
public class WordClass {
    @Expose
    public int id;
    @Expose
    public String word;
    @Expose
    public String descript;
}
