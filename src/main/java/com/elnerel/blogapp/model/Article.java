/*
 * Plain holder of the five strings needed to share one article: title, summary, author, page URL
 * and image URL. Each field has a getter and a setter and stays null until it is set.
 */
package com.elnerel.blogapp.model;

/**
 * The article being shared: ShareHolder fills it from the detail JSON, SharePopupWindow reads it.
 */
public class Article {
    private String title;
    private String summary;
    private String author;
    private String url;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
