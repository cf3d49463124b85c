/*
 * The answer to ApiService.register: a success flag and a message.
 */
package models;

public class RegisterResponse {
    private boolean success;
    private String message;
    public boolean success() { return success; }
    public String message() { return message; }
}
