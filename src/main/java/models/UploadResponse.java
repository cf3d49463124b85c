/*
 * The answer to both uploadImage overloads: an int error, a message and a url string.
 */
package models;

public class UploadResponse {
    private int error;
    private String message;
    private String url;
    public int getError() { return error; }
    public String getMessage() { return message; }
    public String getUrl() { return url; }
}
