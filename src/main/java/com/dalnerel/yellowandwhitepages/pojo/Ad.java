/*
 * Plain data holder for one banner ad, set field by field through its setters; any field that is
 * never set stays null or 0.
 */
package com.dalnerel.yellowandwhitepages.pojo;

/**
 * A banner ad: its image, and the action URI opened when it is tapped (http or listing:<id>).
 * Inherits Response.persist, so nothing of this is stored.
 */
public class Ad extends Response {

    /**
     * id, image and action are kept exactly as given; no format is checked here, so a malformed
     * action URI is only found by the code that opens it.
     */
    private String id = null;
    private String image = null;
    private String action = null;
    private int width = 0;
    private int height = 0;
    private String customerId = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
