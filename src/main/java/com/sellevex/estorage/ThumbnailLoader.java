/*
 * Loads image thumbnails into ImageViews through Glide, centre-cropped, with the big file-type
 * icon from FileIconResolver shown as placeholder until the image arrives. getInstance hands out
 * one shared loader that holds only a weak reference to the application context.
 */
package com.sellevex.estorage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.afteroffice.estorage.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Thumbnail loading thingy
 */
public class ThumbnailLoader {
    private WeakReference<Context> contextRef;
    private static HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<String, SoftReference<Drawable>>();

    public ThumbnailLoader(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public void loadThumbnail(ImageView imageView, String imagePath) {
        ContextCompat.getDrawable(contextRef.get(), R.drawable.no_thumbnail);
        // The placeholder resource id comes from getBigFileIconRes on the file name only. The
        // path's directories play no part in it.
        Glide.with(contextRef.get()).load(imagePath).centerCrop().placeholder(FileIconResolver.getBigFileIconRes(new File(imagePath).getName())).into(imageView);
    }

    private static volatile ThumbnailLoader instance = null;

    /**
     * The first call builds the loader from its argument's application context; every later call
     * returns that same loader and ignores the context passed in.
     */
    public static ThumbnailLoader getInstance(Context context) {
        if (instance == null)
            instance = new ThumbnailLoader(context.getApplicationContext());
        return instance;
    }
}
