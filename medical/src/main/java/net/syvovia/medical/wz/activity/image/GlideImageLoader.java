/*
 * Adapts Glide to the image picker's ImageLoader interface, loading each local path as a file URI
 * and caching all versions on disk.
 */
package net.syvovia.medical.wz.activity.image;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

import net.syvovia.medical.wz.activity.R;

/**
 * 相册加载工具
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // Grid thumbnails show the default image while loading and on error; the width and height
        // passed in are not used.
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .error(R.drawable.ic_default_image)
                .placeholder(R.drawable.ic_default_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        // The preview load has no placeholder or error image.
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * Left empty; Glide manages its own memory cache.
     */
    @Override
    public void clearMemoryCache() {
    }


}
