/*
 * Fetches the response body of AgencySameTagJson.action for one job and tag over HTTPS, sending
 * the JWT from JwtUtil in a jwtToken header. When a 200 reply is flagged by
 * JwtUtil.isNeedNewToken, the connection is dropped and, if JwtUtil.isAuthenticated returns true,
 * the same GET is sent once more with the token getJwtToken now gives. Otherwise the marker
 * WRONG_TOKEN is returned, and any other status or an IOException yields null.
 */
package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.common.util.JwtUtil;

public class HttpAgency {
    /**
     * Returns the body text, WRONG_TOKEN or null; both ids are appended as plain numbers, e.g.
     * jobId 3 and tagId 7 give ?job_id=3&tag_id=7.
     */
    public static String query(int jobId, int tagId){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL+"AgencySameTagJson.action"+
                    "?job_id="+jobId+"&tag_id="+tagId);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if(JwtUtil.isNeedNewToken(conn)){
                    conn.disconnect();
                    if(JwtUtil.isAuthenticated()){    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            try {
                                ret = HttpUtil.toString(in);
                            } finally {
                                in.close();
                            }
                        }
                        conn.disconnect();
                    }else{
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
            e.printStackTrace();
        } finally {
            // Runs on every path, so a connection opened before an IOException broke off the steps
            // above is still released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }
}
