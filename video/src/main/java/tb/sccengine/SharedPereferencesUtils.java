/*
 * Static getters and setters that keep the app's login settings in one private SharedPreferences
 * file named login_info. The stored values are the first-time flag, room name, nickname, site
 * address and the p2p, transcoding and evaluate switches. Each getter supplies its own default
 * when the key is absent, and each setter writes with commit, so the write is done before the call
 * returns. getCharAndNum builds a random mix of letters and digits.
 */
package tb.sccengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Random;

public class SharedPereferencesUtils {

    private static final String LOGIN_INFO = "login_info";
    private static final String IS_FIRST_TIME_LOGIN = "isFirstTime";
    private static final String NICKNAME = "nickname";
    private static final String SITENAME = "siteName";
    private static final String RoomName = "roomname";
    /**
     * The stored key string is "p2p2"; changing it would make earlier saved values unreadable.
     */
    private static final String P2P    = "p2p2";
    private static final String TRANSCODING = "transcoding";
    private static final String EVALUATE = "evaluate";

    /**
     * For each of length positions, one coin flip picks letter or digit, and for a letter another
     * flip picks upper or lower case. A length of 3 could give something like "a7Q". A length of
     * zero or less returns an empty string.
     */
    public static String getCharAndNum(int length) {
        String val = "";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            // 输出字母还是数字
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                // 输出是大写字母还是小写字母
                int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (temp + random.nextInt(26));
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }

    public static final Boolean getIsFirstTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        // Defaults to true, so on a fresh install MainActivity shows the settings dialog
        // automatically.
        return preferences.getBoolean(IS_FIRST_TIME_LOGIN, true);
    }

    public static final void setIsFirstTime(Context context, boolean isFirstTime) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_FIRST_TIME_LOGIN, isFirstTime);
        editor.commit();
    }

    public static final String getRoomName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        // Defaults to an empty string when no room has been saved yet.
        return preferences.getString(RoomName, "");
    }

    public static final void setRoomName(Context context, String roomName) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(RoomName, roomName);
        editor.commit();
    }

    public static final void setNickName(Context context, String nickname) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NICKNAME, nickname);
        editor.commit();
    }

    public static final String getNickName(Context context) {
        // The fallback is brand plus model, the same value MainActivity writes when the nickname
        // field is left empty.
        String nickname = Build.BRAND + android.os.Build.MODEL;
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        return preferences.getString(NICKNAME, nickname);
    }

    public static final void saveSiteName(Context context, String siteName) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SITENAME, siteName);
        editor.commit();
    }

    public static final String getSitename(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        // Defaults to the same fixed address MainActivity writes when the site field is left
        // empty.
        return preferences.getString(SITENAME, "https://sccserver.example");
    }

    public static final void setP2p(Context context, boolean p2p) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(P2P, p2p);
        editor.commit();
    }

    public static final boolean getP2p(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        // P2p defaults to off, while transcoding and evaluate below default to on.
        return preferences.getBoolean(P2P, false);
    }

    public static final void setTranscoding(Context context, boolean transcoding) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TRANSCODING, transcoding);
        editor.commit();
    }

    public static final boolean getTranscoding(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        return preferences.getBoolean(TRANSCODING, true);
    }

    public static final void setEvaluate(Context context, boolean evaluate) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EVALUATE, evaluate);
        editor.commit();
    }

    public static final boolean getEvaluate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE);
        return preferences.getBoolean(EVALUATE, true);
    }
}
