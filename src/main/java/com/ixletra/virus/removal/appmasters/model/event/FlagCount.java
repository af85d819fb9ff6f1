package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Event carrying a boolean and a count.
 */
public class FlagCount {
    
    public boolean flag;
    public int count;
    
    public FlagCount(boolean flag,int count) {
        this.flag = flag;
        this.count = count;
    }
}
