/*
 * Fetches badge data for one job's main scene as a raw response string. It uses the same JWT check
 * and single retry as the other HTTPS calls. It returns null on a non-200 status or an
 * IOException, and WRONG_TOKEN when reauthentication fails.
 */
package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.common.util.JwtUtil;

public class HttpMainSceneBadge {
	public static String query( int jobId) {
		String values = null;
		HttpsURLConnection con = null;
    	try{
    		URL url = new URL(HttpUtil.BASE_URL+"JobQueryBadgeJson.action?job_id="+jobId);
    		Log.v("url", url.toString());
			con = (HttpsURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			// Reads wait at most five seconds after connecting. The retry connection below sets
			// only the ten-second connect timeout.
			con.setReadTimeout(5000);
			con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());

			if(con.getResponseCode()==200){
				if(JwtUtil.isNeedNewToken(con)){
					con.disconnect();
					if(JwtUtil.isAuthenticated()){
						// A fresh connection is opened because the first one has already sent its
						// request. It carries the token JwtUtil holds after isAuthenticated().
						con = (HttpsURLConnection) url.openConnection();
						con.setConnectTimeout(10000);
						con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if(con.getResponseCode()==200){
							InputStream is = new BufferedInputStream(con.getInputStream());
							values = HttpUtil.toString(is);
							is.close();
						}
						con.disconnect();
					}else{
						values = "WRONG_TOKEN";
					}
				}else{
					InputStream is = new BufferedInputStream(con.getInputStream());
					values = HttpUtil.toString(is);
					is.close();
					con.disconnect();
				}
			}else{
				con.disconnect();
			}

        }catch(IOException e){
        	e.printStackTrace();
        }finally{
        	if(con != null){
        		con.disconnect();
        	}
        }
		return values;
	}
}
