/*
 * Keeps per-ROM data: a SQLite table of ROM paths, screenshot and box-art JPEGs, save, state,
 * cheat and memory-card paths, and a few user settings in private preferences. Every file path is
 * built by appending a subfolder name to saveDir, which the constructor fixes once from the
 * default preferences or PlatformConfig. Each database method opens its own RomDatabaseHelper
 * connection and closes it before returning. getSavePath decides where each SaveType lives, and
 * deleteSaveData reuses it to remove the same files. getStatePath and saveState share one naming
 * scheme, so a screenshot saved by one is found by the other and by the ROM list.
 */
package com.valranex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.valranex.layout.ScreenLayouts;
import com.valranex.layout.ScreenLayouts.LayoutRect;
import com.valranex.layout.ScreenLayouts.Orientation;
import com.valranex.layout.ScreenLayouts.ScreenType;
import com.valranex.main.GameEntry;
import com.valranex.utility.Analytics;
import com.valranex.utility.PlatformConfig;
import com.vmgba.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class GameSaveManager {
	// 設定
	private final String prefsName = "prefs_user_settings"; // 設定をプリファレンス（XML）に保存する名前

	// 新規作成オブジェクト
	private Context context;
	/**
	 * Created in the constructor; the display-config methods and releaseCore only delegate to it,
	 * so layout state lives there, not here.
	 */
	private ScreenLayouts screenLayouts;

	/**
	 * Each path builder below appends a subfolder such as "autostate/" straight onto this string,
	 * so it must end in a separator; the constructor adds one to a user-chosen path.
	 */
	private String saveDir; // データセーブするデフォルトディレクトリ

	/**
	 * @param context コンテキスト
	 */
	public GameSaveManager(Context context) {
		this.context = context;

		// Core の準備
		this.screenLayouts = new ScreenLayouts(this.context);

		// セーブパスの設定を受け取る
		SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string means no custom save path has been set.
		String setdir = def.getString("settings_other_save_data_path_key", "");

		// 設定ディレクトリをチェック
		File chkdir = new File(setdir);

		// 設定ディレクトリがないか、不正な場合初期値にする
		if (setdir.equals("") || !chkdir.exists()) {
			// Used both when nothing is configured and when the configured path no longer exists.
			this.saveDir = PlatformConfig.getRomDirectory();
		} else {
			this.saveDir = setdir + "/";
		}
	}

	/**
	 * 指定したROMか情報がデータベースあるかチェック
	 * @param romfile ROMファイル
	 * @return ROMがあればtrue、なければfalse
	 */
	private boolean isRomListed(String romfile) {
		// Checks for an exact rom_path match, so callers pass the canonical path as addRom does.
		// The path is bound as a ? argument, so quotes in it need no escaping.
		SQLiteDatabase rombase;
		String query;
		Cursor cursor;
		boolean check = false;

		// データベース設定
		RomDatabaseHelper helper = new RomDatabaseHelper(context);
		rombase = helper.getReadableDatabase();

		if (rombase != null) {
			// SQL文作成
			query = "select * from rom_list where rom_path=?;";

			// SQLを実行してカーソル取得
			cursor = rombase.rawQuery(query, new String[] { romfile });

			// 結果があるかチェック
			cursor.moveToFirst();
			// A cursor past the end after moveToFirst means the query matched no row.
			if (!cursor.isAfterLast()) {
				check = true;
			}
			cursor.close();
			rombase.close();
		}

		// 結果を返す
		return check;
	}

	/**
	 * SQL文の情報を元にROM情報のリストを生成
	 * @param query: SQL文
	 * @return ROM情報のリスト
	 */
	private List<GameEntry> queryRomList(String query) throws IOException {
		// Reads column 0 of each row as the ROM path, so the query must select rom_path first;
		// "select *" works because onCreate puts rom_path first. The thumbnail is the slot-0
		// autostate screenshot if present, else an archive icon for zip, rar or 7z ROMs, else a
		// placeholder. Example: a row "/roms/foo.gba" gets title "foo.gba" and looks for saveDir +
		// "autostate/foo.gba.jpg.state0".
		SQLiteDatabase rombase;
		List<GameEntry> romlist = new ArrayList<GameEntry>();
		Bitmap bitmap;
		GameEntry game;
		String statefile;
		File fileinfo;
		Cursor cursor;
		Resources res;

		// ROMのリスト情報を登録
		RomDatabaseHelper helper = new RomDatabaseHelper(context);
		rombase = helper.getReadableDatabase();
		if (rombase != null) {
			cursor = rombase.rawQuery(query, null);

			while (cursor.moveToNext()) {
				// ROM情報を取得
				game = new GameEntry();
				String romfile = cursor.getString(0);
				fileinfo = new File(romfile);

				// ROM情報にパスとタイトルを設定
				game.setRomPath(romfile);
				game.setTitle(fileinfo.getName());

				// ゲームイメージを取得
				statefile = getStatePath(fileinfo.getName(), 0);

				// リソース取得
				res = context.getResources();

				if (statefile == null) {
					// ステートがないor要らない拡張子の場合
					if (Analytics.isZipArchive(game.getRomPath()) || Analytics.isRarArchive(game.getRomPath()) || Analytics.isSevenZipArchive(game.getRomPath())) {
						// アーカイブの場合
						bitmap = BitmapFactory.decodeResource(res, R.drawable.unarchive);
					} else {
						// ステートセーブデータもない場合
						bitmap = BitmapFactory.decodeResource(res, R.drawable.noimage);
					}
				} else {
					// オートステートセーブデータがある場合
					try (FileInputStream in = new FileInputStream(statefile)) {
						// A read failure here propagates as IOException out of queryRomList and
						// getRomList; the stream itself is closed by try-with-resources.
						bitmap = BitmapFactory.decodeStream(in);
					}
				}

				game.setBitmap(bitmap);
				romlist.add(game);
			}

			// データベース閉じる
			cursor.close();
			rombase.close();
		}

		// 結果を返す
		return romlist;
	}

	/**
	 * 指定したディレクトリがなければ作成する
	 * @param dir: チェックするディレクトリパス
	 * @return ディレクトリがあるか作成成功した場合、true
	 */
	private boolean ensureDirectory(String dir) {
		// Returns true if the path already exists, otherwise the result of mkdirs, which also
		// creates missing parent folders; saveState, saveBoxArt, saveImage and getSavePath return
		// null when this is false.
		File file;
		try {
			file = new File(dir);
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}

		if (file.exists()) {
			return true;
		}

		return file.mkdirs();
	}

	/**
	 * @enum 画像フォーマット
	 */
	public enum ImageFormat {
		/**
		 * saveImage writes PNG for PNG and JPEG for any other value, null included.
		 */
		JPEG, PNG
	}

	/**
	 * @enum データタイプ
	 */
	public enum SaveType {
		/**
		 * getSavePath maps each value to a subfolder and extension under saveDir.
		 */
		KEY_STATE_SAVE_DATA, // ステートセーブデータ
		KEY_SAVE_DATA, // セーブデータ
		KEY_CHEAT_DATA, // チートデータ
		KEY_PLAY_BACK_STATE_SAVE_DATA, // プレイバックデータ
		KEY_RTC_DATA, // RTCデータ
		KEY_WSC_EEPDATA, // WSCのEEPROM
		KEY_MCD_DATA, // メモリーカード
	}

	// --------------------------------------
	// 管理用の生成・削除メソッド
	// --------------------------------------
	/**
	 *  ファイルを削除する。
	 *
	 * @param path 削除するファイルのパス
	 * @return 削除できた場合 ture
	 */
	public boolean deleteFile(String path){
		// Returns false for a null path, a missing file, or when File.delete fails.
		File file;
		if (path == null) {
			return false; // 無効なファイルパス
		} else {
			// ファイルを削除
			file = new File(path);
			if (file.exists()) {
				return file.delete();
			}
		}
		// ファイルが存在しない場合
		return false;
	}

	/**
	 * データベースに登録されたROMの一覧を取得
	 * @return ROM情報のリスト
	 */
	public List<GameEntry> getRomList() throws IOException {
		// Sorted by full path, so ROMs in one folder come out together.
		return queryRomList("select * from rom_list ORDER BY rom_path ASC;");
	}

	/**
	 * データベースに指定したROMを登録する
	 * @param romfile: データベースに登録するROMファイル
	 * @return 成功した場合、挿入した行のIDを返す
	 */
	public long addRom(File romfile) throws IOException {
		// Stays -1 when the database cannot be opened, the ROM is already listed, or
		// SQLiteDatabase.insert reports failure; otherwise it is the new row ID.
		long result = -1;
		SQLiteDatabase rombase;
		ContentValues values;
		String romname;

		// データベース設定
		RomDatabaseHelper helper = new RomDatabaseHelper(context);
		rombase = helper.getWritableDatabase();

		// データ設定
		values = new ContentValues();
		// The canonical form resolves relative parts such as "..", so one file maps to one primary
		// key; removeRom matches on the same form.
		romname = romfile.getCanonicalPath();
		values.put("rom_path", romname);
		values.put("bookmark", Boolean.FALSE);

		if (rombase != null) {
			// 既にデータベースにあるかチェック
			if (!isRomListed(romname)) {
				result = rombase.insert("rom_list", null, values);
			}

			// データベース閉じる
			rombase.close();
		}

		// 結果を返す
		return result;
	}

	/**
	 * データベースから指定したROMを削除する
	 * @param romfile: データベースから削除するROMファイル
	 * @return 成功した場合、削除した行の数を返す
	 */
	public long removeRom(File romfile) throws IOException {
		// Returns -1 if the database cannot be opened, otherwise the number of deleted rows: 0
		// when the ROM was not listed, 1 when it was, since rom_path is the primary key.
		long result = -1;
		SQLiteDatabase rombase;
		String romname;

		// データベース設定
		RomDatabaseHelper helper = new RomDatabaseHelper(context);
		rombase = helper.getWritableDatabase();

		// データ設定
		romname = romfile.getCanonicalPath();

		if (rombase != null) {
			// データベースから削除
			String whereClause = "rom_path=?";
			result = rombase.delete("rom_list", whereClause, new String[] { romname });

			// データベース閉じる
			rombase.close();
		}

		// 結果を返す
		return result;
	}

	/**
	 * ROMファイルパスから対応する拡張子のオートステートファイルが記録されたゲームスクリーンショットを得る
	 * @param romfile オートステートデータを確認するROMファイルパス
	 * @return スクリーンショットファイルが存在する場合はファイルのパスを、存在しない場合はnullを返す
	 */
	public String getStatePath(String romfile, int index) {
		// スクリーンショットファイルのパスを設定
		String dir = this.saveDir + "autostate/";

		// Slot 0 is the automatic state in autostate/; any other slot, negative included, uses
		// state/.
		if(index != 0){
			dir = this.saveDir + "state/";
		}

		// Example: romfile "foo.gba", index 2 gives saveDir + "state/foo.gba.jpg.state2". The name
		// is used as given, and the callers shown pass File.getName(), not a full path.
		String fileName = dir + romfile + ".jpg.state" + index;

		// パスに存在するかチェック
		File file = new File(fileName);

		// ファイル存在有無で処理を切り替え
		if (!file.exists()) {
			return null;
		}

		return fileName;
	}

	/**
	 * ROMファイルパスから対応する拡張子のオートステートファイルが記録されたゲームスクリーンショットを得る
	 * @param romfile オートステートデータを確認するROMファイルパス
	 * @return スクリーンショットファイルが存在する場合はファイルのパスを、存在しない場合はnullを返す
	 */
	public String getBoxArtPath(String romfile) {
		// スクリーンショットファイルのパスを設定
		String dir = this.saveDir + "autostate/";
		// Unlike state screenshots, box art is keyed on Analytics.getBaseName of the name, so
		// saveBoxArt must make the same call for the file to be found.
		String basefname = Analytics.getBaseName(romfile);
		String fileName = dir + basefname + ".jpg.boxart";

		// パスに存在するかチェック
		File file = new File(fileName);

		// ファイル存在有無で処理を切り替え
		if (!file.exists()) {
			return null;
		}

		return fileName;
	}

	/**
	 * 画面イメージを保存
	 * @param romfile ファイルパスから抽出するファイル名
	 * @param bitmap 保存する画像
	 * @return ステートスクリーンショットのファイルパス
	 */
	public String saveState(String romfile,Bitmap bitmap, int index) {
		// 保存先パスを設定
		String dir = this.saveDir + "autostate/";
		String image = null;

		// Same folder and name scheme as getStatePath, so an image saved for index n is what
		// getStatePath(romfile, n) later returns.
		if(index != 0){
			dir = this.saveDir + "state/";
		}

		// ディレクトリを作成
		if (ensureDirectory(dir) == false) {
			return null;
		}

		// ステートスクリーンショットファイルのパスを設定
		image = dir + romfile + ".jpg.state" + index;

		// 保存ファイル設定、JPEGで保存する
		// ファイル作成
		try (FileOutputStream out = new FileOutputStream(image)) {
			// 保存
			bitmap.compress(CompressFormat.JPEG, 100, out);
			// Quality 100 is the highest JPEG setting.
			out.flush();
		} catch (IOException e) {
			// 例外処理
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 画面イメージを保存
	 * @param romfile ファイルパスから抽出するファイル名
	 * @param bitmap 保存する画像
	 * @return ボックスアートのファイルパス
	 */
	public String saveBoxArt(String romfile,Bitmap bitmap) {
		// 保存先パスを設定
		String dir = this.saveDir + "autostate/";
		String image = null;

		// ディレクトリを作成
		if (ensureDirectory(dir) == false) {
			return null;
		}

		// ステートスクリーンショットファイルのパスを設定
		String basefname = Analytics.getBaseName(romfile);
		// Matches getBoxArtPath exactly; a change to one must be made in the other.
		image = dir + basefname + ".jpg.boxart";

		// 保存ファイル設定、JPEGで保存する
		FileOutputStream out;

		try {
			// ファイル作成
			out = new FileOutputStream(image);

			// 保存
			bitmap.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// 例外処理
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 画面イメージを保存
	 * @param fname ファイルパスから抽出するファイル名
	 * @param bitmap 保存する画像
	 * @return スクリーンショットのファイルパス
	 */
	public String saveImage(String fname, Bitmap bitmap, GameSaveManager.ImageFormat format) {
		// 保存先パスを設定
		String dir = this.saveDir + "others/";
		String image = null;

		// ディレクトリを作成
		if (ensureDirectory(dir) == false) {
			return null;
		}

		// Base path without number or extension; the loop below appends "-<n>" and the extension.
		final String CAPTURE_DIR_BASEPATH = dir + fname;

		// フォーマットを判定して拡張子を割り振り
		String extension = null;
		CompressFormat captureFormat = Bitmap.CompressFormat.PNG;
		if (format == GameSaveManager.ImageFormat.PNG) {
			extension = ".png";
			captureFormat = Bitmap.CompressFormat.PNG;
		} else {
			extension = ".jpg";
			captureFormat = Bitmap.CompressFormat.JPEG;
		}

		// 未使用のファイル番号を探す（最大1000回）
		int index = 0;
		int rec_cnt = 0;
		File file;
		// Probes numbered names from 0 upward and takes the first free one, e.g. with shot-0.png
		// and shot-1.png present it picks shot-2.png. After 1000 taken names the loop stops at
		// index 1000 and that name is used whether or not it exists.
		while(rec_cnt < 1000){
			// ファイル存在有無でファイルの名前用番号を決める
			file = new File(CAPTURE_DIR_BASEPATH + "-" + index + extension);
			if (file.exists()) {
				index++;
				rec_cnt++;
			} else {
				break;
			}
		}

		// スクリーンショットファイルのパスを設定
		image = CAPTURE_DIR_BASEPATH + "-" + index + extension;

		// 保存ファイル設定
		FileOutputStream out;

		try {
			// ファイル作成
			out = new FileOutputStream(image);

			// 保存
			bitmap.compress(captureFormat, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// 例外処理
			e.printStackTrace();
			// nothing was written
			image = null;
		}
		// Null when the directory could not be made or the write threw; otherwise the written
		// path.
		return image;
	}

	/**
	 * @class ファイルサーチャー
	 */
	private class FileSearcher {
		/** ファイル一覧 */
		private TreeSet results;

		/**
		 * コンストラクタ
		 */
		FileSearcher() {
			// A TreeSet of File keeps results sorted by path and free of duplicates; it
			// accumulates over every call on the same instance, and getSavePath creates a new
			// searcher each time.
			this.results = new TreeSet();
		}

		/**
		 * @param kind ファイルの種類（2：ファイルのみ、3：ディレクトリのみ、その他：すべて）
		 * @param p ファイル名のパターン（正規表現、nullはすべて）
		 * @param list リスト（File型のソート済みTreeSet）
		 * @param file ファイル
		 */
		private void addMatchingFile(int kind, String p, TreeSet list, File file, int day) {

			// kind 2 keeps only regular files and kind 3 only directories; any other value keeps
			// both.
			switch (kind) {
				case 2:
					// ファイルのみ
					if (!file.isFile()) return;
					break;
				case 3:
					// ディレクトリのみ
					if (!file.isDirectory()) return;
					break;
				default:
					// すべてのファイル
					break;
			}

			// String.matches needs the pattern to cover the whole name, not just part of it.
			if ((p == null) || file.getName().matches(p)) {
				if (day != 0) {
					// 時間を過去（マイナスは未来）
					Date date1 = new Date(file.lastModified());
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
					String filestr = sdf1.format(date1);

					// Days are compared as yyyyMMdd strings, whose text order equals date order,
					// so the time of day is ignored. The sign is dropped here, so the cut-off day
					// always lies in the past; 1000*60*60*24 fits in an int and is widened when
					// multiplied by the long count. With day = 3, files last modified on or after
					// the day three days back are kept; with day = -3, those modified on or before
					// it.
					long day_long = Math.abs(day);
					day_long = 1000 * 60 * 60 * 24 * day_long;
					Date date2 = new Date(System.currentTimeMillis() - day_long);
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
					String checkstr = sdf2.format(date2);

					if (day > 0) {
						// 比較して日時の方が小さい場合はスキップ
						if (filestr.compareTo(checkstr) < 0) {
							return;
						}
					} else {
						// 比較して日時の方が大きい場合はスキップ
						if (filestr.compareTo(checkstr) > 0) {
							return;
						}
					}
				}
				list.add(file);
			}

		}

		/**
		 * ディレクトリから、リスト（File型の配列）を作成します。
		 * @param path パス
		 * @param p ファイル名のパターン（*はワイルドカード）
		 * @return リスト
		 */
		public File[] listFiles(String path, String p) {
			// 正規表現のエスケープ
			if (p != null) {
				// Turns a simple wildcard into a regex: dots and brackets are made literal and *
				// stands for digits, so "game_*-*-*_*-*-*.state1" matches game's timestamped
				// "game_2000-01-01_00-00-00.state1" but not "game_2_2000-01-01_00-00-00.state1".
				p = p.replace(".", "\\.");
				p = p.replace("[", "\\[");
				p = p.replace("]", "\\]");
				p = p.replace("(", "\\(");
				p = p.replace(")", "\\)");
				p = p.replace("+", "\\+");
				p = p.replace("{", "\\{");
				p = p.replace("}", "\\}");
				p = p.replace("$", "\\$");
				// Must run after the bracket escapes, or the brackets of the inserted "[0-9]"
				// class would be escaped too. "-" and "_" are literal outside a class and need no
				// escape.
				p = p.replace("*", "[0-9]*");
			}

			// ファイルのみを再帰検索
			return listFilesRecursive(path, p, 2, true, 0);

		}

		/**
		 * ディレクトリから、リスト（File型の配列）を作成します。
		 * サブディレクトリも再帰検索します。
		 * @param path パス
		 * @param p ファイル名のパターン（正規表現）
		 * @return リスト
		 */
		public File[] listFilesRecursive(String path, String p, int kind,
				boolean recursive, int day) {
			// パスを指定して、ディレクトリオブジェクトを作成します。
			File dir = new File(path);

			// 指定したパスがディレクトリでない場合、処理を終了します。
			if (!dir.isDirectory()) {
				// getSavePath calls ensureDirectory before searching, so there the folder already
				// exists. Each recursive call adds into the same results set, and the top-level
				// call returns the whole set in path order.
				throw new IllegalArgumentException("引数で指定されたパス["
						+ dir.getAbsolutePath() + "]はディレクトリではありません。");
			}

			// ディレクトリ内のすべてのファイルをFile型の配列で取得します。
			File[] files = dir.listFiles();

			// ファイルの数だけループします。
			for (int i = 0; i < files.length; i++) {
				// 条件に合うファイルを一覧（results）に格納します。
				addMatchingFile(kind, p, this.results, files[i], day);

				// ファイルが再帰処理の対象の場合、再帰呼び出しします。
				if (recursive && files[i].isDirectory()) {
					// 再帰呼び出しを行います。
					listFilesRecursive(files[i].getAbsolutePath(), p, kind, recursive, day);
				}
			}

			// List型をFile型の配列に変換します。
			return (File[]) this.results.toArray(new File[this.results.size()]);
		}
	}

	/**
	 * セーブデータのパスを特定して返す。
	 * @param fname ロムファイル名
	 * @param savetype セーブデータの種類
	 * @return セーブデータパス
	 */
	public String getSavePath(String fname, SaveType savetype, int slot_r) {
		// Picks a folder and extension from savetype, creates the folder, then builds the name
		// from the ROM's base name. Example with base name B: KEY_SAVE_DATA gives saveDir +
		// "save/B.sav", KEY_CHEAT_DATA "cheat/B.cheat", and state slot 0 "autostate/B.state".
		// Returns null when savetype is unmatched or the folder cannot be created.
		String dir = "";
		String ext = "";
		String tmpfname = "";
		String slotSuffix = "";
		File romFile = null;

		// フォルダを指定
		switch (savetype) {
			case KEY_STATE_SAVE_DATA:
				// ステートの種類を決める。
				int slot_no = slot_r;
				if (slot_no == 0) {
					dir = this.saveDir + "autostate/";
					ext = ".state";
				} else {
					dir = this.saveDir + "state/";
					// Marks a numbered slot; "_*" never stays in the result, because the search at
					// the end replaces tmpfname in both of its branches.
					slotSuffix = "_*";
					ext = ".state" + slot_no;
				}
				break;
			case KEY_SAVE_DATA:
				// セーブデータ
				dir = this.saveDir + "save/";
				ext = ".sav";
				break;
			case KEY_MCD_DATA:
				// メモリーカード
				dir = this.saveDir + "save/";
				ext = ".mcr";
				break;
			case KEY_CHEAT_DATA:
				// チートデータ
				dir = this.saveDir + "cheat/";
				ext = ".cheat";
				break;
			case KEY_PLAY_BACK_STATE_SAVE_DATA:
				dir = this.saveDir + "autostate/playBack/";
				ext = ".state";
				break;
			case KEY_RTC_DATA:
				// RTC
				dir = this.saveDir + "save/";
				ext = ".rtc";
				break;
			case KEY_WSC_EEPDATA:
				// wsc EEPROM
				dir = this.saveDir + "save/";
				ext = ".dat";
				break;
			default:
				return null;
		}

		// ディレクトリを作成
		if (ensureDirectory(dir) == false) {
			return null;
		}



		// ファイルパスを作成
		romFile = new File(fname);
		// Default name for most types; the three types below replace it.
		tmpfname = dir + Analytics.getBaseName(romFile.getName()) + slotSuffix + ext;

		if (savetype == SaveType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
			// Example: base name B gives saveDir + "autostate/playBack/B", with no extension; its
			// parent folder is autostate/playBack.
			tmpfname = dir + Analytics.getBaseName(romFile.getName());
		} else if (savetype == SaveType.KEY_WSC_EEPDATA) {
			// One eeprom.dat in save/ shared by every ROM, whatever fname is.
			tmpfname = dir + "eeprom" + ext;
		} else if (savetype == SaveType.KEY_MCD_DATA){

			// カードを統合するかを判定
			SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(context);
			// The default "individual" gives each ROM its own card base name; any other value
			// makes all ROMs share "mcd". No extension is added here; deleteSaveData appends
			// "1.mcr" and "2.mcr", e.g. B_mcd1.mcr and B_mcd2.mcr.
			String card_str = def.getString("list_memory_card_mode_key", "individual");

			if (card_str.equals("individual")) {
				// 統合しない
				tmpfname = dir + Analytics.getBaseName(romFile.getName()) + "_mcd";
			} else {
				// 統合
				tmpfname = dir + "mcd";
			}
		}

		// ステートセーブはファイル名が違うので文字列で探す
		if (slotSuffix.equals("_*")) {
			// カレントデータを設定
			FileSearcher sc = new FileSearcher();

			// Looks for an existing state for this slot named
			// B_<digits>-<digits>-<digits>_<digits>-<digits>-<digits>.stateN in state/ and its
			// subfolders; files[0] is the first match in path order.
			File[] files = sc.listFiles(dir, Analytics.getBaseName(romFile.getName()) + "_*-*-*_*-*-*" + ".state" + slot_r);

			// 既存のステートファイルを設定
			if (files.length != 0) {
				tmpfname = files[0].getAbsolutePath();
			} else {

				// No state exists yet for this slot, so a new name is stamped with the current
				// time, with '/', ':' and spaces turned into '-' and '_' so the stamp holds no
				// path separator or space.
				String outstr = Analytics.getTimestamp();
				outstr = outstr.replaceAll("/", "-");
				outstr = outstr.replaceAll(":", "-");
				outstr = outstr.replaceAll(" ", "_");

				// 日時を付けたファイル名を設定
				tmpfname = dir + Analytics.getBaseName(romFile.getName()) + "_" + outstr + ext;
			}
		}

		return tmpfname;
	}

	/**
	 * セーブデータを削除する。
	 * @param fname ロムファイル名
	 * @param savetype セーブデータの種類
	 * @param slot_r ステートのスロット番号
	 * @return 削除したセーブデータのパス
	 */
	public String deleteSaveData(String fname, SaveType savetype, int slot_r) {
		// Resolves the same path getSavePath would write to; for a numbered slot with no state yet
		// this is a fresh timestamped name, so nothing is deleted for it.
		String path = getSavePath(fname, savetype, slot_r);

		if (path == null) {
			return null;
		}

		File file = new File(path);

		if (savetype == SaveType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
			// プレイバックデータはフォルダごと削除
			String parent = new File(path).getParent();
			// Passes the parent of the playback path, autostate/playBack, to
			// Analytics.deleteDirectory.
			Analytics.deleteDirectory(new File(parent));
		} else if (savetype == SaveType.KEY_MCD_DATA) {
			// カード1とカード2を削除
			File card1 = new File(path + "1.mcr");
			if (card1.exists()) {
				card1.delete();
			}
			File card2 = new File(path + "2.mcr");
			if (card2.exists()) {
				card2.delete();
			}
			// The returned value is a pattern naming both cards, not a real file path.
			path = path + "*.mcr";
		} else if (file.exists()) {
			file.delete();
		}

		if (savetype == SaveType.KEY_STATE_SAVE_DATA) {
			// ステートのスクリーンショットも削除
			String image = getStatePath(new File(fname).getName(), slot_r);
			if (image != null) {
				File imageFile = new File(image);
				if (imageFile.exists()) {
					imageFile.delete();
				}
			}
		}

		return path;
	}

	private class RomDatabaseHelper extends SQLiteOpenHelper {
		RomDatabaseHelper(Context context) {
			// Version 8: opening a database stored under a lower version runs onUpgrade, which
			// drops and recreates rom_list, losing every registered ROM.
			super(context, "database.db", null, 8);
		}

		/**
		 * データベース作成時に呼び出される。
		 * @param db データベースオブジェクト
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// rom_path as primary key rejects a second row for one path; addRom also checks first
			// and returns -1 in that case.
			db.execSQL("create table rom_list(rom_path TEXT PRIMARY KEY,bookmark INTEGER);");
		}

		/**
		 * バージョンアップ時に呼び出される。DB変更などに使用する。
		 * @param db データベースオブジェクト
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			db.execSQL("drop table if exists rom_list");
			this.onCreate(db);
		}
	}

	// -------------------------------
	// 初期化
	// -------------------------------

	/**
	 * コアの設定に関連する関数
	 */
	public void releaseCore() {
		// Only resets the layout store; nothing else here is touched.
		this.screenLayouts.reset();
	}

	// ----------------------------------------------------------------
	// 広告関連の処理
	// ----------------------------------------------------------------
	/**
	 * 広告の警告レベルを保存
	 * @param level
	 */
	public void setAdWarningLevel(int level) {
		// データの保存
		if (this.context != null) {
			// 保存先設定
			SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// データ保存
			editor.putInt("AD_WARNING_LEVEL", level);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background; getAdWarningLevel reads the same key.
			editor.apply();
		}
	}

	public int getAdWarningLevel() {
		// データの読み込み
		SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
				Context.MODE_PRIVATE);
		// 0 when no level has been saved.
		return pref.getInt("AD_WARNING_LEVEL", 0);
	}

	/**
	 * ADクリックの回数をセーブする
	 * @param count
	 */
	public void setAdClickCount(int count) {
		// データの保存
		if (this.context != null) {
			// 保存先設定
			SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// データ保存
			editor.putInt("AD_CLICK_COUNT", count);
			editor.apply();
		}
	}

	/**
	 * 広告の最終クリック時間をセーブ
	 * @param time
	 */
	public void setAdClickLastTime(long time) {
		// データの保存
		if (this.context != null) {
			// 保存先設定
			SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// データ保存
			editor.putLong("AD_CLICK_LAST_TIME", time);
			editor.apply();
		}
	}

	public int getAdClickCount() {
		// データの読み込み
		SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
				Context.MODE_PRIVATE);
		return pref.getInt("AD_CLICK_COUNT", 0);
	}

	public long getAdClickLastTime() {
		// データの読み込み
		SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
				Context.MODE_PRIVATE);
		// 0 when no click time has been saved.
		return pref.getLong("AD_CLICK_LAST_TIME", 0);
	}

	// --------------------------------------
	// 設定ファイル利用系
	// --------------------------------------

	/**
	 * 画面レイアウトを設定する
	 */
	public void setDisplayConfig(ScreenType screentype, Orientation orientation, boolean isFullscreen, int disp_x, int disp_y, int disp_w, int disp_h, int fs_addr_y, float zoom) {
		this.screenLayouts.setLayout(screentype, orientation, isFullscreen, disp_x, disp_y, disp_w, disp_h, fs_addr_y, zoom);
	}

	public LayoutRect getDisplayConfig(ScreenType screentype, Orientation orientation) {
		return this.screenLayouts.getLayout(screentype, orientation);
	}

	/**
	 * ユーザーのROMフォルダを保存
	 * @param path
	 */
	public void setUserRomDirectory(String path) {
		// データの保存
		if (this.context != null) {
			// 保存先設定
			SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// データ保存
			editor.putString("USER_ROM_DIRECTORY", path);
			editor.apply();
		}
	}

	public String getUserRomDirectory() {
		// データの読み込み
		SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
				Context.MODE_PRIVATE);
		// Returns the marker "default" when no folder has been saved.
		return pref.getString("USER_ROM_DIRECTORY", "default");
	}

	public void setBiosFile(String fname) {
		// データの保存
		if (this.context != null) {
			// 保存先設定
			SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// データ保存
			editor.putString("BIOS_FILE", fname);
			editor.apply();
		}
	}

	public String getBiosFile() {
		String data = "";

		// With no context this returns "", while an unset value with a context returns "none".
		if (this.context == null) {
			return data;
		}

		// データの読み込み
		SharedPreferences pref = this.context.getSharedPreferences(this.prefsName,
				Context.MODE_PRIVATE);
		data = pref.getString("BIOS_FILE", "none");
		return data;
	}

	public void clearDatabase(){
		RomDatabaseHelper helper = new RomDatabaseHelper(this.context);
		// Deletes the whole database file instead of clearing rows; the next helper open creates
		// it again through onCreate with an empty rom_list.
		context.deleteDatabase(helper.getDatabaseName());
	}

}
