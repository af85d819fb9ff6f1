package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Event holding a single name.
 */
public class Label {
    public String name;
}
