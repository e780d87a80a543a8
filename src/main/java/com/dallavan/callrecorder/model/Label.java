package com.dallavan.callrecorder.model;

public class Label {
    public int index;
    public int code;
    public String text;

    public Label(int code, String text) {
        super();
        this.code = code;
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
