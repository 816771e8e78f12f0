/*
 * Carries only the id of the new wall post from the reply.
 */
package com.garbevan.artduel;

/**
 * Answer of VK's wall.post.
 */
public class WallPostResponse {
    public int post_id;
}
