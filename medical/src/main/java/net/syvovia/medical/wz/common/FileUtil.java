/*
 * Maps chat media and icons to files in the app's private storage and checks that a local copy
 * exists with the expected byte length. Per-user folders are named from the username by
 * getFolderName; createFolder makes that folder and resets the two static path prefixes, so it
 * should run before code that reads them. Icon checks split a size/url string into a byte count
 * and a file name.
 */
package net.syvovia.medical.wz.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.adapter.Doc2DocGroupMessagesDiaAdapter;
import net.syvovia.medical.wz.common.adapter.Doc2DocMessagesDiaAdapter;
import net.syvovia.medical.wz.common.adapter.DocConsulationMessagesDiaAdapter;
import net.syvovia.medical.wz.common.adapter.DocMessagesDiaAdapter;
import net.syvovia.medical.wz.common.adapter.MessagesDiaAdapter;

public class FileUtil {
    private static final String FILE_USER_TOKEN = "ad1_";
    private static final String FILE_EPUSER_TOKEN = "ad2_";

    /**
     * Fixed defaults used until createFolder replaces them with the paths reported by the running
     * context.
     */
    @SuppressLint("SdCardPath")
    public static String saveVideoPath = "/data/user/0/net.syvovia.medical.wz/cache/";
    @SuppressLint("SdCardPath")
    public static String saveVoicePath = "/data/user/0/net.syvovia.medical.wz/files/";
    public static Map<Integer, MessagesDiaAdapter.ViewHolder> allNewVoice;
    public static Map<Integer, DocMessagesDiaAdapter.ViewHolder> allNewVoiceDoc;
    public static Map<Integer, Doc2DocMessagesDiaAdapter.ViewHolder> allNewVoiceDoc2Doc;
    public static Map<Integer, Doc2DocGroupMessagesDiaAdapter.ViewHolder> allNewVoiceDoc2DocGroup;
    public static Map<Integer, DocConsulationMessagesDiaAdapter.ViewHolder> allNewVoiceDocConsulation;

    public static boolean isFileExists(Msg msg, Context context) {
        // Looks in the cache directory, with the message content as file name; a file whose length
        // differs from msg.getSize() counts as missing.
        File f = new File(context.getCacheDir(), msg.getContent());
        return f.exists() && (f.length() == msg.getSize());
    }

    public static boolean isFileSizeCorrect(Msg msg, Job user, Context context) {
        String folder = getFolderName(user);
        // Only the last path segment of the URL names the file, so two URLs ending in the same
        // name map to the same local file for a user.
        String fName = Uri.parse(msg.getUrl()).getLastPathSegment();
        String path = folder + "/" + fName;
        File f = new File(context.getFilesDir(), path);
        return f.exists() && (f.length() == msg.getSize());
    }

    public static boolean isFileSizeCorrect(String url, int fSize, Job user, Context context) {
        String folder = getFolderName(user);
        String fName = Uri.parse(url).getLastPathSegment();
        String path = folder + "/" + fName;

        File f = new File(context.getFilesDir(), path);
        return f.exists() && (f.length() == fSize);
    }

    /**
     * For a user named doc01 the folder is FILE_EPUSER_TOKEN followed by doc01, relative to the
     * files directory.
     */
    public static String getFolderName(Job user) {
        //获取到用户名，通过用户名去构建一个当前用户的文件夹，用来保存图标及文件
        String folderName = FILE_EPUSER_TOKEN + user.getUser().getUsername();
        return folderName;
    }

    public static void createFolder(Context context, Job user) {
        // The app's own folders, wherever the host keeps them (on a phone the paths above).
        saveVoicePath = context.getFilesDir().getPath() + "/";
        saveVideoPath = context.getCacheDir().getPath() + "/";
        String folderName = getFolderName(user);
        File file = new File(context.getFilesDir(), folderName);
        // 判断文件目录是否存在，没有就创建
        if (file.exists() == false) {
            // mkdirs also creates missing parents; failure is only logged, so callers are not told
            // whether the folder exists.
            if (file.mkdirs()) {
                Log.v("file", "创建文件" + file.getPath() + "成功");
            } else {
                Log.v("file", "创建文件" + file.getPath() + "失败");
            }
        }
    }

    public static boolean isIconSizeCorrect(String userId, String iconInfo, Context context) {
        String url;
        int fSize;
        if (iconInfo != null) {
            // iconInfo is read as size/url: "2048/a.png" gives fSize 2048 and url a.png; only the
            // text between the first and second slash becomes url, and a string with no slash or a
            // non-numeric size throws.
            url = iconInfo.split("/")[1];
            fSize = Integer.parseInt(iconInfo.split("/")[0]);
        } else {
            // A null iconInfo leaves nothing to verify, so the icon is reported as correct.
            return true;
        }
        // Unlike the Job overloads, this path uses FILE_USER_TOKEN with the raw userId rather than
        // the user's folder name.
        String path = FILE_USER_TOKEN + userId + "/icon/" + Uri.parse(url).getLastPathSegment();

        File f = new File(context.getFilesDir(), path);
        return f.exists() && (f.length() == fSize);
    }

    public static boolean isIconSizeCorrect(Job user, Context context, String iconInfo) {
        String url;
        int fSize;
        if (iconInfo != null) {
            url = iconInfo.split("/")[1];
            fSize = Integer.parseInt(iconInfo.split("/")[0]);
        } else {
            return true;
        }
        String path = getFolderName(user) + "/icon/" + Uri.parse(url).getLastPathSegment();

        File f = new File(context.getFilesDir(), path);
        return f.exists() && (f.length() == fSize);
    }

    public static boolean isIconSizeCorrect(Job user, Context context) {
        // Same check as the overload above, with iconInfo taken from the user's own record.
        String iconInfo = user.getUser().getIconInfo();
        String url;
        int fSize;
        if (iconInfo != null) {
            url = iconInfo.split("/")[1];
            fSize = Integer.parseInt(iconInfo.split("/")[0]);
        } else {
            return true;
        }
        String path = getFolderName(user) + "/icon/" + Uri.parse(url).getLastPathSegment();

        File f = new File(context.getFilesDir(), path);
        return f.exists() && (f.length() == fSize);
    }


}
