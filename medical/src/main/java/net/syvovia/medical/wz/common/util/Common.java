/*
 * Static helpers for the messaging screens: unit conversion, connectivity checks, relative date
 * labels, file and bitmap I/O, and post-processing of message lists. Both date formatters rely on
 * daysBetween, which compares calendar days at local midnight rather than 24-hour spans.
 * adjustTime clears display times on Msg objects in place, and delSameMessage uses
 * sameConversation to decide which old messages to leave out of its result. The identity helpers
 * read fixed character positions of an 18-character ID number.
 */
package net.syvovia.medical.wz.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.common.ContextUtil;

/**
 * 公共工具：尺寸换算、网络、时间显示、文件与图片、消息列表整理
 */
public class Common {

    /** 聊天气泡文字大小 (sp)，测量文字宽度时使用 */
    private static final float MESSAGE_TEXT_SP = 16;
    /** 两条显示时间的消息之间至少相隔 90 分钟 */
    private static final long SHOW_TIME_GAP = 90 * 60 * 1000L;
    /** 缩略图最长边 (px) */
    private static final int NAIL_MAX_SIDE = 1280;
    /** 最旧一条消息背景的最小透明度 */
    private static final int MIN_ALPHA = 120;
    /** 每往上一条消息减少的透明度 */
    private static final int ALPHA_STEP = 15;

