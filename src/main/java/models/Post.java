/*
 * One post as the list endpoints and getPostDetails return it, filled by Gson from JSON keys of
 * the same names. views, likes, dislikes and replies come as strings and are passed on unparsed.
 * id, userid, closed and best are ints and read 0 when their key is absent.
 */
package models;

public class Post {
    private int id;
    private String title;
    private String userdate;
    private String date;
    private String views;
    private String likes;
    private String dislikes;
    private String replies;
    private String image;
    private int userid;
    private String username;
    private int closed;
    private int best;
    private String content;
    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getUserDate() { return userdate; }
    public String getDate() { return date; }
    public String getViews() { return views; }
    public String getLikes() { return likes; }
    public String getDislikes() { return dislikes; }
    public String getReplies() { return replies; }
    public String getImage() { return image; }
    public int getUserId() { return userid; }
    public String getUsername() { return username; }
    public int getClosed() { return closed; }
    public int getBest() { return best; }
    public String getContent() { return content; }
}
