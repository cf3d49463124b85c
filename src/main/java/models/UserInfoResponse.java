/*
 * The profile getUserInfo returns, read by Gson from keys of the same names. Every value except
 * is_vip is a String, numbers included, so callers get the server's text unchanged and an absent
 * key gives null. is_vip is the only int and reads 0 when missing. Getter names follow the keys,
 * so qposts is read through getQposts.
 */
package models;

public class UserInfoResponse {
    private String username;
    private String date;
    private String img;
    private String level;
    private String about;
    private String points;
    private String qposts;
    private String aposts;
    private String upvotes;
    private String downvotes;
    private String upvoteds;
    private String downvoteds;
    private int is_vip;
    private String end_date;
    public String getUsername() { return username; }
    public String getDate() { return date; }
    public String getImg() { return img; }
    public String getLevel() { return level; }
    public String getAbout() { return about; }
    public String getPoints() { return points; }
    public String getQposts() { return qposts; }
    public String getAposts() { return aposts; }
    public String getUpvotes() { return upvotes; }
    public String getDownvotes() { return downvotes; }
    public String getUpvoteds() { return upvoteds; }
    public String getDownvoteds() { return downvoteds; }
    public int getIsVip() { return is_vip; }
    public String getEndDate() { return end_date; }
}
