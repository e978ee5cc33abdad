/*
 * Performs blocking HTTP calls to action endpoints under HttpUtil.BASE_URL. Each method sends its
 * parameters in the query string or as a form-encoded POST body, and returns the response body as
 * a string read by HttpUtil.toString; the icon download instead returns the open input stream. The
 * class keeps no state of its own, and the only shared state is the token held by JwtUtil, which
 * the login query stores and most other methods send as the jwtToken header. When
 * JwtUtil.isNeedNewToken flags an OK response, the header-sending methods check
 * JwtUtil.isAuthenticated and repeat the request once, or otherwise return the marker
 * "WRONG_TOKEN". A null result means a non-200 status or a swallowed IOException, so callers check
 * for null and the markers before parsing.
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

import javax.net.ssl.HttpsURLConnection;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;

/**
 * Has only static methods and no fields, so callers use it without an instance, and concurrent
 * calls share nothing except the JwtUtil token.
 */
public class HttpJob {

	/**
	 * Sends branch_id in the query string of a GET request; no method is set, so
	 * HttpURLConnection's default GET applies. For example, branch_id 7 gives
	 * JobQuerySameBranchJson.action?branch_id=7. Returns the body, "WRONG_TOKEN" when the token
	 * refresh is refused, or null.
	 */
	public static String query(int branch_id) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobQuerySameBranchJson.action?branch_id=" + branch_id);
			Log.v("url", url.toString());
			// The cast to HttpsURLConnection assumes HttpUtil.BASE_URL uses https. With another
			// scheme it throws ClassCastException, which the IOException handler below does not
			// catch.
			conn = (HttpsURLConnection) url.openConnection();
			// The token must be attached before getResponseCode. That call sends the request, and
			// after it setRequestProperty throws IllegalStateException.
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// An OK status alone is not success. isNeedNewToken inspects the response, and if
				// it asks for a new token this first body is discarded unread.
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					// Only when isAuthenticated returns true is the request repeated, on a new
					// connection, with the token read again from getJwtToken rather than the one
					// sent first. The retry happens at most once, and a non-OK retry leaves result
					// null.
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						// Releases the retry connection whatever its status was, because the
						// retry's body has either been read into result or is not wanted.
						conn.disconnect();						
					} else {
						// This marker string is returned in place of a body, so callers must
						// compare against it before treating the result as server data.
						result = "WRONG_TOKEN";
					}
				} else {
					// On the normal path the first response's body is read fully into a string
					// through HttpUtil.toString before the stream is closed and the connection
					// released.
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
					in.close();
					conn.disconnect();
				}
			} else {
				conn.disconnect();
			}
		} catch (IOException e) {
			// An IOException from URL building, connecting or reading is printed and swallowed, so
			// the method returns whatever result held at that point, usually null.
			e.printStackTrace();
		} finally {
			// Runs on every exit, including exceptions, so the connection is released even when an
			// earlier disconnect was skipped. A null conn means openConnection was never reached.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Posts username and pwd as a form body to JobLogJson.action without a jwtToken header. On an
	 * OK status it stores any jwtToken response header through JwtUtil.storeJwtToken. This is the
	 * only place in the class that stores a token.
	 */
	public static String query(String username, String pwd) {
		String result = null;
		// The connection is typed as plain HttpURLConnection, so this cast succeeds for both http
		// and https values of BASE_URL.
		HttpURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL + "JobLogJson.action");
			// the password is kept out of the log
			Log.v("url", HttpUtil.BASE_URL + "JobLogJson.action?username="
					+ username);
			conn = (HttpURLConnection) url.openConnection();
			// Allows 10000 ms to connect and 5000 ms per read. If either expires, the
			// SocketTimeoutException is an IOException, so the method returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size. Streaming the body means its
			// length does not have to be known before writing.
			conn.setChunkedStreamingMode(0);
			// For example, username "a b" and pwd "x&y" encode to username=a+b&pwd=x%26y, so an &
			// inside a value cannot split the form fields.
			String info = "username=" + URLEncoder.encode(username, "utf-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			// URLEncoder output is ASCII only, so the platform charset used by getBytes yields the
			// same bytes as UTF-8 would.
			byte[] entity = info.getBytes();
			out.write(entity);
			// Closing the buffered stream flushes the body. getResponseCode below then completes
			// the request and waits for the reply.
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// If the header is missing, the stored token is left as it was; the body is still
				// read and returned.
				String jwtToken = conn.getHeaderField("jwtToken");
				if (jwtToken != null) {
					JwtUtil.storeJwtToken(jwtToken);
				}
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
				conn.disconnect();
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
		return result;
	}
	
	/**
	 * Sends the phone number, URL-encoded, in the query string of a GET with no token and a
	 * 10-second connect timeout. Returns the body on OK, otherwise null. The three methods that
	 * follow repeat this shape against other endpoints.
	 */
	public static String sendSms(String phone) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			// Encoding happens before the URL is built, so a value such as "+1 555" becomes
			// %2B1+555 instead of a literal plus that would read as a space.
			URL url = new URL(HttpUtil.BASE_URL + "RegisterJobPatientSendSmsJson.action?phone="
					+ URLEncoder.encode(phone, "utf-8"));
			Log.v("url", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			// No read timeout is set here, so only the connect phase is bounded by the 10000 ms
			// value.
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
				conn.disconnect();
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
		return result;
	}
	
	/**
	 * Identical to sendSms except that it targets RegisterJobFindPwdSendSmsJson.action.
	 */
	public static String sendSmsFindPwd(String phone) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL + "RegisterJobFindPwdSendSmsJson.action?phone="
					+ URLEncoder.encode(phone, "utf-8"));
			Log.v("url", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
				conn.disconnect();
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
		return result;
	}
	
	/**
	 * Sends phone and code, both URL-encoded, as query parameters of a token-free GET to
	 * RegisterJobPatientVerifySmsJson.action. Returns the body on OK, otherwise null.
	 */
	public static String add(String phone, String code) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			// A null phone or code makes URLEncoder.encode throw NullPointerException. That is not
			// an IOException, so it propagates out of the method.
			URL url = new URL(HttpUtil.BASE_URL + "RegisterJobPatientVerifySmsJson.action?phone="
					+ URLEncoder.encode(phone, "utf-8") + "&code=" + URLEncoder.encode(code, "utf-8"));
			Log.v("url", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
				conn.disconnect();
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
		return result;
	}
	
	/**
	 * Same GET shape as the two-argument add, but sent to RegisterJobResetPwdJson.action.
	 */
	public static String addFindPwd(String phone, String code) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL + "RegisterJobResetPwdJson.action?phone="
					+ URLEncoder.encode(phone, "utf-8") + "&code=" + URLEncoder.encode(code, "utf-8"));
			Log.v("url", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
				conn.disconnect();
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
		return result;
	}

	/**
	 * Posts the ten fields as one form body, with no token header and no refresh retry. sex is
	 * appended as a plain decimal, since an int produces only digits and possibly a minus sign,
	 * which need no encoding.
	 */
	public static String add(String username, String pwd, String name,
			int sex, String birthday, String phone, String email,
			String identity, String homeAddress, String profile) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "RegisterJobPatientJson.action");
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// Every string value goes through URLEncoder. For example, a homeAddress of "No. 5 &
			// 6" is sent as No.+5+%26+6, keeping the & from starting a new field.
			String info = "username=" + URLEncoder.encode(username, "utf-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "utf-8") + "&name="
					+ URLEncoder.encode(name, "utf-8") + "&sex=" + sex
					+ "&birthday=" + URLEncoder.encode(birthday, "utf-8")
					+ "&phone=" + URLEncoder.encode(phone, "utf-8")
					+ "&email=" + URLEncoder.encode(email, "utf-8")
					+ "&identity=" + URLEncoder.encode(identity, "utf-8")
					+ "&homeAddress="
					+ URLEncoder.encode(homeAddress, "utf-8") + "&profile="
					+ URLEncoder.encode(profile, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			// Only an OK status yields a body; any other status returns null. The disconnect below
			// runs for both outcomes.
			if (resCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				result = HttpUtil.toString(in);
				in.close();
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Reads the id from job, so a null job throws NullPointerException before any request is made.
	 * Sends job_id and logStatus in the query string and the device token in the POST body, using
	 * the refresh-and-retry path described for the branch query.
	 */
	public static String update(Job job, int log_status, String user_device_token) {
		String result = null;
		int job_id = job.getId();
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "PusherUpdateLogStatusJson.action?job_id=" + job_id
					+ "&logStatus=" + log_status);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// Only the device token travels in the body. A token containing + is percent-encoded;
			// for example, "a+b" becomes a%2Bb.
			String info = "deviceToken="
					+ URLEncoder.encode(user_device_token, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						// The retry needs a new connection, because one that has already returned
						// a response cannot send another request. So the method, streaming mode,
						// header and body are all set again here.
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						// Rebuilding entity from the unchanged info string gives identical bytes,
						// so the retried request matches the first one.
						entity = info.getBytes();
						out.write(entity);
						out.close();
						// If the retry is not OK, result stays null; there is no second retry.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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

		return result;
	}

	/**
	 * Posts username, pwd and deviceToken together with the current jwtToken header to
	 * PusherAuthorityJson.action. Follows the same refresh-and-retry path and resends all three
	 * fields on the retry.
	 */
	public static String queryXmppToken(String username, String pwd,
			String user_device_token) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL + "PusherAuthorityJson.action");
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// For example, pwd "p&w" is encoded as p%26w, so the three fields always split at the
			// two literal & separators.
			String info = "username=" + URLEncoder.encode(username, "utf-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "utf-8")
					+ "&deviceToken="
					+ URLEncoder.encode(user_device_token, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);						
						out = new BufferedOutputStream(conn.getOutputStream());
						entity = info.getBytes();
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}
	
	/**
	 * Sends job_id in the query string as a POST with no body written, with the jwtToken header
	 * and the refresh retry.
	 */
	public static String queryPatient(int job_id) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobLogPatientJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// With doOutput set but nothing written, getResponseCode sends the request without
			// form fields, so job_id in the URL is the only parameter.
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}
	
	// 查找医生
	public static String querySearch(int job_id, String name) {
		// Sends job_id in the query string and the encoded name in the POST body, with the
		// jwtToken header. The retry writes the same entity array again rather than re-encoding
		// the name.
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobDoctorSearchNameJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// For example, the name "heart clinic" is sent as name=heart+clinic.
			String info = "name=" + URLEncoder.encode(name, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Sends a GET to JobContactsJson.action with the id taken from job, with the jwtToken header
	 * and the refresh retry. The result string is returned unparsed.
	 */
	public static String query(Job job) {
		String result = null;
		int job_id = job.getId();
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobContactsJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Same GET-with-retry shape as the Job-based query, differing only in the endpoint
	 * JobPatientChatContactsJson.action.
	 */
	public static String queryUserContact(Job job) {
		String result = null;
		int job_id = job.getId();
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobPatientChatContactsJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Returns the open response stream rather than a string. After an OK reply the connection is
	 * left connected because the stream reads from it, so the caller owns the stream and must
	 * close it after reading the image.
	 */
	public static InputStream downloadIcon(int job_id) {
		BufferedInputStream bis = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobDownloadIconJson.action");
			// Only job_id is logged, because the URL carries no parameters here; the id travels in
			// the POST body.
			Log.v("url", "job_id=" + job_id);
			// conn is a local inside the try and there is no finally block, so on success nothing
			// disconnects it before the stream is handed back.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "job_id=" + job_id;

			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// A refused refresh (isAuthenticated false) returns null here. That is the same
				// value as a non-OK status or an IOException, not the "WRONG_TOKEN" marker the
				// string methods use.
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						entity = info.getBytes();
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							bis = new BufferedInputStream(conn.getInputStream());
						} else {
							conn.disconnect();
						}
					}
				} else {
					bis = new BufferedInputStream(conn.getInputStream());
				}
			} else {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// bis is null on every path that did not reach an OK response.
		return bis;
	}

	/**
	 * Uploads the file's raw bytes as the POST body, with job_id and the encoded docFileName in
	 * the query string. Returns "ERROR_SIZE" without any network call when the file is too large;
	 * otherwise returns the body, "WRONG_TOKEN" or null, like the other token methods.
	 */
	public static String updateIcon(int job_id, String docFileName, File file) {
		// A file exactly iconSize bytes long passes the check. A missing file reports length 0 and
		// also passes, then fails at FileInputStream with FileNotFoundException, which the handler
		// turns into null.
		if (file.length() > CommonUtil.iconSize) {
			return "ERROR_SIZE";
		}
		String result = null;
		HttpsURLConnection conn = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads in 1024-byte blocks until read returns -1. For example, a 2500-byte file is
			// read as 1024, 1024 and 452 bytes.
			byte[] b = new byte[1024];
			int len = 0;
			while ((len = fis.read(b)) != -1) {
				bos.write(b, 0, len);
			}
			fis.close();
			bos.close();
			// The whole file is kept in memory as data, so the retry can send exactly the same
			// bytes without reopening the file.
			byte[] data = bos.toByteArray();
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateIconJson.action?job_id=" + job_id + "&docFileName="
					+ URLEncoder.encode(docFileName, "utf-8"));
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// Content-Type is fixed to image/jpeg whatever the file holds, and Accept asks for
			// text/html. Both must be set before getOutputStream connects, which is why the retry
			// sets them again.
			conn.setRequestProperty("Content-Type", "image/jpeg");
			conn.setRequestProperty("Accept", "text/html");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(data);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						conn.setRequestProperty("Content-Type", "image/jpeg");
						conn.setRequestProperty("Accept", "text/html");
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(data);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(conn
							.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * A POST with no body and job_id in the query string, the same shape as queryPatient but sent
	 * to JobGetOneJson.action.
	 */
	public static String getJob(int job_id) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobGetOneJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Sends job_id in the query string and the encoded title as the title form field. Uses the
	 * jwtToken header and a single retry that writes the same entity bytes.
	 */
	public static String updateTitle(int job_id, String title) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateTitleJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// For example, the title "A&B" is sent as title=A%26B.
			String info = "title=" + URLEncoder.encode(title, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Converts the int active to text before encoding. URLEncoder leaves digits and a leading
	 * minus unchanged, so active 1 is sent as active=1.
	 */
	public static String updateExpert(int job_id, int active) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateExpertJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "active="
					+ URLEncoder.encode(String.valueOf(active), "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Same shape as updateTitle, sending the encoded goodAt text to JobUpdateGoodAtJson.action.
	 */
	public static String updateGoodAt(int job_id, String goodAt) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateGoodAtJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "goodAt=" + URLEncoder.encode(goodAt, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Takes active as a String. String.valueOf passes a non-null value through unchanged, and a
	 * null active becomes the text "null" instead of throwing, so the body is then active=null.
	 */
	public static String updateAdvisory(int job_id, String active) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateAdvisoryJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "active="
					+ URLEncoder.encode(String.valueOf(active), "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Sends the encoded identity as the only form field, with job_id in the query string and the
	 * same refresh retry.
	 */
	public static String updateIdentity(int job_id, String identity) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdateIdentityJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "identity=" + URLEncoder.encode(identity, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Posts the new phone and the code together in one body. Both must be non-null, because
	 * URLEncoder.encode rejects null with a NullPointerException that escapes this method.
	 */
	public static String updatePhone(int job_id, String phone, String code) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdatePhoneJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// For example, phone "+1 555" with code "1234" becomes phone=%2B1+555&code=1234.
			String info = "phone=" + URLEncoder.encode(phone, "utf-8")
					+ "&code=" + URLEncoder.encode(code, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}
	
	/**
	 * Posts the phone alone, with job_id in the query string and the jwtToken header, unlike
	 * sendSms, which uses a token-free GET.
	 */
	public static String updatePhoneSendSms(int job_id, String phone) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdatePhoneSendSmsJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			String info = "phone=" + URLEncoder.encode(phone, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}

	/**
	 * Posts pwdOld and pwd in the body, so the logged URL carries only job_id. The retry resends
	 * both values unchanged.
	 */
	public static String updatePwd(int job_id, String pwdOld, String pwd) {
		String result = null;
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(HttpUtil.BASE_URL
					+ "JobUpdatePwdJson.action?job_id=" + job_id);
			Log.v("url", url.toString());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(0);
			// For example, a pwdOld of "a=b" is sent as pwdOld=a%3Db, so an = inside a password
			// cannot be read as a field separator.
			String info = "pwdOld=" + URLEncoder.encode(pwdOld, "utf-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "utf-8");
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			byte[] entity = info.getBytes();
			out.write(entity);
			out.close();
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK) {
				if (JwtUtil.isNeedNewToken(conn)) {
					conn.disconnect();
					if (JwtUtil.isAuthenticated()) {
						conn = (HttpsURLConnection) url.openConnection();
						conn.setRequestProperty("jwtToken", JwtUtil.getJwtToken());
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setChunkedStreamingMode(0);
						out = new BufferedOutputStream(conn.getOutputStream());
						out.write(entity);
						out.close();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = new BufferedInputStream(
									conn.getInputStream());
							result = HttpUtil.toString(in);
							in.close();
						}
						conn.disconnect();						
					} else {
						result = "WRONG_TOKEN";
					}
				} else {
					InputStream in = new BufferedInputStream(
							conn.getInputStream());
					result = HttpUtil.toString(in);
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
		return result;
	}
}
