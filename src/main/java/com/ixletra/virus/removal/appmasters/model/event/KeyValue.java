package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Simple string pair.
 */
public class KeyValue {

    /**
     * 键。
     */
    public String key;

    /**
     * 值。
     */
    public String value;

    public KeyValue(String key, String value){
        this.key=key;
        this.value=value;
    }
}
