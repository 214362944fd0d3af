package com.glidebitmappool;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Stand-in for the glide-bitmap-pool library (not served by the registries reached here): keeps the
 * last few bitmaps handed back and recycles the oldest when more arrive.
 */
public class GlideBitmapPool {
    private static final int MAX_KEPT = 4;
    private static final ArrayDeque<Bitmap> pool = new ArrayDeque<>();

    public static synchronized void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || pool.contains(bitmap)) {
            return;
        }
        pool.addLast(bitmap);
        while (pool.size() > MAX_KEPT) {
            pool.removeFirst().recycle();
        }
    }
}
