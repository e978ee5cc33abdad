/*
 * Sends one GET for an agency id with the stored JWT in the jwtToken header. A 200 reply is first
 * checked by JwtUtil.isNeedNewToken; if renewal is needed, the request is sent one more time after
 * JwtUtil.isAuthenticated succeeds. Reply bodies are read through HttpUtil.toString.
 */
package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.common.util.JwtUtil;

/**
 * Fetches the branches of one agency. Results follow the same rule as the other query helpers:
 * body, "WRONG_TOKEN" or null.
 */
public class HttpBranch {
    public static String query(int agencyId){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            // The id is joined as decimal text, so 12 gives agency_id=12 and a negative id goes
            // out with its minus sign.
            URL url = new URL(HttpUtil.BASE_URL+"BranchInAgencyJson.action"+"?agency_id="+agencyId);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            // getResponseCode sends the request; any non-200 skips token handling and leaves ret
            // null.
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if(JwtUtil.isNeedNewToken(conn)){
                    conn.disconnect();
                    if(JwtUtil.isAuthenticated()){    //能够重新获取JWT、向服务器再次请求
                        // The token is read again after isAuthenticated, so the retry carries the
                        // renewed one. If the retry is not a 200, ret stays null.
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            try {
                                ret = HttpUtil.toString(in);
                            } finally {
                                // Closing in finally releases the stream even when toString
                                // throws.
                                in.close();
                            }
                        }
                        conn.disconnect();
                    }else{
                        // This marker lets callers tell a failed renewal apart from a plain null
                        // failure.
                        ret = "WRONG_TOKEN";
                    }
                }else{
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    try {
                        ret = HttpUtil.toString(in);
                    } finally {
                        in.close();
                    }

                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            // If only a close fails after ret was assigned, that body is still returned.
            e.printStackTrace();
        } finally {
            // This covers paths where an exception skipped the earlier disconnect calls.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }
}
