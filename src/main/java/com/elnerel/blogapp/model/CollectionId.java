package com.elnerel.blogapp.model;

import org.litepal.crud.DataSupport;

/**
 * One favourited article id kept on the device. The id column orders the rows, newest last.
 */
public class CollectionId extends DataSupport {
    private long id;
    private String aid;
    private String time;

    public long getId() {
        return id;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
