/*
 * Keeps login state in the NamePwd shared preferences, fetched through ContextUtil on each call.
 * isAuthenticated replays the stored username and password against the server. logout clears that
 * file and opens LoginActivity. The token helpers check the needNewToken response header and store
 * or read the JWT under the jwtToken key.
 */
package net.syvovia.medical.wz.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpUtil;

import okhttp3.Response;

public class JwtUtil {
    public static final String JWT_TOKEN = "jwtToken";
    public static final String WRONG_TOKEN = "WRONG_TOKEN";
    public static boolean isAuthenticated() {
        ContextUtil contextUtil = ContextUtil.getInstance();
        SharedPreferences sp = contextUtil.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        String name = sp.getString("username", "");
        String pwd = sp.getString("password", "");
        sp.getInt("type", 0);
        if(!CommonUtil.empty(name) && !CommonUtil.empty(pwd)) {
            String str = HttpJob.query(name, pwd);
            // A null reply is retried once, but only when HttpUtil.isSerHttpURL is set.
            // HttpUtil.count is a shared static that grows by one on every such retry and is
            // passed to changeUrl before the second query.
            if(str == null) {
                if(!HttpUtil.isSerHttpURL)
                    return false;
                HttpUtil.count++;
                HttpUtil.changeUrl(HttpUtil.count);
                str = HttpJob.query(name, pwd);
                if(str == null)
                    return false;
            }
            // Credentials count as valid only when the reply parses as a Job whose id is not -1.
            // Text that fails to parse gives null, so the result is false.
            Job usr = JsonStringUtil.jobFromJsonString(str);
            if(usr == null || usr.getId() == -1)
                return false;
            return true;
        }
        return false;
    }

    public static void logout(Context context) {
        Common.clearLog(ContextUtil.getInstance().getSharedPreferences("NamePwd", Context.MODE_PRIVATE));
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets this start an activity from a non-Activity context, and NO_ANIMATION skips
        // the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 判断当前 token 是否失效
     */
    public static boolean isNeedNewToken(Response response) {
        // True only when the header value is exactly needNewToken; a missing header gives false.
        String flag = response.header("needNewToken");
        return (flag != null && flag.equals("needNewToken")) ? true : false;
    }

    /** 判断当前 token 是否失效
     */
    public static boolean isNeedNewToken(HttpsURLConnection connection) {
        String flag = connection.getHeaderField("needNewToken");
        return (flag != null && flag.equals("needNewToken")) ? true : false;
    }

    /** 保存现用 token
     */
    public static void storeJwtToken(String jwtToken) {
        SharedPreferences sp = ContextUtil.getInstance().getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString(JWT_TOKEN, jwtToken);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getJwtToken sees the new token immediately.
        edt.apply();
    }

    public static String getJwtToken() {
        SharedPreferences sp = ContextUtil.getInstance().getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        return sp.getString(JWT_TOKEN, "");
    }
}
