/*
 * Sends one ad request on a background thread and can also fire a beacon to a separate URL. run
 * checks connectivity first and, without a connection, stores a not-connected result code and
 * stops. Otherwise it sends either a plain or a parameterized request and stores any non-200
 * status in resultCode. Whenever a beacon URL is set, it then sends the beacon by POST or GET,
 * whatever the first status was, and logs the reply status. The do/while(false) block lets break
 * skip everything after the connectivity check.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class RequestThread extends Thread
{
	private Context context		   ;
	private String appKey		   ;
	private String adId		   ;
	private int requestType		   ;
	private String urlParam		   ;
	private String extraParam	   ;
	private String beaconUrl	   ;
	private HashMap<String, String> beaconParams;
	private boolean beaconPost	   ;
	private String userAgent	   ;
	private int resultCode         ;

	public RequestThread(Context context,
			String appKey,
			String adId,
			int requestType,
			String urlParam,
			String extraParam,
			String beaconUrl,
			HashMap<String, String> beaconParams,
			boolean beaconPost){

		this.context = context;
		this.appKey = appKey;
		this.adId = adId;
		this.requestType = requestType;
		this.urlParam = urlParam;
		this.extraParam = extraParam;
		this.beaconUrl = beaconUrl;
		this.beaconParams = beaconParams;
		this.beaconPost = beaconPost;
		// The user agent is resolved here, on the thread that builds the object, not inside run.
		userAgent = UserAgents.getUserAgent(context);
		resultCode = LogConstants.RESULT_DEFAULT;
	}

	@Override
	public void run() {
		do {
			HttpClient.HttpResponse ret;

			// 通信が出来るかチェック
			if (!HttpClient.isNetworkAvailable(context)) {
				resultCode = LogConstants.RESULT_NOT_CONNECTED;
				break;
			}

			String uid = AdAvailability.getUid(context);

			AdLogger logger = AdLogger.getInstance(context);
			// Only type 0 sends the plain request; any other value also sends urlParam.
			if (requestType == 0) {
				ret = HttpClient.sendRequest(appKey, adId, logger, uid, userAgent, extraParam);
			} else {
				ret = HttpClient.sendRequestWithParam(appKey, adId, logger, uid, userAgent, urlParam, extraParam);
			}

			// On a 200 reply resultCode keeps RESULT_DEFAULT.
			if (ret.statusCode != HttpURLConnection.HTTP_OK) {
				resultCode = ret.statusCode;
			}

			if (!TextUtils.isEmpty(beaconUrl)) {
				if (beaconPost) {
					// Only POST sends beaconParams; GET ignores them.
					ret = HttpClient.post(beaconUrl, logger, userAgent, null, beaconParams, "", false);
				} else {
					ret = HttpClient.get(beaconUrl, logger, userAgent, false);
				}

				logger.logDebug(LogConstants.TAG,
						"beacon return_code=" + ret.statusCode + ", type=" + (beaconPost ? "POST" : "GET"));
			}
		} while (false);
	}
}
