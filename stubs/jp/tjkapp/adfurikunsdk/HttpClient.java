package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Adfurikun SDK's HTTP helper: real HTTP through HttpURLConnection. The SDK's own ad
 * server can't be reached from this build: its click and impression reports go to SERVER, the system
 * property adfurikun.server, by default an address on this machine where nothing listens, so they fail
 * at once.
 */
class HttpClient {
	static final String SERVER = System.getProperty("adfurikun.server", "http://localhost:1/");
	private static final int TIMEOUT_MS = 5000;

	static class HttpResponse {
		/** The HTTP status, or -1 when no answer came. */
		public int statusCode = -1;
		public String body = "";
	}

	/** The SDK's test servers are never used in this build. */
	static boolean isTestMode() {
		return false;
	}

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	static HttpResponse get(String url, AdLogger logger, String userAgent, boolean flag) {
		return request(url, logger, userAgent, null, null, null, flag);
	}

	static HttpResponse request(String url, AdLogger logger, String userAgent, boolean flag) {
		return request(url, logger, userAgent, null, null, null, flag);
	}

	static HttpResponse post(String url, AdLogger logger, String userAgent, String body,
			HashMap<String, String> params, String ip, boolean flag) {
		return request(url, logger, userAgent, body == null ? "" : body, params, ip, flag);
	}

	/**
	 * GET when there is neither body nor params, else POST of the body (JSON) or of the params (form).
	 * ip and flag are taken as the callers pass them; this stand-in sends neither.
	 */
	static HttpResponse request(String url, AdLogger logger, String userAgent, String body,
			HashMap<String, String> params, String ip, boolean flag) {
		HttpResponse res = new HttpResponse();
		HttpURLConnection conn = null;
		try {
			String type = "application/json";
			if (params != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
				body = form.toString();
				type = "application/x-www-form-urlencoded";
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			res.statusCode = conn.getResponseCode();
			InputStream in = res.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) > 0; ) {
					buf.write(chunk, 0, n);
				}
				in.close();
				res.body = buf.toString("UTF-8");
			}
		} catch (IOException e) {
			logger.logExceptionWithMessage(LogConstants.TAG, url + ": ", e);
			res.statusCode = -1;
			res.body = String.valueOf(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	/** Click report (RequestThread's type 0) to the ad server. */
	static HttpResponse sendRequest(String appKey, String adId, AdLogger logger, String uid, String userAgent,
			String extraParam) {
		return get(reportUrl("click", appKey, adId, uid, extraParam), logger, userAgent, false);
	}

	/** Impression report (RequestThread's other types) to the ad server, with the price. */
	static HttpResponse sendRequestWithParam(String appKey, String adId, AdLogger logger, String uid,
			String userAgent, String urlParam, String extraParam) {
		return get(reportUrl("imp", appKey, adId, uid, extraParam) + "&price=" + urlParam, logger, userAgent, false);
	}

	private static String reportUrl(String kind, String appKey, String adId, String uid, String extraParam) {
		return SERVER + kind + "?app_id=" + appKey + "&ad_id=" + adId + "&uid=" + uid
				+ (extraParam == null ? "" : extraParam);
	}

	/** The price encrypted for a second-price macro: AES with a key made from key and salt, URL-safe Base64. */
	static HttpResponse encrypt(String key, String value, AdLogger logger, String salt) {
		HttpResponse res = new HttpResponse();
		try {
			byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((key + salt).getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			res.body = Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
			res.statusCode = HttpURLConnection.HTTP_OK;
		} catch (GeneralSecurityException | IOException e) {
			logger.logException(LogConstants.TAG, e);
		}
		return res;
	}
}
