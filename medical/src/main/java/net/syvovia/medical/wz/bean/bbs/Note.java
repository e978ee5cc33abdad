/*
 * Serializable bean for a forum post, holding its id, title, text content and a list of image
 * URLs.
 */
package net.syvovia.medical.wz.bean.bbs;

import java.io.Serializable;
import java.util.List;

/**
 * 论坛帖子
 */
public class Note implements Serializable {

    private int id;
    private String title;
    private String content;
    private List<String> urlOfImage;//图片地址

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller who edits it changes this
     * post.
     */
    public List<String> getUrlOfImage() {
        return urlOfImage;
    }
}
