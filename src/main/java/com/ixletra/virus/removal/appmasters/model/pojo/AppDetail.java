/*
 * Plain holder for one running app: package, label, icon, process id, CPU use and memory size.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import android.graphics.drawable.Drawable;

public class AppDetail {
    public String packageName;
    public String appName;
    public Drawable icon;
    public int pid;
    public int cpuUsage;
    public long memorySize;
}
