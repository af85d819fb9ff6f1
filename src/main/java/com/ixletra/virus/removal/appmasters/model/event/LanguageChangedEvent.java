/*
 * Marker event stamped with its creation time in epoch milliseconds.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class LanguageChangedEvent {
    public long startTime = System.currentTimeMillis();
}
