/*
 * LitePal row for an article saved for offline reading. DataSupport supplies saving, querying and
 * deleting, and each private field is one column. Besides the article's own data, a row repeats
 * the source app's id, name, column and icon, so the offline list can show an article without
 * fetching it.
 */
package com.elnerel.blogapp.model;

import org.litepal.crud.DataSupport;

/**
 * An article saved for offline reading, with the app it came from. add_time orders the list.
 */
public class Offline extends DataSupport {
    /**
     * LitePal maps field names to column names, so renaming a field changes its column and
     * existing rows no longer fill it.
     */
    private int appID;
    private String appName;
    private String column;
    private String icon;
    private long add_time;
    /**
     * aid is a long here while CollectionId keeps aid as a String, so matching the two needs a
     * conversion.
     */
    private long aid;
    private String title;
    private String summary;
    private int collection_num;
    /**
     * The favourite state is kept as text, not as a boolean.
     */
    private String is_collection;
    private int template_style;
    private String imgUrl;

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getAdd_time() {
        return add_time;
    }

    public void setAdd_time(long add_time) {
        this.add_time = add_time;
    }

    public long getAid() {
        return aid;
    }

    public void setAid(long aid) {
        this.aid = aid;
    }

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

    public int getCollection_num() {
        return collection_num;
    }

    public void setCollection_num(int collection_num) {
        this.collection_num = collection_num;
    }

    public String getIs_collection() {
        return is_collection;
    }

    public void setIs_collection(String is_collection) {
        this.is_collection = is_collection;
    }

    public int getTemplate_style() {
        return template_style;
    }

    public void setTemplate_style(int template_style) {
        this.template_style = template_style;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
