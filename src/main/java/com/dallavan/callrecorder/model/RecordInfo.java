package com.dallavan.callrecorder.model;

public class RecordInfo {
    public String note;
    public int kind;
    public String name;
    public String number;
    public String path;
}
