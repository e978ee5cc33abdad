/*
 * Stand-in for com.lzy.imagepicker.loader.ImageLoader of the ImagePicker library (not served
 * anywhere): how the picker draws a local image file into an ImageView. The app implements it
 * with Glide (common.util.GlideImageLoader) and hands it to ImagePicker.setImageLoader.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /**
     * Draws the file at path as a grid thumbnail of about width x height pixels.
     */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    /**
     * Draws the file at path as a full-size preview.
     */
    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
