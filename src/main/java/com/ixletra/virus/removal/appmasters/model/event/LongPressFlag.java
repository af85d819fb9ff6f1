/*
 * Mutable flag defaulting to false; setLongPress returns this so calls can chain.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class LongPressFlag {
    public boolean longPressed = false;
    public LongPressFlag setLongPress(boolean flag){
        this.longPressed = flag;
        return this;
    }
}
