package com.ixletra.virus.removal.appmasters.model.event;

import android.view.View;

/**
 * Event wrapping a View.
 */
public class ViewHolder {
    public View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
