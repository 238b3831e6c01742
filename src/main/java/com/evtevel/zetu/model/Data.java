/*
 * Holds one story as plain mutable fields with getters and setters and no checks, so any String
 * field may be null. It is Serializable so a whole story can travel inside an intent under the
 * "zetu" extra. DbConnect saves and restores every field except read, which the adapter uses to
 * choose a bold or normal title.
 */
package com.evtevel.zetu.model;

import java.io.Serializable;

/**
 * one story of the feed
 */
public class Data implements Serializable {
    private long id;
    private String title, timestamp, initial, story, picture, hint;
    private int color;
    /**
     * False by default; only setRead changes it, and DbConnect never restores it.
     */
    private boolean read;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
