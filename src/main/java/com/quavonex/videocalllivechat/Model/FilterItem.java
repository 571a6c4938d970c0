/*
 * Holds one filter entry: a FilterItemElement with an id and a title, a type string, raw JSON
 * text, and registration and expiry date strings. There is only the implicit no-argument
 * constructor, so every field stays null until a setter fills it.
 */
package com.quavonex.videocalllivechat.Model;

public class FilterItem {
    private FilterItemElement element;
    private String type;
    /**
     * Kept as unparsed text; nothing in this class parses or checks it.
     */
    private String jsonData;
    private String regDate;
    private String expireDate;

    public FilterItemElement getElement() {
        return element;
    }

    public void setElement(FilterItemElement element) {
        this.element = element;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
