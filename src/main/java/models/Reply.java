/*
 * One item of getReplies, mapped by Gson from keys such as is_vip and vip_date. isBestAnswer
 * returns the raw int best, not a boolean, and getIsVip likewise returns an int; the like and
 * dislike counts stay strings.
 */
package models;

public class Reply {
    private int id;
    private int userid;
    private String likes;
    private String dislikes;
    private String username;
    private String date;
    private String avatar;
    private String content;
    private int best;
    private int is_vip;
    private String vip_date;
    public int getId() { return id; }
    public int getUserId() { return userid; }
    public String getLikeCount() { return likes; }
    public String getDislikeCount() { return dislikes; }
    public String getUsername() { return username; }
    public String getDate() { return date; }
    public String getAvatar() { return avatar; }
    public String getContent() { return content; }
    public int isBestAnswer() { return best; }
    public int getIsVip() { return is_vip; }
    public String getVipDate() { return vip_date; }
}
