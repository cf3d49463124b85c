/*
 * The answer to sendReply: an int error and a message.
 */
package models;

public class PostReplyResponse {
    private int error;
    private String message;
    public int getError() { return error; }
    public String getMessage() { return message; }
}
