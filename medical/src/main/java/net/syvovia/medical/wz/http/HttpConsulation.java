/*
 * Wraps the server's consultation endpoints as static HTTPS calls. The GET calls read a job's
 * consultation index, a group's messages and further messages; the POST calls send a text message,
 * upload a file, add a job to groups, update a time and initialise a consultation. Every method
 * follows one pattern: build the URL from HttpUtil.BASE_URL and ids, put the JWT from JwtUtil in a
 * jwtToken header, and read the body on a 200. On a 200 that JwtUtil.isNeedNewToken flags, the
 * method reopens and resends once if JwtUtil.isAuthenticated holds. Each returns the body string,
 * the marker WRONG_TOKEN when re-authentication fails, or null for a non-200 status or an
 * IOException, and the class keeps no state between calls.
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
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.util.JwtUtil;

public class HttpConsulation {
    /**
     * Fetches the consultation index for one job from MsgConsultIndexNewJson.action; the id goes
     * into the query as is, e.g. 12 gives ?job_id=12.
     */
    public static String queryNew(int jobId) {
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "MsgConsultIndexNewJson.action" +
                    "?job_id=" + jobId);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            // A ten-second limit (10000 ms) applies only to establishing the connection, not to
            // reading the reply; queryOld sets no such limit, so the connection default applies
            // there.
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            // getResponseCode sends the request and waits for the status; only a 200 leads to
            // reading a body, so a 401 or 500 leaves ret null.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // Even a 200 can be rejected when JwtUtil.isNeedNewToken inspects this connection;
                // the first body is then dropped unread.
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        // A fresh connection is opened because a used HttpsURLConnection cannot
                        // carry a second request; the retry gets the same timeout and whatever
                        // token getJwtToken returns now.
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        // A second non-200 is not retried again, so ret stays null.
                        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        // The marker comes back through the same String result as a real body.
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();

                    conn.disconnect();
                }
            } else {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so a connection still open when an IOException interrupts the
            // steps above is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Same flow as queryNew against MsgConsultIndexJson.action, but with no connect timeout set.
     */
    public static String queryOld(int jobId) {
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "MsgConsultIndexJson.action" +
                    "?job_id=" + jobId);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();

                    conn.disconnect();
                }
            } else {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Loads the messages of one group within a job from MsgConsultJson.action, e.g. job 5 and
     * group 9 give ?job_id=5&group_id=9; a null job or group throws NullPointerException before
     * any connection exists, and that exception is not caught here.
     */
    public static String query(Job job, Group group){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "MsgConsultJson.action" +
                    "?job_id=" + job.getId() + "&group_id=" + group.getId());
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // Checked only after a 200, so a reply with any other status goes to the else
                // branch and returns null without a token retry.
                if(JwtUtil.isNeedNewToken(conn)){
                    conn.disconnect();
                    if(JwtUtil.isAuthenticated()){    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    }else{
                        ret = "WRONG_TOKEN";
                    }
                }else{
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();

                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Requests further messages from MsgConsultMoreJson.action; the uuid argument is sent as the
     * count parameter, e.g. uuid 20 gives &count=20.
     */
    public static String query(Job job, Group group, int uuid){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "MsgConsultMoreJson.action" +
                    "?job_id=" + job.getId() + "&group_id=" + group.getId() + "&count=" + uuid);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if(JwtUtil.isNeedNewToken(conn)){
                    conn.disconnect();
                    if(JwtUtil.isAuthenticated()){    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    }else{
                        ret = "WRONG_TOKEN";
                    }
                }else{
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    // No paging state is kept here; each call names its own count.
                    ret = HttpUtil.toString(in);
                    in.close();

                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Sends a text message as a form-style POST to MsgConsultSendJson.action, with the ids and
     * uuid in the query string and the text in the body.
     */
    public static String add(Group group, Job job, int uuid, String content){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL+"MsgConsultSendJson.action"+
                    "?job_id="+job.getId()+"&group_id="+group.getId()+"&uuid="+uuid);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            // Method, output flag and streaming mode are only accepted before the connection is
            // made, which getOutputStream below does, so these calls must stay ahead of it.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
            // Chunk length 0 selects the default chunk size; the body is streamed rather than kept
            // by the connection, so the retry has to write cont again on a new connection.
            conn.setChunkedStreamingMode(0);

            // URL-encoding turns spaces, ampersands and non-ASCII text into escapes, e.g. a b&c
            // becomes a+b%26c, so the body stays a single content=value pair.
            String cont = "content=" + URLEncoder.encode(content, "utf-8");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(cont.getBytes());   //POST body, command=param
            // Closing flushes the buffered bytes and ends the chunked body; only then is the
            // request complete for getResponseCode to read the status.
            out.close();

            // The request is already sent at this point, so a token retry repeats the whole POST,
            // body included.
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
                        conn.setChunkedStreamingMode(0);

                        // cont is reused unchanged, so the retried request carries exactly the
                        // same encoded text.
                        out = new BufferedOutputStream(conn.getOutputStream());
                        out.write(cont.getBytes());   //POST body, command=param
                        out.close();

                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    // The token was accepted, so the reply body of this first request is the
                    // result.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();

                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Uploads a file as the raw POST body to MsgConsultSendAttachmentJson.action, with its name,
     * the ids and uuid in the query string.
     */
    public static String add(Job job, Group group, File doc, int uuid, String docFileName){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            // The whole file is read into memory first so that the same bytes can be written again
            // if the token retry resends the request; a missing file throws FileNotFoundException,
            // an IOException, so the method returns null.
            FileInputStream fin = new FileInputStream(doc);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The 1024-byte buffer only bounds each read; baos grows to the full file size.
            byte[] temp = new byte[1024];
            int size = 0;
            // read returns -1 only at end of file, and each pass copies just the size bytes read,
            // e.g. a 2500-byte file may arrive as 1024, 1024 and 452.
            while((size = fin.read(temp))!=-1){
                baos.write(temp, 0, size);
            }
            fin.close();
            baos.close();
            byte[] data = baos.toByteArray();  //得到图片数据

            // Encoding keeps spaces and non-ASCII characters intact in the query string; when
            // docFileName is null, string concatenation puts the four letters null into the query.
            String fileNameParam = docFileName == null ? null : URLEncoder.encode(docFileName, "utf-8");
            URL url = new URL(HttpUtil.BASE_URL+"MsgConsultSendAttachmentJson.action"+
                    "?job_id="+job.getId()+"&group_id="+group.getId()+
                    "&docFileName="+fileNameParam+"&uuid="+uuid);
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
            conn.setChunkedStreamingMode(0);

            // Every upload is labelled image/jpeg and asks for text/html; the same two headers are
            // set again on the retry connection.
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("Accept", "text/html");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(data);   //POST body, command=param
            out.close();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
                        conn.setChunkedStreamingMode(0);

                        conn.setRequestProperty("Content-Type", "image/jpeg");
                        conn.setRequestProperty("Accept", "text/html");
                        // The retry writes data, not the file, so it does not need the file to be
                        // readable again.
                        out = new BufferedOutputStream(conn.getOutputStream());
                        out.write(data);   //POST body, command=param
                        out.close();

                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();
                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Posts inGroups to GroupJobAddJson.action for one job and group; a null inGroups makes
     * URLEncoder.encode throw NullPointerException, which is not an IOException and so leaves this
     * method after the finally block disconnects.
     */
    public static String add(Job job, Group group, String inGroups) {
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "GroupJobAddJson.action" +
                    "?job_id=" + job.getId() + "&group_id=" + group.getId());
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
            conn.setChunkedStreamingMode(0);

            // The encoded value is built once and written again unchanged on the retry.
            String cont = "inGroups=" + URLEncoder.encode(inGroups, "utf-8");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(cont.getBytes());   //POST body, command=param
            out.close();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
                        conn.setChunkedStreamingMode(0);

                        out = new BufferedOutputStream(conn.getOutputStream());
                        out.write(cont.getBytes());   //POST body, command=param
                        out.close();

                        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();
                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Posts the time string as time=… to ConsultUpdateTimeJson.action for a job and group; it is
     * sent as given, only URL-encoded, e.g. a colon becomes %3A.
     */
    public static String update(Job job, Group group, String time){
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL+"ConsultUpdateTimeJson.action"+
                    "?job_id="+job.getId()+"&group_id="+group.getId());
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
            conn.setChunkedStreamingMode(0);

            String cont = "time=" + URLEncoder.encode(time, "utf-8");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(cont.getBytes());   //POST body, command=param
            out.close();
            // None of the POST methods set a connect timeout, so the connection default applies
            // while waiting here.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
                        conn.setChunkedStreamingMode(0);

                        out = new BufferedOutputStream(conn.getOutputStream());
                        out.write(cont.getBytes());   //POST body, command=param
                        out.close();

                        if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();
                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Initialises a consultation for a job by posting inGroups to ConsultInitialJson.action;
     * unlike the two-id add, no group id goes into the URL.
     */
    public static String add(Job job, String inGroups) {
        String ret = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(HttpUtil.BASE_URL + "ConsultInitialJson.action" +
                    "?job_id=" + job.getId());
            Log.v("url", url.toString());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
            conn.setChunkedStreamingMode(0);

            String cont = "inGroups=" + URLEncoder.encode(inGroups, "utf-8");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(cont.getBytes());   //POST body, command=param
            out.close();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                if (JwtUtil.isNeedNewToken(conn)) {
                    conn.disconnect();
                    if (JwtUtil.isAuthenticated()) {    //能够重新获取JWT、向服务器再次请求
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);   //在没有明确指定时，默认为false；　明确指定为true后，POST才有Body。
                        conn.setChunkedStreamingMode(0);

                        out = new BufferedOutputStream(conn.getOutputStream());
                        out.write(cont.getBytes());   //POST body, command=param
                        out.close();

                        // A non-200 on the retry leaves ret null, the same result an IOException
                        // gives.
                        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            ret = HttpUtil.toString(in);
                            in.close();
                        }
                        conn.disconnect();
                    } else {
                        ret = "WRONG_TOKEN";
                    }
                } else {
                    // HttpUtil.toString turns the stream into the returned String; the stream is
                    // closed before the connection is disconnected.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    ret = HttpUtil.toString(in);
                    in.close();
                    conn.disconnect();
                }
            }else{
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }
}