    /** 第三方表格中可以显示的单元格 */
    private static final Set<String> CELLS = new HashSet<>(Arrays.asList("NLabelCell",
            "NLabelTextCell", "NLabelPickCell", "NLabelMultiPickCell", "NIconMultiPickCell",
            "NCenterButtonCell"));

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds non-negative values to the nearest pixel; for
        // example, 10 dp at density 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        // This uses the same rounding in the other direction: 28 px at density 2.75 is 10.18 +
        // 0.5, which gives 10 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 聊天气泡文字大小换算成像素
     */
    public static float spToPx(Context context) {
        // applyDimension with COMPLEX_UNIT_SP applies the user's font scale as well as the
        // density, so the width measured with it matches the rendered text.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MESSAGE_TEXT_SP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 是否有可用网络
     */
    public static boolean isHavaAvailableNetWork(Context context) {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        // getActiveNetworkInfo returns null when no network is active; a network that exists but
        // is not connected also counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 消息列表的时间：今天 "HH:mm"，昨天 "昨天"，今年 "MM-dd"，更早 "yyyy-MM-dd"
     */
    public static String getIntellTime(Date date) {
        if (date == null)
            return "";
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // days is 0 for today and 1 for yesterday. A future date gives a negative count and falls
        // through to the year check.
        int days = daysBetween(time, now);
        if (days == 0)
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        if (days == 1)
            return "昨天";
        // This branch covers dates in the current calendar year that are two or more days back,
        // shown as month and day only.
        if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR))
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(date);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * 聊天界面的时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM月dd日 HH:mm"，更早 "yyyy年MM月dd日 HH:mm"
     */
    public static String getIntellTimeWithHM(Date date) {
        if (date == null)
            return "";
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // The day thresholds match getIntellTime, but every label keeps the clock time.
        int days = daysBetween(time, now);
        if (days == 0)
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        if (days == 1)
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR))
            return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(date);
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(date);
    }

    /** 两个时刻相隔的自然日数 */
    private static int daysBetween(Calendar from, Calendar to) {
        // Working on clones keeps the time of day in the callers' calendars.
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Dividing by a day and rounding absorbs the 23- or 25-hour days around daylight-saving
        // changes. For example, 23:50 yesterday and 00:10 today truncate to midnights one day
        // apart, giving 1.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    /**
     * 按分隔符拆分字符串："a,b" -> [a, b]；null 返回 null
     */
    public static List<String> transStringToList(String str, String separator) {
        if (str == null)
            return null;
        List<String> list = new ArrayList<>();
        // An empty string gives an empty list rather than the single empty element that split
        // would return.
        if (str.isEmpty())
            return list;
        // Pattern.quote makes the separator literal, so "." or "|" is not read as a regex. split
        // drops trailing empty pieces, so "a,b," gives [a, b].
        list.addAll(Arrays.asList(str.split(Pattern.quote(separator))));
        return list;
    }

    /**
     * JSON 对象字符串转成 Map；空或格式错误时返回空 Map
     */
    public static Map<String, Object> transStringToMap(String str) {
        Map<String, Object> map = null;
        if (!CommonUtil.empty(str)) {
            try {
                // Gson maps JSON numbers to Double when the target is Object, so an id of 5 comes
                // back as 5.0.
                map = new Gson().fromJson(str, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Callers get an empty, mutable map for blank input, malformed JSON, or the JSON literal
        // null.
        return map != null ? map : new HashMap<String, Object>();
    }

    /**
     * 是否是可显示的单元格
     */
    public static boolean isHavingCell(String name) {
        return name != null && CELLS.contains(name);
    }

    /**
     * 场景名是否是本程序声明的一个界面（Activity 的类名，如 "DocSignActivity"）
     */
    public static boolean isHavingActivity(String name) {
        Context context = ContextUtil.getContext();
        if (name == null || context == null)
            return false;
        try {
            // GET_ACTIVITIES fills info.activities from the manifest. Names are compared by simple
            // class name only, so any activity in any package with that simple name matches.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (info.activities == null)
                return false;
            for (ActivityInfo activity : info.activities) {
                String className = activity.name;
                // lastIndexOf returns -1 when there is no dot, so the + 1 keeps the whole name.
                if (className.substring(className.lastIndexOf('.') + 1).equals(name))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 聊天气泡背景透明度：最新一条（最后一项）255，往上每条减 ALPHA_STEP，最低 MIN_ALPHA
     */
    public static int getAlpha(int size, int position) {
        // distance counts rows back from the newest. For example, size 10 and position 5 give
        // distance 4, so alpha is 255 - 60 = 195. From distance 9 onward the value stays at 120.
        int distance = size - 1 - position;
        // A position past the end is treated like the newest row.
        if (distance < 0)
            distance = 0;
        return Math.max(MIN_ALPHA, 255 - distance * ALPHA_STEP);
    }

    /**
     * 下载用的临时文件名
     */
    public static String getCacheFileName() {
        // The timestamp plus a random number up to 99999 makes a name collision unlikely even when
        // two downloads start in the same millisecond.
        return "download_" + System.currentTimeMillis() + "_" + new Random().nextInt(100000) + ".tmp";
    }

    /**
     * 以当前时间命名的图片文件名
     */
    public static String getPhotoFileName() {
        // The name has second resolution, so two photos taken in the same second get the same
        // name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    /**
     * 读取图片并缩小到最长边不超过 NAIL_MAX_SIDE；读取失败返回 null。流会被关闭。
     */
    public static Bitmap getBitmapNail(InputStream inputStream) {
        byte[] data;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The whole stream is buffered because it is decoded twice, once for bounds and once
            // for pixels.
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            data = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. If the data cannot
        // be decoded they are set to -1, and the final decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        int side = Math.max(options.outWidth, options.outHeight);
        // The power-of-two sample size doubles while the halved side still reaches 1280. For a
        // 4000 px side: 2000 ≥ 1280 gives sample 2, then 4000/4 = 1000 stops the loop, so the
        // result is 2000 px. Images under 2560 px keep sample 1.
        while (side / (sample * 2) >= NAIL_MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 把图片写入文件（JPEG，png 文件名用 PNG），返回该文件；写入失败返回 null
     */
    public static File saveBitmapToFile(Bitmap bitmap, File file) {
        // The format follows the file extension only, and the quality value of 90 has no effect on
        // PNG, which is lossless.
        Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            bitmap.compress(format, 90, os);
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 复制文件，成功返回 true
     */
    public static boolean copyFile(String fromPath, String toPath) {
        File from = new File(fromPath);
        if (!from.exists())
            return false;
        File to = new File(toPath);
        File parent = to.getParentFile();
        // Missing parent folders are created first; the method fails early only when they cannot
        // be made.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            return false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // This returns from inside try, and the finally block still closes both streams.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 视频文件登记到相册用的 ContentValues
     */
    public static ContentValues getVideoContentValues(File file) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_TAKEN is stored in milliseconds, while DATE_MODIFIED and DATE_ADDED are in seconds,
        // as the MediaStore columns define them.
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        // SIZE is read at call time, so the file needs to be fully written before this is called.
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return values;
    }

    /**
     * 清除记住的用户名、密码，下次打开不再自动登录
     */
    public static void clearLog(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("username");
        editor.remove("password");
        // Setting isKeep to false turns off automatic login. apply writes to disk asynchronously.
        editor.putBoolean("isKeep", false);
        editor.apply();
    }

    /**
     * 按顺序（旧到新）整理显示时间：第一条显示，之后与上一条显示时间相隔超过 90 分钟的才显示，其余时间置 null
     */
    public static List<Msg> adjustTime(List<Msg> messages) {
        if (messages == null)
            return null;
        Date lastShow = null;
        for (Msg msg : messages) {
            if (msg == null || msg.getTime() == null)
                continue;
            // The gap is measured from the last message that kept its time, not from the previous
            // message. For times 0, 60, 100 and 200 min, the messages at 0, 100 and 200 keep their
            // times. A gap of exactly 90 minutes hides the time.
            if (lastShow == null || msg.getTime().getTime() - lastShow.getTime() > SHOW_TIME_GAP) {
                lastShow = msg.getTime();
            } else {
                // Times are cleared on the Msg objects themselves, so the caller's list changes
                // and that same list is returned. Messages with no time are skipped without moving
                // lastShow.
                msg.setTime(null);
            }
        }
        return messages;
    }

    /**
     * 从旧消息中去掉与新消息属于同一会话（同一群，或同样两人之间）的消息，返回剩下的旧消息
     */
    public static List<Msg> delSameMessage(List<Msg> newMessages, List<Msg> oldMessages) {
        // Old messages that survive keep their original order, and the new messages are not added
        // to the result.
        List<Msg> result = new ArrayList<>();
        for (Msg msg : oldMessages) {
            boolean same = false;
            for (Msg newMsg : newMessages) {
                // The result is true if any new message is in the same conversation.
                same = same || sameConversation(newMsg, msg);
            }
            if (!same)
                result.add(msg);
        }
        return result;
    }

    /**
     * 同一会话：同一群；一对一时两人相同。列表画过的消息，发给自己的一条已把接收方换成发送方，
     * 只剩对方一人：对方在另一条的两人之中，即为同一会话
     */
    private static boolean sameConversation(Msg a, Msg b) {
        // A group message and a one-to-one message never match each other.
        if (a == null || b == null || a.getGroupChat() != b.getGroupChat())
            return false;
        if (a.getGroupChat() == 1) {
            // Group chats match on the group's id alone.
            return a.getGroup() != null && b.getGroup() != null && a.getGroup().getId() == b.getGroup().getId();
        }
        if (a.getJobSend() == null || a.getJobReceived() == null || b.getJobSend() == null || b.getJobReceived() == null)
            return false;
        int a1 = a.getJobSend().getId(), a2 = a.getJobReceived().getId();
        int b1 = b.getJobSend().getId(), b2 = b.getJobReceived().getId();
        // A message whose sender and receiver are the same person matches any message that person
        // takes part in; for example, (7,7) matches (7,12) and (3,7).
        if (a1 == a2 || b1 == b2)
            return a1 == b1 || a1 == b2 || a2 == b1 || a2 == b2;
        // Otherwise the unordered pair of people must be equal, so 5→9 and 9→5 are one
        // conversation, while 5→9 and 5→10 are not.
        return Math.min(a1, a2) == Math.min(b1, b2) && Math.max(a1, a2) == Math.max(b1, b2);
    }

    /**
     * 由 18 位身份证号得到性别：第 17 位奇数为男（1），偶数为女（0）
     */
    public static int getSexByIdentity(String identity) {
        // Index 16 is the 17th character. A missing or non-digit character returns 0, the same
        // value as female. A 17th digit of 3 gives 1, and 8 gives 0.
        if (identity == null || identity.length() < 17 || !Character.isDigit(identity.charAt(16)))
            return 0;
        return (identity.charAt(16) - '0') % 2 == 1 ? 1 : 0;
    }

    /**
     * 由 18 位身份证号得到生日 "yyyy-MM-dd"
     */
    public static String getBirthdayByIdentity(String identity) {
        // Indexes 6 to 13 hold the birth date as yyyyMMdd. They are reformatted without checking
        // that they are digits, and a shorter value gives an empty string.
        if (identity == null || identity.length() < 14)
            return "";
        return identity.substring(6, 10) + "-" + identity.substring(10, 12) + "-" + identity.substring(12, 14);
    }
}
