/*
 * Pairs an item id with a display title. Both are given at construction, can be changed through
 * the setters, and are printed by toString for logging.
 */
package com.quavonex.videocalllivechat.Model;

public class FilterItemElement {
    private String itemId;
    private String title;

    public FilterItemElement(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "FilterItemElement{" +
                "itemId='" + itemId + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
