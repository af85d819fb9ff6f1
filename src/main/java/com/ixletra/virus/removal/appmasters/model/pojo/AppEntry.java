/*
 * Serializable row of an app's name, download and upload speed and checked flag; new entries start
 * unchecked, while the copy constructor keeps all four fields.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import java.io.Serializable;

public class AppEntry implements Serializable {

    public boolean checked;
    public String name;
    public long downSpeed;
    public long upSpeed;

    public AppEntry(String n, long s, long t) {
        name = n;
        downSpeed = s;
        upSpeed = t;
        checked = false;
    }

    public AppEntry(AppEntry e) {
        name = e.name;
        downSpeed = e.downSpeed;
        upSpeed = e.upSpeed;
        checked = e.checked;
    }
}
