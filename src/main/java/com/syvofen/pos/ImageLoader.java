/*
 * Shows an image from a URL in an ImageView. loadImage checks the shared LRU memory cache first.
 * On a miss it tags the view with the URL and runs the HTTP download and decode on a four-thread
 * pool. The worker caches any decoded bitmap and posts the result back to the main looper, where
 * the view is updated only if its tag still equals the requested URL. onComplete gets true when
 * the image is shown and false on failure, but a success or network error for a view that has
 * since been re-tagged invokes nothing.
 */
package com.syvofen.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/*
 * Downloads images on a small thread pool, keeps decoded bitmaps in an
 * in-memory LRU cache and hands them to ImageViews on the main thread.
 */
public final class ImageLoader {

    /**
     * Single shared instance; loadImage is an instance method, so callers reach it through this
     * field.
     */
    public static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * At most four downloads run at once; further requests queue in the pool.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Heap limit in kilobytes, with one eighth of it given to the cache: a 256 MB limit gives
     * 262144 KB and a 32768 KB cache.
     */
    private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private static final int cacheSize = maxMemory / 8;
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            // Entries are sized in KB to match cacheSize's unit; a 100x100 ARGB_8888 bitmap is
            // 40000 bytes, which counts as 39 KB after integer division.
            return value.getByteCount() / 1024;
        }
    };

    private ImageLoader() {
    }

    // Entry points used by the runnables posted to the executor and the main thread.
    public static void onBitmapLoaded(ImageView imageView, String imageUrl, Bitmap bitmap,
                                      Function1<Boolean, Unit> onComplete) {
        deliverBitmap(imageView, imageUrl, bitmap, onComplete);
    }

    public static void onLoadError(ImageView imageView, String imageUrl, Function1<Boolean, Unit> onComplete) {
        notifyLoadFailedIfTagMatches(imageView, imageUrl, onComplete);
    }

    public static void onDecodeFailed(Function1<Boolean, Unit> onComplete) {
        reportLoadFailure(onComplete);
    }

    public static void onFetch(ImageView imageView, String imageUrl, Function1<Boolean, Unit> onComplete) {
        fetchBitmap(imageUrl, imageView, onComplete);
    }

    /**
     * Shows the image for the given URL, from the cache if possible, and reports
     * through {@code onComplete} whether it could be shown.
     */
    public void loadImage(@NonNull final String imageUrl, @NonNull final ImageView imageView,
                           @NonNull final Function1<Boolean, Unit> onComplete) {
        // A hit also marks the entry as most recently used, so it is evicted last.
        Bitmap cachedBitmap = memoryCache.get(imageUrl);
        if (cachedBitmap != null) {
            // The tag is set on a hit as well, so an older fetch still pending for a recycled view
            // is ignored when it arrives.
            imageView.setTag(imageUrl);
            imageView.setImageBitmap(cachedBitmap);
            onComplete.invoke(true);
            return;
        }
        // The tag must be set before the fetch is scheduled, because deliverBitmap compares
        // against it.
        imageView.setTag(imageUrl);
        executor.execute(() -> onFetch(imageView, imageUrl, onComplete));
    }

    private static void fetchBitmap(String imageUrl, ImageView imageView, Function1<Boolean, Unit> onComplete) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // A connect or read slower than six seconds throws and ends up in the catch below.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            final Bitmap bitmap;
            try {
                connection.connect();

                InputStream input = connection.getInputStream();
                try {
                    // decodeStream returns null when the data cannot be decoded, which selects the
                    // onDecodeFailed branch.
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

            if (bitmap != null) {
                // The bitmap is cached even if the view was rebound meanwhile, so a later request
                // for this URL is a hit.
                memoryCache.put(imageUrl, bitmap);
                mainHandler.post(() -> onBitmapLoaded(imageView, imageUrl, bitmap,
                        onComplete));
            } else {
                // Unlike the exception path, a decode failure reports false without checking the
                // view's tag.
                mainHandler.post(() -> onDecodeFailed(onComplete));
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL, an IO error or a timeout, reports false, but
            // only if the view still shows this URL.
            mainHandler.post(() -> onLoadError(imageView, imageUrl, onComplete));
        }
    }

    /**
     * Runs on the main thread. If the tag no longer matches, neither the image nor the callback is
     * applied.
     */
    private static void deliverBitmap(ImageView imageView, String imageUrl, Bitmap bitmap,
                                       Function1<Boolean, Unit> onComplete) {
        // Only set image if this ImageView is still showing the same URL.
        if (Intrinsics.areEqual(imageView.getTag(), imageUrl)) {
            imageView.setImageBitmap(bitmap);
            onComplete.invoke(true);
        }
    }

    private static void notifyLoadFailedIfTagMatches(ImageView imageView, String imageUrl,
                                                      Function1<Boolean, Unit> onComplete) {
        if (Intrinsics.areEqual(imageView.getTag(), imageUrl)) {
            onComplete.invoke(false);
        }
    }

    private static void reportLoadFailure(Function1<Boolean, Unit> onComplete) {
        onComplete.invoke(false);
    }
}
