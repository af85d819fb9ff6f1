package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Event holding a single value.
 */
public class Tag {
    /**
     * 值。
     */
    public String value;
}
