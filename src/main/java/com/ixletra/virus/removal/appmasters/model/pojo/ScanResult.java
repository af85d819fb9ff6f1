/*
 * Serializable outcome of one scan item; it starts marked safe, and hasProblem reports the inverse
 * of safe.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.ixletra.virus.removal.appmasters.executor.action.ResponseTask.ActionType;

import java.io.Serializable;

public class ScanResult implements Serializable {
    public ActionType scanInfo;
    public String name;
    public boolean safe = true;
    public long size;
    public int level;
    public Object extra;

    public boolean hasProblem(){
        return !safe;
    }

}
