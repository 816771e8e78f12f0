/*
 * Holds the two ids that make up the photo attachment string.
 */
package com.garbevan.artduel;

/**
 * A photo saved by VK's photos.saveWallPhoto, attached to a wall post as photo<owner_id>_<id>.
 */
public class Photo {
    public int id;
    public int owner_id;
}
