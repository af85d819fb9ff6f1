package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Posted by a feature's screen as it is left: whether by Back, and the feature id it was started
 * with.
 */
public class FeatureExitEvent {
    
    public boolean backPressed;
    public int featureId;
    
    public FeatureExitEvent(boolean backPressed,int featureId) {
        this.backPressed = backPressed;
        this.featureId = featureId;
    }
}
