package com.zxy.tiny;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tiny image compression library (not served by the registries reached here):
 * scales a bitmap down so its longer side is at most 1280 px, off the main thread, and answers on
 * the main thread.
 */
public class Tiny {
    private static final int MAX_SIDE = 1280;
    private static final Tiny instance = new Tiny();

    public static Tiny getInstance() {
        return instance;
    }

    public BitmapSource source(Bitmap bitmap) {
        return new BitmapSource(bitmap);
    }

    public static class BitmapCompressOptions {
    }

    public interface BitmapCallback {
        void callback(boolean isSuccess, Bitmap bitmap, Throwable t);
    }

    public static class BitmapSource {
        private final Bitmap source;

        BitmapSource(Bitmap source) {
            this.source = source;
        }

        public BitmapSource asBitmap() {
            return this;
        }

        public BitmapSource withOptions(BitmapCompressOptions options) {
            return this;
        }

        public void compress(BitmapCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    float scale = Math.min(1f, (float) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
                    Bitmap out = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                            Math.max(1, Math.round(source.getHeight() * scale)), true);
                    main.post(() -> callback.callback(true, out, null));
                } catch (Exception e) {
                    main.post(() -> callback.callback(false, null, e));
                }
            }).start();
        }
    }
}
