/*
 * A mutable gallery entry that implements ListItem, with one getter and one setter for each field
 * and no checks. Every field stays null, false or 0 until it is set.
 */
package models;

import items.ListItem;

/**
 * A file of the gallery: a recording, or another file in the recordings' folders.
 */
public class VideoItem implements ListItem {

    private String path;
    private String name;
    private boolean video;
    private long fileSize;
    private long created;
    /**
     * Left at 0 unless setDuration is called, so a 0 cannot be told apart from a length that was
     * never filled in.
     */
    private long duration;
    /**
     * Kept as a single string rather than two numbers, so its format is whatever the setter
     * received.
     */
    private String resolution;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
