package com.talronix.pepoandroid.images;

/**
 * Addresses of the image service.
 */
public class ImageUrls {

    /**
     * A resized copy of an image: the size key (for example "300xh") and the URL-encoded address
     * of the original. Served by the API host, so it follows the api.base setting.
     */
    public static String resizeImageUrlFormat = System.getProperty("api.base", "https://api.example/") + "api/v1/image/resize?size=%s&url=%s";
}
