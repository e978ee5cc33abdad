/*
 * Handles notes and message attachments over HttpURLConnection, with no JWT header on any request.
 * One method hands back an attachment as an open stream. The others return the response body as
 * text, or null on a non-200 status or an IOException. Text fields are posted URL-encoded, while
 * an image file is read fully into memory and posted as raw bytes.
 */
package net.syvovia.medical.wz.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpNote {

	/**
	 * Returns the open response stream, and the caller must close it. The connection is
	 * disconnected only when the status is not 200. The result is null on a non-200 status or an
	 * IOException.
	 */
	public static InputStream query(String key,String filename) {
		InputStream is = null;
		try{
			URL url = new URL(HttpUtil.BASE_URL+"MessageAttachmentGetStreamJson.action");
			Log.v("url", url.toString()+"..."+filename);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setChunkedStreamingMode(0);

			// The key goes in the imageUrl field and the filename beside it, both URL-encoded and
			// joined by an ampersand.
			String data = "imageUrl="+URLEncoder.encode(key, "utf-8")+"&"
					+"filename="+URLEncoder.encode(filename, "utf-8");
			OutputStream out = new BufferedOutputStream(con.getOutputStream());
			out.write(data.getBytes());
			out.close();

			if(con.getResponseCode()==200){
				is = new BufferedInputStream(con.getInputStream());
			}else{
				con.disconnect();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Sends the job id as the count parameter of a GET and returns the reply text, or null.
	 */
	public static String query(int jobId) {
		String values = null;
		HttpURLConnection con = null;
		try{
			URL url = new URL(HttpUtil.BASE_URL+"NoteAllLogJson.action?"
					+"count="+jobId);
			Log.v("url", url.toString());

			con = (HttpURLConnection) url.openConnection();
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

	public static String add(int job_id, String title,
			String content, int attachIndex ) {
		String values = null;
		HttpURLConnection con = null;
    	try{
    		URL url = new URL(HttpUtil.BASE_URL+"NoteAddJson.action?"
    				+"job_id="+job_id+"&"+"active="+attachIndex);
    		Log.v("url", url.toString());

    		con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(5000);

    		con.setRequestMethod("POST");
    		con.setDoOutput(true);
    		con.setChunkedStreamingMode(0);

    		String data = "title="+URLEncoder.encode(title, "utf-8")+"&"
    				+"content="+URLEncoder.encode(content,"utf-8");
    		OutputStream out=null;
    		// Any Exception while opening the output stream returns null at once. The return still
    		// runs the finally that disconnects.
    		try{
    			out =new BufferedOutputStream(con.getOutputStream());
    		}catch(Exception e){
    			e.printStackTrace();
    			return null;
    		}
    		out.write(data.getBytes());
    		out.close();

    		if(con.getResponseCode()==200){
    			InputStream is = new BufferedInputStream(con.getInputStream());
    			values = HttpUtil.toString(is);
    			is.close();
    		}
			con.disconnect();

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
	 * Uploads an image file for a note. The file bytes form the body, while type, location_active
	 * and size go in the query as filename, active and size.
	 */
	public static String add(int note_id, String type,
			File icon, int location_active, int size) {

		String values = null;
		HttpURLConnection con = null;
    	try{
    		FileInputStream fis = new FileInputStream(icon);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
    		int n;
			// Copies the file in 1024-byte reads. A 2500-byte file takes reads of 1024, 1024 and
			// 452 bytes, after which read returns -1 and the loop ends.
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
    		byte[] data = bos.toByteArray();

    		URL url = new URL(HttpUtil.BASE_URL+"NoteUpdateImageUrlJson.action?"
    				+"note_id="+note_id+"&"+"filename="+URLEncoder.encode(type, "utf-8")+"&"+"active="+location_active+"&"+"size="+size);
    		Log.v("url", url.toString());

    		con = (HttpURLConnection) url.openConnection();
    		con.setRequestMethod("POST");
    		con.setDoOutput(true);
    		con.setChunkedStreamingMode(0);
    		// The body is labelled image/jpeg whatever type holds.
    		con.setRequestProperty("Content-Type", "image/jpeg");
    		con.setRequestProperty("Accept", "text/html");

    		OutputStream out = new BufferedOutputStream(con.getOutputStream());
    		out.write(data);
    		out.close();

    		if(con.getResponseCode()==200){
    			InputStream is = new BufferedInputStream(con.getInputStream());
    			values = HttpUtil.toString(is);
    			is.close();
    			con.disconnect();
    		}else{
    			con.disconnect();
    			// A non-200 status returns null straight away. The finally block still runs.
    			return null;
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
