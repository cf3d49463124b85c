/*
 * One row of getInbox or getSent, filled by Gson from snake_case keys such as to_userid; the three
 * ids are ints, so a missing key reads as 0.
 */
package models;

public class MessageItem {
    private String content;
    private String username;
    private String date;
    private String image;
    private int current_userid;
    private int to_userid;
    private int from_userid;
    public String getContent() { return content; }
    public String getUsername() { return username; }
    public String getDate() { return date; }
    public String getImage() { return image; }
    public int getCurrentUserId() { return current_userid; }
    public int getToUserId() { return to_userid; }
    public int getFromUserId() { return from_userid; }
}
