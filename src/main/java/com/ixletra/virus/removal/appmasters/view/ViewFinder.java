package com.ixletra.virus.removal.appmasters.view;

import android.util.SparseArray;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;

/**
 * View-holder lookup for adapter rows: each id is looked up under the root once and then served
 * from a cache kept in the root's keyed tag, so the plain tags of the root and its children stay
 * free for the callers.
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View root, int id) {
        SparseArray<View> holder = (SparseArray<View>) root.getTag(R.id.view_finder_holder);
        if (holder == null) {
            holder = new SparseArray<View>();
            root.setTag(R.id.view_finder_holder, holder);
        }

        View view = holder.get(id);
        if (view == null) {
            view = root.findViewById(id);
            if (view != null) {
                holder.put(id, view);
            }
        }
        return (T) view;
    }
}
