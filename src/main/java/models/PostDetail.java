package models;

public class PostDetail {
    private int id; // the question this post belongs to (its own id for a question)
    private int postid;
    private int closed;
    private String title;
    private String content;
    private String tags;
    public int getId() { return id; }
    public int getPostId() { return postid; }
    public int getClosed() { return closed; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getTags() { return tags; }
}
