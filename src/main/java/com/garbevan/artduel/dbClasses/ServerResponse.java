/*
 * Gson fills the private fields, which are marked @Expose for a Gson set to take exposed fields
 * only. There are no setters, so values come only from parsing.
 */
package com.garbevan.artduel.dbClasses;

import com.google.gson.annotations.Expose;

/**
 * Reply of the VK photo upload; photo, server and hash go on to photos.saveWallPhoto.
 */
public class ServerResponse {
    @Expose
    private int server;
    @Expose
    private String photo;
    @Expose
    private String hash;

    public int getServer() {
        return server;
    }

    public String getPhoto() {
        return photo;
    }

    public String getHash() {
        return hash;
    }
}
