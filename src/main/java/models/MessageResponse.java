/*
 * Answer of createPost, editPost, deletePost, editReply, deleteReply and sendMessage.
 */
package models;

public class MessageResponse {
    private int status;
    private String message;
    public int getStatus() { return status; }
    public String getMessage() { return message; }
}
