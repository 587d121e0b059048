/*
 * Every request starts in openConnection, which sets the method, the timeouts and turns caching
 * off; form and JSON requests then go through createBodyConnection, which writes and closes the
 * body at once, while DELETE puts its form into the URL instead. Multipart uploads take two steps:
 * createPostMultipartURLConnection or createPutMultipartURLConnection only sets chunked mode and
 * the boundary header, then the caller writes parts to the connection's output stream with
 * appendMultipartParameter or appendMultipartFileParameter and must finish with
 * appendParameterEnd, using the same boundary throughout. getStringFromInputStream and
 * getJsonFromString turn a reply into text and then JSON, and isNetworkConnect and
 * createNoNetworkAlert check and report connectivity.
 */
package com.briribex.android.animationdesk.network;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Builds the HTTP(S) connections of the cloud, contest and purchase requests. Connections that
 * carry a form or JSON body have it written on return; the caller calls connect() and reads the
 * reply. HTTPS uses the platform's trust store and host name check.
 */
public class NetworkUtil {
	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s for each read, after which the call
	 * fails with a SocketTimeoutException.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Multipart form-data requires CR LF after each header line, blank line and part.
	 */
	private static final String CRLF = "\r\n";

	private static HttpURLConnection openConnection(String url, String method)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Plain http URLs skip this block, so only HTTPS connections get the new TLS context.
		if (conn instanceof HttpsURLConnection) {
			// Default key and trust managers: certificates are checked as the platform does.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments select the default key managers, trust managers and random source.
			sslContext.init(null, null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// With caching off, every call reaches the server.
		conn.setUseCaches(false);
		return conn;
	}

	private static HttpURLConnection createBodyConnection(String url, String method, String contentType, byte[] body)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection conn = openConnection(url, method);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		// Getting the output stream opens the connection, so the method and request properties
		// must be set before this line.
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			// Closing the stream ends the body, but the reply is not read here.
			out.close();
		}
		return conn;
	}

	private static byte[] formBody(Map<String, String> params) throws UnsupportedEncodingException {
		// Example: {"a": "x y"} becomes the text "a=x+y" and then its UTF-8 bytes.
		return getRequestData(params, "UTF-8").toString().getBytes(StandardCharsets.UTF_8);
	}

	public static HttpURLConnection createGetURLConnection(String url)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return openConnection(url, "GET");
	}

	public static HttpURLConnection createPostURLConnection(String url, Map<String, String> params)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createBodyConnection(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", formBody(params));
	}

	public static HttpURLConnection createPutURLConnection(String url, Map<String, String> params)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createBodyConnection(url, "PUT", "application/x-www-form-urlencoded; charset=UTF-8", formBody(params));
	}

	public static HttpURLConnection createPutURLConnection(String url, JSONObject params)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createBodyConnection(url, "PUT", "application/json; charset=UTF-8",
				params.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The parameters go in the query string, since a DELETE body is not sent everywhere. */
	public static HttpURLConnection createDeleteURLConnection(String url, Map<String, String> params)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// Example: {"id": "7"} gives url + "?id=7"; an empty map leaves a bare "?" at the end.
		return openConnection(url + "?" + getRequestData(params, "UTF-8"), "DELETE");
	}

	public static HttpURLConnection createPostMultipartURLConnection(String url, String boundary)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createMultipartConnection(url, "POST", boundary);
	}

	public static HttpURLConnection createPutMultipartURLConnection(String url, String boundary)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createMultipartConnection(url, "PUT", boundary);
	}

	/** The body is sent in chunks as it is written, so a large file is not held in memory. */
	private static HttpURLConnection createMultipartConnection(String url, String method, String boundary)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection conn = openConnection(url, method);
		conn.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, and streaming mode has to be set
		// before the output stream is taken.
		conn.setChunkedStreamingMode(0);
		// The boundary given here must be the same one passed to every append call for this
		// request.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		return conn;
	}

	private static void write(DataOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	public static void appendMultipartParameter(DataOutputStream out, String boundary, String name, String value)
			throws IOException {
		// Each part is "--" plus the boundary, its disposition header, an empty line, then the
		// value and CR LF.
		write(out, "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ CRLF
				+ value + CRLF);
	}

	public static void appendMultipartFileParameter(DataOutputStream out, String boundary, String name,
			String fileName, String mimeType, File file) throws IOException {
		write(out, "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
				+ "Content-Type: " + mimeType + CRLF
				+ CRLF);
		// The file is copied in 8 KB blocks, so it is never loaded whole.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// This CR LF ends the file data before the next boundary.
		write(out, CRLF);
	}

	public static void appendParameterEnd(DataOutputStream out, String boundary) throws IOException {
		// The closing delimiter has a trailing "--"; the flush pushes out buffered bytes, and
		// reading the reply is left to the caller.
		write(out, "--" + boundary + "--" + CRLF);
		out.flush();
	}

	/** The whole stream as UTF-8 text, unchanged. */
	public static String getStringFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Every byte is read until end of stream, so the whole reply is held in memory.
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		// Decoding only once all bytes are collected keeps a multi-byte character that spans two
		// reads intact.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	public static JSONObject getJsonFromString(String s) throws JSONException {
		// Throws JSONException when the text is not a JSON object.
		return new JSONObject(s);
	}

	/** "k1=v1&k2=v2", URL-encoded, in the map's iteration order. */
	public static StringBuilder getRequestData(Map<String, String> params, String encoding)
			throws UnsupportedEncodingException {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The '&' goes only between pairs, so an empty map gives an empty builder.
			if (data.length() > 0) {
				data.append('&');
			}
			// URLEncoder turns a space into '+' and percent-encodes reserved characters.
			data.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(entry.getValue(), encoding));
		}
		return data;
	}

	public static boolean isNetworkConnect() {
		// The application context is used, so no activity is needed.
		ConnectivityManager manager = (ConnectivityManager) MyApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network both make the result false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void createNoNetworkAlert(Context context) {
		// The OK button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.notice)
				.setMessage("No network connection. Please check your network settings and try again.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
