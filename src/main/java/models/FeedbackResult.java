/*
 * The answer to sendFeedback: Gson fills only its message field.
 */
package models;

public class FeedbackResult {
    private String message;
    public String getMessage() { return message; }
}
