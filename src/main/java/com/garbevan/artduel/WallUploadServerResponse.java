/*
 * Only the upload_url field of the reply is read into this class.
 */
package com.garbevan.artduel;

/**
 * Answer of VK's photos.getWallUploadServer: where the picture is uploaded.
 */
public class WallUploadServerResponse {
    public String upload_url;
}
