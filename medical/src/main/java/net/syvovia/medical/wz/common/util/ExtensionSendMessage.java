/*
 * Shows a message's image attachment, either in EnlargeImageActivity's ImageView through Glide or
 * in a zoomable SubsamplingScaleImageView. Both overloads find the file the same way from the
 * message's received value.
 */
package net.syvovia.medical.wz.common.util;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;

import net.syvovia.medical.wz.activity.image.EnlargeImageActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.FileUtil;

public class ExtensionSendMessage {


    public static void showAttachment(Msg msg, Job job, Context context) {
        File attach;
        // Below 2, the file is in app-private storage under the job's folder, named by the URL's
        // last path segment. Otherwise the URL is read as a directory and the content as the file
        // name.
        if (msg.getReceived() < 2) {
            String fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(msg.getUrl()).getLastPathSegment();
            attach = new File(context.getFilesDir(), fileName);
        } else {
            attach = new File(msg.getUrl(), msg.getContent());
        }


        // Precondition: context must be an EnlargeImageActivity, or this cast throws
        // ClassCastException.
        Glide.with(context).load(attach).into(((EnlargeImageActivity) context).ivAttachment);
    }

    public static void showAttachment(Msg msg, Job job, Context context, SubsamplingScaleImageView mImageViewClear) {
        File attach;
        if (msg.getReceived() < 2) {
            String fileName = FileUtil.getFolderName(job) + "/" + Uri.parse(msg.getUrl()).getLastPathSegment();
            attach = new File(context.getFilesDir(), fileName);
        } else {
            attach = new File(msg.getUrl(), msg.getContent());
        }
        mImageViewClear.setImage(ImageSource.uri(attach.getPath()));
    }


}
