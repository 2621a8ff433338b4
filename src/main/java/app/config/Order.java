/*
 * Serializable post-like record with an id, thumbnail, content, slug, title, date, author, comment
 * count and a list of categories. Fields are set one by one through void setters, none is
 * required, and unset strings read back as null.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

    /**
     * id and commentCount are ints that default to 0 until set.
     */
    private int id;
    private String thumbnail;
    private String content;
    private String slug;
    private String title;
    private String date;
    private String author;
    private int commentCount;
    /**
     * Untyped list stored and returned by reference: getCategories hands back the same list passed
     * to setCategories, so changes made through it show in this Order.
     */
    private ArrayList categories;

    public String getAuthor() {
        return this.author;
    }

    public ArrayList getCategories() {
        return this.categories;
    }

    public String getContent() {
        return this.content;
    }

    public String getDate() {
        return this.date;
    }

    public int getId() {
        return this.id;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getTitle() {
        return this.title;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategories(ArrayList categories) {
        this.categories = categories;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id= id;
    }

    public void setSlug(String slug){
        this.slug = slug;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

}
