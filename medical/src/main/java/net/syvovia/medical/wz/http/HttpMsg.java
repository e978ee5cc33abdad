/*
 * Wraps the server's message endpoints in static methods. Each one builds an HTTPS request on
 * HttpUtil.BASE_URL, sends the token from JwtUtil in a jwtToken header, and returns the response
 * body as a String; download returns a stream instead. Every method takes the same path: send the
 * request, and on a 200 response ask JwtUtil.isNeedNewToken whether the token must be renewed. If
 * it must, the method drops the connection, calls JwtUtil.isAuthenticated, and on success rebuilds
 * and resends the identical request once. A failed re-authentication yields the literal
 * "WRONG_TOKEN" (null from download), while a non-200 status, a failed retry or an IOException
 * raised before a body is read yields null. The class holds no state of its own, and POST bodies
 * are kept in memory so they can be written a second time on the retry.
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

/**
 * All members are static and there are no fields, so concurrent callers share nothing here beyond
 * whatever JwtUtil holds.
 */
public class HttpMsg {


	/**
	 * 查询会话消息
	 * @return
	 */
	public static   String queryNew(  int job_id) {
		   // result stays null unless a body is read or re-authentication fails, so null tells the
		   // caller that a transport or status failure happened somewhere along the way.
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// job_id is appended as a plain decimal int; for example, 42 gives
			// "MsgIndexNewJson.action?job_id=42". Zero or negative values pass through unchecked.
			URL url = new URL(HttpUtil.BASE_URL + "MsgIndexNewJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			// The cast requires BASE_URL to use the https scheme. Any other scheme makes
			// openConnection return a different connection class, and the resulting
			// ClassCastException is not caught here.
			connection = (HttpsURLConnection)url.openConnection();
			// 10 * 1000 = 10,000 ms, so establishing the connection may take up to ten seconds.
			// This bounds only the connect phase; no read timeout is set, so the default applies
			// to reading.
			connection.setConnectTimeout(10*1000);
            // Request headers must be set before getResponseCode, because that call connects and
            // sends the request, and setting a header afterwards throws IllegalStateException.
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			// Only exactly 200 counts as success. Any other code, such as 204 or 401, skips the
			// renewal check entirely and returns null.
			if (connection.getResponseCode() == 200) {
				// The renewal hint is read from this 200 response before its body is consumed. A
				// token problem reported through a non-200 status therefore never triggers a
				// retry.
				if (JwtUtil.isNeedNewToken(connection)) {
					// On this path the first response body is never read. A used HttpURLConnection
					// cannot send a second request, so the connection is released and a fresh one
					// is opened below.
					connection.disconnect();
					// isAuthenticated decides whether a retry happens at all. When it returns
					// false, no second request is made and the caller receives the sentinel string
					// instead.
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						// getJwtToken is called again rather than reusing the first value, so the
						// retry sends whatever token JwtUtil holds after isAuthenticated has
						// returned.
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						// There is exactly one retry. A second renewal hint on this response is
						// not checked, and a non-200 status here leaves result null.
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							// HttpUtil.toString turns the buffered body into the returned String.
							// result is assigned before close, so an IOException thrown by close
							// still returns the body already read.
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						// "WRONG_TOKEN" is a sentinel, distinct from null, that callers can
						// compare against to tell an authentication failure from a network or
						// status failure.
						result = "WRONG_TOKEN";
					}
				} else {
					// Normal path: the token is still good, so the body of the first response is
					// the result.
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}

			} else {
				// A non-200 status leaves result null, and the body is never read.
				connection.disconnect();
			}

		} catch (IOException e) {
			// Every IOException subclass lands here, including a malformed URL, an unreachable
			// host and a connect timeout (SocketTimeoutException). The error is only printed, and
			// the method returns whatever result holds.
			e.printStackTrace();
		} finally {
			// The finally block runs on every path, so a connection left open by an exception is
			// still released; on the normal paths it repeats a disconnect that already ran.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Possible returns are the response body, "WRONG_TOKEN" or null.
		return result;
	}
	/**
	 * 查询会话消息列表
	 * @return
	 */
	public static   String queryMessage(   int job_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// Same flow as queryNew, but against MsgIndexJson.action, the endpoint without "New"
			// in its name.
			URL url = new URL(HttpUtil.BASE_URL + "MsgIndexJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			// No connect timeout is set on either attempt, so the platform default governs how
			// long connecting may block.
			connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();

						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						// Same sentinel as queryNew, so callers can handle both responses the same
						// way.
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 查询医生间最新会话消息
	 * @return
	 */
	public static   String queryDocNew(   int job_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// Builds the same URL as queryDoc2DocNew with the same timeout and headers, so the two
			// methods send identical requests.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkIndexNewJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						// The retry reapplies the 10-second connect timeout, because a freshly
						// opened connection starts with default settings.
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}

			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 查询医生间会话消息列表
	 * @return
	 */
	public static   String queryDocMessage(   int job_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// Uses the same MsgTalkIndexJson.action URL as queryDoc2DocMessage, and like that
			// method sets no connect timeout.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkIndexJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();

			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();

						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}


	/**
	 * 查询所有会话消息列表
	 * @return
	 */
	public static   String queryAll(   int job_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// MsgIndexFullJson.action takes only job_id; the result is returned exactly as the
			// server sends it.
			URL url = new URL(HttpUtil.BASE_URL + "MsgIndexFullJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}

			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	/**
	 * 查询所有医生间会话消息列表
	 * @return
	 */
	public static String queryAllDoc2Doc(int job_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// Talk-prefixed counterpart of queryAll, sharing its timeout and retry handling.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkIndexFullJson.action?job_id="+job_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						// The sentinel is returned even though the first response was a 200; that
						// response's body is discarded.
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 添加会话消息
	 * @param send_id
	 * @param received_id
	 * @param uuid
	 * @param file
	 * @param docFileName
	 * @return
	 */
	public static   String add(   int send_id,int received_id,int uuid,File file,String docFileName ) {
		   // result is the body of the upload response, or null or the sentinel under the same
		   // rules as the queries.
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// The whole file is read into memory in 1024-byte pieces; for example, a 2,500-byte
			// file is read as 1024 + 1024 + 452 bytes, then read returns -1. A missing file throws
			// FileNotFoundException, an IOException, before any request is made, so null is
			// returned.
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			byte[] buffer = new byte[1024];
			while ((count = fis.read(buffer)) != -1){
				baos.write(buffer, 0 ,count );
			}
			fis.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
			// everything written.
			baos.close();
			// The bytes are held in pic so the identical payload can be written again on the retry
			// connection.
			byte[] pic = baos.toByteArray();

			// docFileName is URL-encoded as UTF-8 before it is appended to the query string.
			URL url = new URL(HttpUtil.BASE_URL + "MsgChatSendAttachmentJson.action?send_id="+send_id+"&uuid="+uuid+"&received_id="+ received_id+"&docFileName="+URLEncoder.encode(docFileName,"utf-8"));
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			// The POST method and doOutput must both be set before getOutputStream; otherwise the
			// connection refuses to provide a request body stream.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size. The body is then streamed
			// without a Content-Length header instead of being buffered a second time inside the
			// connection.
			connection.setChunkedStreamingMode(0);
			// The text after the last dot becomes the suffix: "clip.mp4" gives "mp4" and "a.b.wav"
			// gives "wav". A name with no dot gives lastIndexOf -1, so substring(0) returns the
			// whole name.
			String suffix = docFileName.substring(docFileName.lastIndexOf(".") + 1);

			// String switch matching is case-sensitive, so "clip.MP4" or "note.WAV" falls to the
			// default and is labelled image/jpeg.
			switch (suffix) {
				case "mp4":
					connection.setRequestProperty("Content-Type", "video/mpeg4");
					break;
				case "wav":
					connection.setRequestProperty("Content-Type", "audio/wav");
					break;
				default:
					connection.setRequestProperty("Content-Type", "image/jpeg");
					break;
			}
			// Header order among these calls does not matter, but all of them must come before
			// getOutputStream below, which opens the connection.
			connection.setRequestProperty("Accept", "text/html");

			// Closing the stream finishes the chunked body. The server's reply is read only when
			// getResponseCode is called next.
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(pic);
			os.close();

			// The status check follows the body write, because for a POST the response exists only
			// after the body has been sent.
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						// A new connection carries none of the earlier settings, so the method,
						// streaming mode and every header are applied again.
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);
						// Recomputing from the unchanged docFileName gives the same suffix, so the
						// retry keeps the first attempt's Content-Type.
						suffix = docFileName.substring(docFileName.lastIndexOf(".") + 1);

						switch (suffix) {
							case "mp4":
								connection.setRequestProperty("Content-Type", "video/mpeg4");
								break;
							case "wav":
								connection.setRequestProperty("Content-Type", "audio/wav");
								break;
							default:
								connection.setRequestProperty("Content-Type", "image/jpeg");
								break;
						}
						connection.setRequestProperty("Accept", "text/html");

						// The same in-memory pic array is sent again; the file is not reopened.
						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(pic);
						os.close();
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						// The upload is not retried in this case, although the first request has
						// already reached the server with a 200.
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			// When the failure happens while reading the file, connection is still null, so the
			// finally block below has nothing to release.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Sends send_id, received_id and count unchanged to MsgChatMoreJson.action, using the shared
	 * renewal and retry flow. No connect timeout is set.
	 */
	public static   String query(   int send_id,int received_id,int count) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// For example, 5, 9 and 20 give "send_id=5&received_id=9&count=20"; the order of the
			// parameters carries no meaning beyond the server's parsing.
			URL url = new URL(HttpUtil.BASE_URL + "MsgChatMoreJson.action?send_id="+send_id+"&received_id="+received_id+"&count="+count);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			// Because this is a GET with no body, getResponseCode is the first call that actually
			// contacts the server.
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 查询会话消息聊天记录
	 * @param send_id
	 * @param received_id
	 * @return
	 */
	public static   String query(   int send_id,int received_id) {
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// The two-argument overload reaches MsgChatJson.action; the count overload above uses
			// a different endpoint.
			URL url = new URL(HttpUtil.BASE_URL + "MsgChatJson.action?send_id="+send_id+"&received_id="+received_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			// Unlike the count overload, this one sets a 10-second connect timeout on both
			// attempts.
			connection.setConnectTimeout(10*1000);
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * 添加会话消息
	 * @param send_id
	 * @param received_id
	 * @param uuid 
	 * @param content
	 * @return
	 */
	public static String add(   int send_id,int received_id,int uuid,String content) {
		   // Posts a text message as a form field, using the same sentinel and null rules as the
		   // uploads.
		   String result = null;
		HttpsURLConnection connection = null;
		try {

			// The ids and uuid travel in the query string, and only the text goes in the body.
			URL url = new URL(HttpUtil.BASE_URL + "MsgChatSendJson.action?send_id="+send_id+"&received_id="+received_id+ "&uuid=" +uuid);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);

			// Encoding keeps the text from splitting the form; for example, "a&b=c" becomes
			// "a%26b%3Dc", so only one content field reaches the server.
			String requestBody = "content="+URLEncoder.encode(content,"utf-8");
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			// getBytes uses the default charset, but the URL-encoded body is pure ASCII, so its
			// bytes are the same under any ASCII-compatible charset.
			os.write(requestBody.getBytes());
			os.close();
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);

						// The body was kept as a String, so the retry writes byte-for-byte the
						// same content.
						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBody.getBytes());
						os.close();
						// A non-200 reply here leaves result null, even though the first attempt
						// was accepted with a 200.
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	/**
	 * 下载会话消息的附件
	 * @param msg_id
	 * @param job_id
	 * @return
	 */
	public static   InputStream download(   int msg_id,int job_id) {
		   // result is the live response stream that is handed to the caller, or null on any
		   // failure.
		   BufferedInputStream result = null;
		try {

			// This URL has no query string; both ids go in the POST body instead.
			URL url = new URL(HttpUtil.BASE_URL + "MsgGetAttachmentJson.action");
			// For example, msg_id 7 and job_id 3 give the body "msg_id=7&job_id=3". All the
			// characters are ASCII digits and separators, so no encoding is needed.
			String requestBody = "msg_id="+msg_id+"&job_id="+job_id;
			// The parameters are logged directly because the URL alone would not show them.
			Log.v("url","msg_id="+msg_id+"   ;job_id="+job_id);
			// The connection is a local variable with no finally block. On success it stays open,
			// and the caller owns the returned stream and must read and close it to release the
			// connection.
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);
			
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(requestBody.getBytes());
			os.close();
			// Same renewal check as the String methods, but success means returning the stream,
			// not reading it.
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					// When isAuthenticated fails, there is no String sentinel to return, so result
					// stays null and the caller cannot tell this case apart from a network error.
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);
						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBody.getBytes());
						os.close();
						if (connection.getResponseCode() == 200) {
							// The retry's stream is returned without disconnecting, since closing
							// the connection here would cut off the caller's download.
							result = new BufferedInputStream(connection.getInputStream());
						} else {
							// Only failure paths disconnect, because on them no stream escapes to
							// the caller.
							connection.disconnect();
						}
					}
				} else {
					// The first response's stream is returned directly and the connection stays
					// open for the caller.
					result = new BufferedInputStream(connection.getInputStream());
				}
			} else {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any IOException yields null. The catch does not disconnect, since connection is
			// scoped inside the try block.
			e.printStackTrace();
		}
		// Callers must check for null before reading.
		return result;
	}

    /**
     * 查询医生间最新会话消息
     * @return
     */
    public static String queryDoc2DocNew(int job_id) {
        String result = null;
        HttpsURLConnection connection = null;
        try {
            // Same endpoint and settings as queryDocNew, so both methods send identical requests.
            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkIndexNewJson.action?job_id="+job_id);
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(10*1000);
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setConnectTimeout(10 * 1000);
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();
                        }
                        connection.disconnect();
                    } else {
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }

            } else {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * 查询医生间会话消息列表
     * @return
     */
    public static String queryDoc2DocMessage(int job_id) {
        String result = null;
        HttpsURLConnection connection = null;
        try {

            // Same URL as queryDocMessage, and neither attempt sets a connect timeout.
            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkIndexJson.action?job_id="+job_id);
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();
                        }
                        connection.disconnect();
                    } else {
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }

            } else {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * File upload to MsgTalkSendAttachmentJson.action. It reads the whole file into memory and
     * picks the Content-Type from the name's suffix, following the same flow as the chat upload.
     */
    public static String addDoc2Doc(int send_id,int received_id,int uuid,File file,String docFileName ) {
        String result = null;
        HttpsURLConnection connection = null;
        try {

            // The file is read fully before any network call, so an unreadable file costs no
            // request and returns null.
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count = 0;
            byte[] buffer = new byte[1024];
            while ((count = fis.read(buffer)) != -1){
                baos.write(buffer, 0 ,count );
            }
            fis.close();
            baos.close();
            byte[] pic = baos.toByteArray();

            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkSendAttachmentJson.action?send_id="+send_id+"&uuid="+uuid+"&received_id="+ received_id+ "&docFileName="+URLEncoder.encode(docFileName,"utf-8"));
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);

            // For example, "photo" (no dot) gives suffix "photo", and "x.png" gives "png". Both
            // fall to image/jpeg.
            String suffix = docFileName.substring(docFileName.lastIndexOf(".") + 1);
            switch (suffix) {
                case "mp4":
                    connection.setRequestProperty("Content-Type", "video/mpeg4");
                    break;
                case "wav":
                    connection.setRequestProperty("Content-Type", "audio/wav");
                    break;
                default:
                    connection.setRequestProperty("Content-Type", "image/jpeg");
                    break;
            }
            connection.setRequestProperty("Accept", "text/html");

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(pic);
            os.close();

            // Only a 200 reply to the completed upload is considered; any other status returns
            // null without a retry.
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setChunkedStreamingMode(0);
                        suffix = docFileName.substring(docFileName.lastIndexOf(".") + 1);
                        switch (suffix) {
                            case "mp4":
                                connection.setRequestProperty("Content-Type", "video/mpeg4");
                                break;
                            case "wav":
                                connection.setRequestProperty("Content-Type", "audio/wav");
                                break;
                            default:
                                connection.setRequestProperty("Content-Type", "image/jpeg");
                                break;
                        }
                        connection.setRequestProperty("Accept", "text/html");

                        os = new BufferedOutputStream(connection.getOutputStream());
                        os.write(pic);
                        os.close();
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();

                        }
                        connection.disconnect();
                    } else {
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }
            } else {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Talk-side counterpart of query(send_id, received_id, count), aimed at MsgTalkMoreJson.action
     * and likewise without a connect timeout.
     */
    public static String queryDoc2Doc(int send_id,int received_id,int count) {
        String result = null;
        HttpsURLConnection connection = null;
        try {

            // count is sent exactly as given; any bounds check is left to the server.
            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkMoreJson.action?send_id="+send_id+"&received_id="+received_id+"&count="+count);
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();
                        }
                        connection.disconnect();
                    } else {
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }
            } else {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * 查询会话消息聊天记录
     * @param send_id
     * @param received_id
     * @return
     */
    public static String queryDoc2Doc(int send_id,int received_id) {
        String result = null;
        HttpsURLConnection connection = null;
        try {

            // MsgTalkJson.action takes the sender and receiver ids, and both attempts use the
            // 10-second connect timeout.
            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkJson.action?send_id="+send_id+"&received_id="+received_id);
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(10*1000);
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setConnectTimeout(10 * 1000);
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();
                        }
                        connection.disconnect();
                    } else {
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }
            } else {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * 添加会话消息
     * @param send_id
     * @param received_id
     * @param uuid
     * @param content
     * @return
     */
    public static String addDoc2Doc(int send_id,int received_id,int uuid,String content) {
        String result = null;
        HttpsURLConnection connection = null;
        try {

            // The uuid is sent as a plain int in the query string next to the two ids.
            URL url = new URL(HttpUtil.BASE_URL + "MsgTalkSendJson.action?send_id="+send_id+"&received_id="+received_id+"&uuid="+uuid);
            Log.v("url",url.toString());
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);

            // Same form encoding as the chat add, so a message such as "a&b" arrives as a single
            // content field.
            String requestBody = "content="+URLEncoder.encode(content,"utf-8");
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(requestBody.getBytes());
            os.close();
            if (connection.getResponseCode() == 200) {
                if (JwtUtil.isNeedNewToken(connection)) {
                    connection.disconnect();
                    if (JwtUtil.isAuthenticated()) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setChunkedStreamingMode(0);

                        os = new BufferedOutputStream(connection.getOutputStream());
                        os.write(requestBody.getBytes());
                        os.close();
                        if (connection.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(connection.getInputStream());
                            result = HttpUtil.toString(is);
                            is.close();
                        }
                        connection.disconnect();
                    } else {
                        // No resend happens here, even though the first POST was already accepted
                        // with a 200.
                        result = "WRONG_TOKEN";
                    }
                } else {
                    InputStream is = new BufferedInputStream(connection.getInputStream());
                    result = HttpUtil.toString(is);
                    is.close();
                    connection.disconnect();
                }
            } else {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

	/**
	 * Group history request keyed by job.getId() and group.getId(). A null job or group throws
	 * NullPointerException, which is not an IOException, so it escapes to the caller after the
	 * finally block runs.
	 */
	public static String query(Job job, Group group) {
		String result = null;
		HttpsURLConnection connection = null;
		try {

			// The ids are read once and fixed into url, so the retry asks for the same job and
			// group even if the objects change in the meantime.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkGroupJson.action?job_id=" + job.getId() + "&group_id=" + group.getId());
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			// The renewal check and the single retry match the id-based queries.
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * This overload takes the group first and the job second, while the file and history overloads
	 * take the job first; the argument types differ, so swapped arguments fail to compile rather
	 * than misroute.
	 */
	public static String add(Group group, Job job, int uuid, String content) {
		String result = null;
		HttpsURLConnection connection = null;
		try {
			// uuid joins the two ids in the query string, and the text is sent in the body.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkGroupSendJson.action?job_id=" + job.getId() + "&group_id=" + group.getId() + "&uuid=" + uuid);
			Log.v("url", url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);

			// The encoded body is plain ASCII, so the later getBytes call gives the same bytes
			// under any ASCII-compatible charset.
			String requestBody = "content=" + URLEncoder.encode(content, "utf-8");
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(requestBody.getBytes());
			os.close();
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);

						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBody.getBytes());
						os.close();
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Group file upload. Unlike the id-based uploads, it always labels the body image/jpeg,
	 * whatever the suffix of docFileName.
	 */
	public static String add(Job job, Group group, File file, int uuid, String docFileName) {
		String result = null;
		HttpsURLConnection connection = null;
		try {

			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			byte[] buffer = new byte[1024];
			while ((count = fis.read(buffer)) != -1){
				baos.write(buffer, 0 ,count );
			}
			fis.close();
			baos.close();
			byte[] pic = baos.toByteArray();

			// For example, "my report.mp4" is sent as "my+report.mp4"; docFileName precedes uuid
			// in this query string.
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkGroupSendAttachmentJson.action?job_id=" + job.getId() + "&group_id=" + group.getId() + "&docFileName=" + URLEncoder.encode(docFileName, "utf-8") + "&uuid=" + uuid);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);
			// The fixed Content-Type means an "mp4" or "wav" name is still sent as image/jpeg.
			connection.setRequestProperty("Content-Type", "image/jpeg");
			connection.setRequestProperty("Accept", "text/html");

			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(pic);
			os.close();
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						// The fresh connection needs the token, method, streaming mode and both
						// headers again before the pic bytes are rewritten.
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);
						connection.setRequestProperty("Content-Type", "image/jpeg");
						connection.setRequestProperty("Accept", "text/html");

						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(pic);
						os.close();
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();

						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Group history with a count parameter sent unchanged, with a 10-second connect timeout on
	 * both attempts.
	 */
	public static String query(Job job, Group group, int count) {
		String result = null;
		HttpsURLConnection connection = null;
		try {

			// For example, job 4, group 2 and count 30 give "job_id=4&group_id=2&count=30".
			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkGroupMoreJson.action?job_id=" + job.getId() + "&group_id=" + group.getId() + "&count=" + count);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Forwards a message: send_id and msg_id go in the query string, and the two JSON strings are
	 * sent as form fields in the body.
	 */
	public static String switchMsg(int send_id, int msg_id, String jobsJson, String groupsJson) {
		String result = null;
		HttpsURLConnection connection = null;
		try {

			URL url = new URL(HttpUtil.BASE_URL + "MsgTalkForwardJson.action?send_id="+send_id+"&msg_id="+msg_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);

			// Each JSON string is encoded separately so its brackets and commas cannot break the
			// form; for example, "[1,2]" becomes "%5B1%2C2%5D". The two fields are then joined
			// with "&".
			String requestBody = "jobsJson="+URLEncoder.encode(jobsJson,"utf-8")
					+ "&groupsJson="+URLEncoder.encode(groupsJson,"utf-8");
			// The body is written before getResponseCode, because the server's reply depends on
			// receiving both fields.
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(requestBody.getBytes());
			os.close();
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);

						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBody.getBytes());
						os.close();
						// Only a 200 reply to the resent body produces a result; anything else
						// leaves null.
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Chat-side forward to MsgChatForwardJson.action, carrying only jobsJson in the body.
	 */
	public static String switchUserMsg(int send_id, int msg_id, String jobsJson) {
		String result = null;
		HttpsURLConnection connection = null;
		try {

			URL url = new URL(HttpUtil.BASE_URL + "MsgChatForwardJson.action?send_id="+send_id+"&msg_id="+msg_id);
			Log.v("url",url.toString());
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setChunkedStreamingMode(0);

			// For example, jobsJson "[3]" is sent as "jobsJson=%5B3%5D".
			String requestBody = "jobsJson="+URLEncoder.encode(jobsJson,"utf-8");
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			os.write(requestBody.getBytes());
			os.close();
			if (connection.getResponseCode() == 200) {
				if (JwtUtil.isNeedNewToken(connection)) {
					connection.disconnect();
					if (JwtUtil.isAuthenticated()) {
						connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setChunkedStreamingMode(0);

						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBody.getBytes());
						os.close();
						if (connection.getResponseCode() == 200) {
							InputStream is = new BufferedInputStream(connection.getInputStream());
							result = HttpUtil.toString(is);
							is.close();
						}
						connection.disconnect();
					} else {
						// On re-authentication failure nothing is resent, and the caller receives
						// the sentinel.
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream is = new BufferedInputStream(connection.getInputStream());
					result = HttpUtil.toString(is);
					is.close();
					connection.disconnect();
				}
			} else {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
}
