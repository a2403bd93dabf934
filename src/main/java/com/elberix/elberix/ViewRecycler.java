/*
 * Walks a view tree depth first. It clears each ImageView's drawable and each non-adapter view's
 * click listener, so the tree no longer holds them. A null root is ignored.
 */
package com.elberix.elberix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of the images and click listeners in a view tree. Bitmaps are not recycled, since
 * BitmapLoader's cache may still show them.
 */
public final class ViewRecycler {
    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // AdapterView refuses click listeners.
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child; a null child returns at once through the check at the
            // top.
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
        }
    }
}
