/*
 * Label text with its first position; the public index field stays 0 unless set directly.
 */
package com.dallavan.callrecorder.model;

public class Label {
    public int index;
    public int firstPosition;
    public String text;

    public Label(int firstPosition, String text) {
        super();
        this.firstPosition = firstPosition;
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
