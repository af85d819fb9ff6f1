/*
 * Pairs a package name with one of four AppCategory values. Both fields are public and can change
 * after construction.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class CategorizedApp {
    public String packageName;
    public AppCategory category;

    public enum AppCategory{
        IMPORTANT,
        SYS,
        OTHERS,
        NOTDECISION
    }
    public CategorizedApp(String packageName, AppCategory category){
        this.packageName = packageName;
        this.category = category;
    }
}
