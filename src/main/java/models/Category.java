/*
 * Gson fills these private fields by JSON key name for each getCategories entry; qcount stays a
 * string.
 */
package models;

public class Category {
    private int id;
    private String title;
    private String content;
    private String qcount;
    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getQuestionCount() { return qcount; }
}
