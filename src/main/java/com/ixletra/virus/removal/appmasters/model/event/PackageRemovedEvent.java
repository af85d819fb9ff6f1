package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Posted by PackageChangeReceiver when a package is uninstalled.
 */
public class PackageRemovedEvent {
    public String packageName;
}
