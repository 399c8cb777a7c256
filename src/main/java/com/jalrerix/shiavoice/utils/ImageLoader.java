package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a row's image: downloads it off the main thread into the FileCache, unless it is there
 * already, and sets it on the view if the view still shows that row.
 */
public class ImageLoader {

    private Context context;
    private FileCache fileCache;
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context;
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Utils.downloadImage(url, context);
                final Bitmap bitmap = BitmapFactory.decodeFile(fileCache.getFile(url).getPath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view may have moved on to another row meanwhile.
                        if (bitmap != null && url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
