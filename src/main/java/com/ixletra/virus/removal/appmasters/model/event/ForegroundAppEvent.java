package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Posted by ActivityUtil when another package comes to the foreground.
 */
public class ForegroundAppEvent {

    /**
     * The package now in the foreground.
     */
    public String packageName;

    /**
     * The package in the foreground before it.
     */
    public String lastPackageName;

    public ForegroundAppEvent(String packageName, String lastPackageName){
        this.packageName=packageName;
        this.lastPackageName=lastPackageName;
    }
}
