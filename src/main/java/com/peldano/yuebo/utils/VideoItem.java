package com.peldano.yuebo.utils;

/**
 * One video as the home and category endpoints send it. v_spic (small picture) is set under two
 * names, and v_pic (picture) is read under two.
 */
public class VideoItem {
    private String id;
    private String name;
    private String state;
    private String smallPic;
    private String pic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSmallPic(String smallPic) {
        this.smallPic = smallPic;
    }

    /**
     * A second setter name for the same field, so data that uses either property name fills
     * smallPic.
     */
    public void setSpic(String spic) {
        setSmallPic(spic);
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getImageUrl() {
        return pic;
    }

    /**
     * Returns the same value as getImageUrl, under a second getter name.
     */
    public String getImage() {
        return getImageUrl();
    }
}
