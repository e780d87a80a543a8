package com.lorrono.aesadsnetwork.a;

/**
 * Plain holder for one promoted app: title, package id, icon address, priority.
 */
public class AppInfo {
    public String title;
    public String id;
    public String iconUrl;
    public int priority;
}
