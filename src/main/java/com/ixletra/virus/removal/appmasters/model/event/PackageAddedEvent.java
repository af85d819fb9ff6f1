package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Posted by PackageChangeReceiver when a package is installed.
 */
public class PackageAddedEvent {
    public String packageName;
}
