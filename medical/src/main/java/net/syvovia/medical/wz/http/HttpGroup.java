/*
 * Sends group changes for a job to the server as URL-encoded POST bodies over HTTPS and returns
 * the raw response text. Both methods run the same sequence. They attach the JWT from JwtUtil,
 * write the body, and read the status. On a 200 they read the reply, or retry once when JwtUtil
 * says the token needs renewing. They return null on a non-200 status or an IOException, and the
 * string WRONG_TOKEN when JwtUtil.isAuthenticated() is false.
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

import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.util.JwtUtil;

public class HttpGroup {

	/**
	 * Posts inGroups to the initial-talk action for the given job. The value is URL-encoded, so a
	 * comma or ampersand inside it stays part of the one inGroups field.
	 */
	public static String add(Job job, String inGroups){

		String values = null;
		HttpsURLConnection con = null;
		try{
			URL url = new URL(HttpUtil.BASE_URL+"GroupInitialTalkJson.action?job_id=" + job.getId());
			Log.v("url", url.toString());

			con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());

			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// A chunk length of 0 picks the default chunk size, so the body streams without a
			// Content-Length being set first.
			con.setChunkedStreamingMode(0);

			String data = "inGroups="+URLEncoder.encode(inGroups, "utf-8");
			OutputStream out = new BufferedOutputStream(con.getOutputStream());
			// After URLEncoder the string holds only ASCII characters, so getBytes with the
			// platform charset gives the same bytes as UTF-8.
			out.write(data.getBytes());
			out.close();

			if(con.getResponseCode()==200){
				// A 200 status is not enough on its own. JwtUtil inspects the response and can
				// call for a new token before the body is read.
				if(JwtUtil.isNeedNewToken(con)){
					con.disconnect();
					if(JwtUtil.isAuthenticated()){
						// A connection cannot be reused once its request has been sent. The retry
						// opens a new one and writes the same data again with the token JwtUtil
						// now returns.
						con = (HttpsURLConnection) url.openConnection();
						con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						con.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(con.getOutputStream());
						out.write(data.getBytes());
						out.close();
						// Only one retry is made. A non-200 status here leaves values null.
						if(con.getResponseCode()==200){
							InputStream is = new BufferedInputStream(con.getInputStream());
							try{
								values = HttpUtil.toString(is);
							}finally{
								is.close();
							}
						}
						con.disconnect();
					}else{
						values = "WRONG_TOKEN";
					}
				}else{
					InputStream is = new BufferedInputStream(con.getInputStream());
					try{
						values = HttpUtil.toString(is);
					}finally{
						is.close();
					}
					con.disconnect();
				}
			}else{
				con.disconnect();
			}

		}catch(IOException e){
			e.printStackTrace();
		}finally{
			// Disconnects whichever connection con last points to, which covers the path where an
			// IOException skipped the explicit disconnect calls.
			if(con != null){
				con.disconnect();
			}
		}
		return values;
	}

	/**
	 * Follows the same flow as add, but posts the new name for the group given by the job and
	 * group ids in the query string.
	 */
	public static String update(Job job, Group group, String name){

		String values = null;
		HttpsURLConnection con = null;
		try{
			URL url = new URL(HttpUtil.BASE_URL+"GroupUpdateNameJson.action?job_id=" + job.getId() + "&group_id=" + group.getId());
			Log.v("url", url.toString());

			con = (HttpsURLConnection) url.openConnection();
			con.setRequestProperty("jwtToken", JwtUtil.getJwtToken());

			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setChunkedStreamingMode(0);

			String data = "name="+URLEncoder.encode(name, "utf-8");
			OutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(data.getBytes());
			out.close();

			if(con.getResponseCode()==200){
				if(JwtUtil.isNeedNewToken(con)){
					con.disconnect();
					if(JwtUtil.isAuthenticated()){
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
							try{
								values = HttpUtil.toString(is);
							}finally{
								is.close();
							}
						}
						con.disconnect();
					}else{
						values = "WRONG_TOKEN";
					}
				}else{
					InputStream is = new BufferedInputStream(con.getInputStream());
					try{
						values = HttpUtil.toString(is);
					}finally{
						is.close();
					}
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
