/*
 * Holds one ad configuration read from a JSON string: cycle time, a Base64-decoded HTML format,
 * banner kind, background color, a flag and a list of AdInfoDetail entries. fromJson starts from
 * the defaults and overrides only the keys that are present. After accumulateWeights totals each
 * entry's per-language weights, pickSetting uses those totals to draw an entry at random in
 * proportion to its weight for RTB; otherwise it hands entries out in turn. Objects made through
 * the constructor or copyFrom share the entry objects and the Random. groupOfType maps a media
 * type to a group index through the static id tables.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSettings {
	/**
	 * Epoch milliseconds that isExpired compares with the current time, so the default of 0 counts
	 * as already expired.
	 */
	private long expireTime;        // 期限切れの時刻
	public long cycleTime;          // 広告の切り替え時間
    public String htmlFormat;
	public int bannerKind;
	public int adNetworkKey;

    // 背景色
    public String bgColor;

	/**
	 * True only when the JSON ta_off value is exactly 1.
	 */
	public boolean taOff;
	public ArrayList<AdInfoDetail> settings;

	/**
	 * 集計対象の言語毎に出現重みを保持する。
	 */
	private HashMap<String, Integer> weightByLanguage;

	/**
	 * 加重対象の広告種別を選択するために使う。
	 */
	private Random random;

	/**
	 * ローテーション対象の広告種別を選択するために使う。
	 */
	private int rotationIndex;

	private String tag;

	public AdSettings() {
		this(null);
	}

	public AdSettings(AdSettings other) {
		// Defaults must come first because copyFrom writes into weightByLanguage, which
		// initDefaults creates.
		initDefaults();

		if (other != null) {
			copyFrom(other);
		}
	}

	/**
	 * 広告タイプに紐づくグループを取得する。
	 */
	public static int groupOfType(int mediaType) {
		// Returns 0 for types 0, 1 and 3 to 8, and 1, 2, 3 or 4 for 9, 10, 11 or 13; any other
		// type, such as 2 or 12, gives -1.
		int ret = -1;

		for (int i = 0; i < commonTypeIds.length; i++) {
			if (mediaType == commonTypeIds[i]) {
				ret = 0;
				break;
			}
		}

		if (ret < 0) {
			for (int i = 0; i < type9Ids.length; i++) {
				if (mediaType == type9Ids[i]) {
					ret = 1;
					break;
				}
			}

			if (ret < 0) {
				for (int i = 0 ; i < type10Ids.length ; i++) {
					if (mediaType == type10Ids[i]) {
						ret = 2;
						break;
					}
				}

				if (ret < 0) {
					for (int i = 0 ; i < type11Ids.length ; i++) {
						if (mediaType == type11Ids[i]) {
							ret = 3;
							break;
						}
					}

					if (ret < 0) {
						for (int i = 0 ; i < type13Ids.length ; i++) {
							if (mediaType == type13Ids[i]) {
								ret = 4;
								break;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	private String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public static AdSettings fromJson(Context context, String packageName, String objJson, boolean force) {
		AdLogger logger = AdLogger.getInstance(context);

        // 設定情報が空文字の場合はエラーとする
		AdSettings settings = null;

		// A null or empty string gives null, and so does any JSONException below. Keys not listed
		// keep their defaults, and unknown keys are ignored.
		if (!TextUtils.isEmpty(objJson)) {
			settings = new AdSettings();

			// 設定情報作成
			try {
				JSONObject obj = new JSONObject(objJson);
				Iterator keys = obj.keys();
				while (keys.hasNext()) {
					String name = (String) keys.next();
					if ("cycle_time".equals(name)) {
						settings.cycleTime = obj.getLong(name);
					} else if ("html_format".equals(name)) {
						settings.htmlFormat = new String(Base64.decode(obj.getString(name), Base64.DEFAULT));
					} else if ("banner_kind".equals(name)) {
						settings.bannerKind = obj.getInt(name);
					} else if ("bg_color".equals(name)) {
						settings.bgColor = obj.getString(name);
					} else if ("ta_off".equals(name)) {
						settings.taOff = obj.getInt(name) == 1;
					} else if ("settings".equals(name)) {
						AdInfoDetail.parseSettings(context, packageName, settings, obj.getString(name), logger, force);
					}
				}
			} catch (JSONException ex) {
				logger.logError(LogConstants.TAG, "JSONException");
				logger.logException(LogConstants.TAG, ex);

				settings = null;
			}
		}

		return settings;
	}

	private void initDefaults() {
		this.expireTime = 0;
		this.cycleTime = 30;
		this.htmlFormat = "";
		this.bannerKind = -1;
		this.bgColor = "ffffff";
		this.taOff = false;
		this.settings = new ArrayList<AdInfoDetail>();

		this.weightByLanguage = new HashMap<>();
		this.random = new Random();
		this.rotationIndex = 0;
	}

	public String getTag() { return this.tag; }
	public AdInfoDetail pickSetting(boolean isRtb) {
		if (isRtb) {
			String lang = Locale.getDefault().getLanguage();
			// Falls back to the default language when the device language has no total. Totals
			// exist only after accumulateWeights has run, so before that the range is 0 and null
			// is returned.
			String target = weightByLanguage.containsKey(lang) ? lang : LogConstants.DEFAULT_LANGUAGE;
			int range = weightByLanguage.containsKey(target)
					? weightByLanguage.get(target) : 0;
			if (range > 0 && this.settings != null) {
				int key = this.random.nextInt(range);
				int weight = 0;
				for (AdInfoDetail detail : this.settings) {
					if (detail.languageWeights.containsKey(target)) {
						weight += detail.languageWeights.get(target);
					}
					// Cumulative walk: with weights 3 and 1 the range is 4, so keys 0 to 2 pick
					// the first entry and key 3 picks the second. An entry with no weight for the
					// language adds nothing and is never picked.
					if ((weight - 1) >= key) {
						return detail;
					}
				}
			}
		} else {
			// Round robin: with three entries, successive calls return indexes 0, 1, 2, 0 and so
			// on. An empty list throws here.
			AdInfoDetail notRtbResult = this.settings.get(this.rotationIndex++);
			if (this.rotationIndex >= this.settings.size()) {
				this.rotationIndex = 0;
			}
			return notRtbResult;
		}

		return null;
	}

	/**
	 * 有効期限を設定する。
	 */
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * 設定をコピーする。
	 */
	public void copyFrom(AdSettings other) {
		this.expireTime = other.expireTime;
		this.cycleTime = other.cycleTime;
		this.htmlFormat = other.htmlFormat;
		this.bannerKind = other.bannerKind;
		// A null color becomes the empty string.
		this.bgColor = orEmpty(other.bgColor);
		this.taOff = other.taOff;
		this.settings = new ArrayList<>();
		if (other.settings != null) {
			this.settings.clear();
			this.settings.addAll(other.settings);
		}
		// When the source has no totals, this object keeps its own.
		if (other.weightByLanguage != null && other.weightByLanguage.size() > 0) {
			this.weightByLanguage.clear();
			this.weightByLanguage.putAll(other.weightByLanguage);
		}
		// Both objects then share one Random and continue the rotation from the same position.
		this.random = other.random;
		this.rotationIndex = other.rotationIndex;
	}

	/**
	 * 言語別に広告出現頻度を加算する。
	 */
	protected void accumulateWeights() {
		for (AdInfoDetail detail : this.settings) {
			for (String key : detail.languageWeights.keySet()) {
				try {
					int weight = detail.languageWeights.get(key);
					// Weights are added onto the totals already held, so each call adds the
					// current entries' weights again.
					if (this.weightByLanguage.containsKey(key)) {
						weight += this.weightByLanguage.get(key);
					}

					this.weightByLanguage.put(key, weight);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * 広告設定の有効期限が失効しているかを判断する。
	 */
	public boolean isExpired() {
		Date now = new Date();
		return now.getTime() >= expireTime;
	}

	public final static int[] commonTypeIds = {
		0, 1, 3, 4, 5, 6, 7, 8,
	};
    public final static int[] type9Ids = {
        9,
    };
    public final static int[] type10Ids = {
        10
    };
    public final static int[] type11Ids = {
        11
    };
	public final static int[] type13Ids = {
			13
	};
}
