/*
 * The answer to votePost and voteReply; here status is a String.
 */
package models;

public class VoteResponse {
    private String status;
    private String message;
    public String getStatus() { return status; }
    public String getMessage() { return message; }
}
