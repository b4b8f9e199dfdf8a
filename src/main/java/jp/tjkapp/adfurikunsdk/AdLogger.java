/*
 * Process-wide logger whose methods write to the system log only if debug output was switched on
 * when the single instance was built. The availability code decides this: 0 turns it on, 1 turns
 * it off, and any other value reads a boolean "adfurikun_test" entry from the application's
 * manifest meta-data, which defaults to off.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AdLogger {

	private static AdLogger instance = null;
	
	private boolean debugEnabled = false;
	
	private AdLogger(Context context) {
		int availability = AdAvailability.getAvailability(context);
		
		if (availability == 0) {
			
			debugEnabled = true;
			
		} else if (availability == 1) {
			
			debugEnabled = false;
			
		} else {
			
			debugEnabled = false;

			try  {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo info = packageManager.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);

				if (info.metaData != null) {
					debugEnabled = info.metaData.getBoolean("adfurikun_test", false);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 取得できない場合はデバッグ無効のまま
			}
			
		}
	}
	
	/**
	 * The first caller's application context builds the instance; later contexts are ignored, so
	 * debugEnabled is fixed for the life of the process.
	 */
	public static synchronized AdLogger getInstance(Context context) {
		if (instance == null) {
			instance = new AdLogger(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	public void logDebug(String tag, String message) {
		if (debugEnabled) Log.d(tag, message);
	}
	
	public void logInfo(String tag, String message) {
		if (debugEnabled) Log.i(tag, message);
	}

	public void logVerbose(String tag, String message) {
		if (debugEnabled) Log.v(tag, message);
	}

	public void logError(String tag, String message) {
		if (debugEnabled) Log.e(tag, message);
	}

	/**
	 * When the exception has no message, its toString is logged instead.
	 */
	public void logException(String tag, Exception e) {
		if (debugEnabled) {
			String message = e.getMessage();
			if (message == null) {
				message = e.toString();
			}
			if (message != null) {
				Log.e(tag, message);
			} else {
				Log.e(tag, "Exception is no message!");
			}
		}
	}

	/**
	 * The message and exception text are joined with no separator, e.g. "fetch: " and "timeout"
	 * give "fetch: timeout".
	 */
	public void logExceptionWithMessage(String tag, String message, Exception e) {
		if (debugEnabled) {
			StringBuilder builder = new StringBuilder();

			builder.append(message);

			String exceptionMessage = e.getMessage();
			if (exceptionMessage == null) {
				exceptionMessage = e.toString();
			}

			if (exceptionMessage != null) {
				builder.append(exceptionMessage);
			} else {
				builder.append("Exception is no message!");
			}

			Log.e(tag, builder.toString());
		}
	}
}
