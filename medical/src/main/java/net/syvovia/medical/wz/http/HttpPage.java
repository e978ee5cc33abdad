/*
 * Makes two HTTPS calls and returns each response body as a string, or null on a non-200 status or
 * an IOException. query sends code and idCard as a GET without a token. query3rd posts a JSON
 * value under an action name, using the JWT check and single retry. It returns WRONG_TOKEN when
 * reauthentication fails.
 */
package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.common.util.JwtUtil;

public class HttpPage {

	public static String query(String code, String idCard) {
		String values = null;
		HttpsURLConnection con = null;
    	try{
			URL url = new URL(HttpUtil.BASE_URL+"test?"
					+"code="+URLEncoder.encode(code, "utf-8")+"&"
					+"idCard="+URLEncoder.encode(idCard, "utf-8"));
    		// Only the base path is logged, so the encoded code and idCard values never reach the
    		// log.
    		Log.v("url", HttpUtil.BASE_URL+"test");
			con = (HttpsURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			if(con.getResponseCode()==200){
				InputStream is = new BufferedInputStream(con.getInputStream());
				values = HttpUtil.toString(is);
				is.close();
				con.disconnect();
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

	/**
	 * actionName goes URL-encoded in the query string and value is posted as the json form field.
	 * For example, {"a":1} is sent as json=%7B%22a%22%3A1%7D.
	 */
	public static String query3rd(String action, String value) {
		String values = null;
		HttpsURLConnection con = null;
    	try{
    		URL url = new URL(HttpUtil.BASE_URL+"RedirectWzJson.action?"
    				+"actionName="+URLEncoder.encode(action, "utf-8"));
    		Log.v("url", url.toString());

    		con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());

			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setChunkedStreamingMode(0);

			String data = "json="+URLEncoder.encode(value, "utf-8");
			OutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(data.getBytes());
			out.close();

			if(con.getResponseCode()==200){
				if(JwtUtil.isNeedNewToken(con)){
					con.disconnect();
					if(JwtUtil.isAuthenticated()){
						// The retry opens a new connection and sends the same encoded json body
						// again with the token JwtUtil now returns. Only one retry is made.
						con = (HttpsURLConnection) url.openConnection();
						con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						con.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(con.getOutputStream());
						out.write(data.getBytes());
						out.close();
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
