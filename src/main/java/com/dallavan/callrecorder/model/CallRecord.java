/*
 * Mutable value object for one recorded call, carrying the table's columns plus a few fields used
 * only for display. CallDatabase fills it from a row in readCall and writes every field except id
 * back on insert or update. listPosition and recent are computed in readCall at read time and are
 * never stored.
 */
package com.dallavan.callrecorder.model;

public class CallRecord {

    /**
     * Row id; the full constructor leaves it at 0 until setId, and insertCall never writes it, so
     * SQLite assigns the key.
     */
    private int id;
    private String name;
    private String phoneNumber;
    /**
     * One of the TYPE_ constants; TYPE_DEFAULT equals TYPE_INCOMING, so a call with the default
     * type is listed among incoming calls.
     */
    private int type;
    /**
     * Epoch milliseconds; readCall subtracts it from System.currentTimeMillis to decide recent.
     */
    private long callAt;
    /**
     * Stored as 1 or 0; deleteOldCalls never removes a favorite.
     */
    private boolean favorite;
    private String note;
    private String filePath;
    private long duration;
    private String createDay;

    /**
     * readCall overwrites this default with the result of AppUtils.getContactPosition.
     */
    private int listPosition = -1; // vi tri contact trong danh ba
    public boolean selected = false;
    public boolean recent = false; // cuoc goi trong 5 phut

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;

    public CallRecord() {
    }

    public CallRecord(String phoneNumber, String name, int type, long callAt,
                      String note, boolean favorite, String file, long duration, String createDay) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = favorite;
        this.filePath = file;
        this.duration = duration;
        this.createDay = createDay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getCallAt() {
        return callAt;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateDay() {
        return createDay;
    }

    public void setCreateDay(String createDay) {
        this.createDay = createDay;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }


}
