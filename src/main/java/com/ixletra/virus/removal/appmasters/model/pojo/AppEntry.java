package com.ixletra.virus.removal.appmasters.model.pojo;

import java.io.Serializable;

/**
 * A new entry starts unchecked, while the copy constructor keeps the source's checked state.
 */
public class AppEntry implements Serializable {

    public boolean checked;
    public String name;
    public long size;
    public long time;

    public AppEntry(String n, long s, long t) {
        name = n;
        size = s;
        time = t;
        checked = false;
    }

    public AppEntry(AppEntry e) {
        name = e.name;
        size = e.size;
        time = e.time;
        checked = e.checked;
    }
}
