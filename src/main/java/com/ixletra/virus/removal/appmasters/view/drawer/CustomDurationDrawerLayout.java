package com.ixletra.virus.removal.appmasters.view.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;

import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.lang.reflect.Field;

/**
 * A DrawerLayout whose left drawer opens and closes in a fixed time. The support library keeps
 * the left drawer's ViewDragHelper and its scroller private, so the scroller is swapped for a
 * FixedDurationScroller by reflection; if that fails the drawer keeps the library's timing.
 */
public class CustomDurationDrawerLayout extends DrawerLayout {

    private static final int SETTLE_DURATION = 300;

    private final FixedDurationScroller leftDragger;

    public CustomDurationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftDragger = new FixedDurationScroller(context, SETTLE_DURATION);
        try {
            Field draggerField = DrawerLayout.class.getDeclaredField("mLeftDragger");
            draggerField.setAccessible(true);
            ViewDragHelper viewDragHelper = (ViewDragHelper) draggerField.get(this);
            Field scrollerField = ViewDragHelper.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(viewDragHelper, leftDragger);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public FixedDurationScroller getLeftDragger() {
        return leftDragger;
    }
}
