/*
 * Public-field holder for a line, priority, title, id and icon URL.
 */
package com.dallavan.callrecorder.model;

public class RecordInfo {
    public String line;
    public int priority;
    public String title;
    public String id;
    public String iconUrl;
}
