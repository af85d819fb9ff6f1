/*
 * Applies typefaces from a small id-to-typeface table to TextViews, either to one view or to a
 * list of view ids found under a root view. Id 1 is the only entry and the default. Any other id
 * logs an error and leaves the views unchanged.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;

/**
 * 字体助手。
 */
public class FontHelper {

    /**
     * Filled once at class load, so the font is fetched from ResourceUtils the first time this
     * class is used.
     */
    private static final SparseArray<Typeface> fontTypefaces = new SparseArray<Typeface>() {
        {
            put(1, ResourceUtils.getFontProductSansRegular());

        }
    };

    public static void setFontType(TextView tv) {
        setFontType(tv, 1);
    }

    public static void setFontType(TextView tv, int fontType) {
        if (tv == null) {
            return;
        }

        Typeface typeface = fontTypefaces.get(fontType);
        if (typeface == null) {
            Logger.error(new Exception("unsupported font type"));
        } else {
            tv.setTypeface(typeface);
        }
    }

    public static void setFontTypeTransation(View root, int[] tvIds) {
        setFontTypeTransation(root, tvIds, 1);
    }

    /**
     * Looks up the typeface once before the loop. Each id must name a TextView under root, because
     * the found view is cast and used directly.
     */
    public static void setFontTypeTransation(View root, int[] tvIds, int fontType) {
        if (root == null) {
            return;
        }

        Typeface typeface = fontTypefaces.get(fontType);
        if (typeface == null) {
            Logger.error(new Exception("unsupported font type"));
        } else {
            for (int tvId : tvIds) {
                TextView tv = (TextView) root.findViewById(tvId);
                tv.setTypeface(typeface);
            }
        }
    }
}
