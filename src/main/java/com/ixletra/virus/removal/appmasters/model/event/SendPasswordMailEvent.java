/*
 * Event carrying a View reference supplied by whoever creates it.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import android.view.View;

public class SendPasswordMailEvent {
    public View view;

    public SendPasswordMailEvent(View view) {
        this.view = view;
    }
}
