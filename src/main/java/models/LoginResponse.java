/*
 * The answer to ApiService.login, read by LoginActivity: success decides whether the four user
 * fields are saved, and userid arrives as a string, not an int.
 */
package models;

public class LoginResponse {
    private boolean success;
    private String message;
    private String userid;
    private String handle;
    private String token;
    private String img;
    public boolean success() { return success; }
    public String message() { return message; }
    public String getUserId() { return userid; }
    public String getHandle() { return handle; }
    public String getToken() { return token; }
    public String getImg() { return img; }
}
