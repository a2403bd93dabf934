/*
 * Decodes a drawable resource once per key at the size of the target view and hands out new
 * BitmapDrawables that share the cached bitmap. The two static maps hold the state together: cache
 * stores the bitmap and sources stores the resource-and-size string it came from. They are only
 * filled together and emptied together, so a key is in both or in neither.
 */
package com.elberix.elberix;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache of resource bitmaps fitted to their views, one bitmap per key. Bitmaps are never
 * recycled here; dropping a key only drops the reference.
 */
public final class BitmapLoader {
    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    // Resource and view size each key was made from, so a new resource or size replaces it.
    private static final HashMap<String, String> sources = new HashMap<String, String>();

    // keepAspect: true scales the bitmap evenly until it covers the view, false stretches it to the view's size.
    public static Drawable loadDrawable(Resources res, ImageView view, int resId, String key, Bitmap.Config config,
                                        boolean keepAspect) {
        int w = view.getWidth();
        int h = view.getHeight();
        // For example, resource 7 in a 200x100 view gives "7:200x100". A view not laid out yet
        // gives "7:0x0", so the key is decoded again once the view has a size.
        String source = resId + ":" + w + "x" + h;
        if (!source.equals(sources.get(key))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
            // A failed decode is cached as null, and a view with no size keeps the decoded size.
            // Both are still recorded, so the same source is not decoded again.
            if (bitmap != null && w > 0 && h > 0) {
                if (keepAspect) {
                    // Covers the view. A 400x400 bitmap in a 200x100 view gives scale max(0.5,
                    // 0.25) = 0.5, so the result is 200x200 and is wider than neither side's
                    // target is short of.
                    float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
                    w = Math.round(bitmap.getWidth() * scale);
                    h = Math.round(bitmap.getHeight() * scale);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            cache.put(key, bitmap);
            sources.put(key, source);
        }
        // Always answers from the cache, so a repeat call with the same source skips decoding.
        return loadDrawable(res, view, key);
    }

    public static Drawable loadDrawable(Resources res, ImageView view, String key) {
        Bitmap bitmap = cache.get(key);
        // Each call wraps the same Bitmap in a new drawable; a missing or null entry gives null.
        return bitmap == null ? null : new BitmapDrawable(res, bitmap);
    }

    public static void evict(String keyPrefix) {
        for (Iterator<String> it = cache.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            // Matching keys leave both maps, so the next loadDrawable for such a key decodes
            // again.
            if (key.startsWith(keyPrefix)) {
                it.remove();
                sources.remove(key);
            }
        }
    }
}
