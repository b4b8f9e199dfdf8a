/*
 * Keeps one game's cheats in three parallel lists, where the name, code and enabled flag of an
 * entry share one index, and stores them in a per-game text file with one line per entry. The
 * three fields are joined by the separator. load() feeds each line back through addCheat with
 * GAME_LOAD, so stored codes are validated again without a save on every line. User edits rewrite
 * the whole file after each change.
 */
package com.valranex.cheat;

import android.content.Context;
import android.util.Log;

import com.valranex.GameSaveManager;
import com.valranex.output.CheatCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class CheatManager {
	private final String tag = "CheatManager";
	private GameSaveManager saveManager;
	private String filePath;
	private String gameKey;

	public enum ChangeType {
		USER_ADD, USER_UPDATE, USER_DELETE, GAME_LOAD
	}

	// delimiter
	private final String separator = "@@::@@";

	// data
	public ArrayList<String> names;
	/**
	 * Every add or remove below changes all three lists at the same index, so the lists keep the
	 * same length.
	 */
	public ArrayList<String> codes;
	public ArrayList<Boolean> enabled;

	public CheatManager(Context context, String gameKey){
		saveManager = new GameSaveManager(context);
		this.gameKey = gameKey;

		names = new ArrayList<String>();
		codes = new ArrayList<String>();
		enabled = new ArrayList<Boolean>();
	}

	public void save(){
		// The path is looked up again on each save. A null path means nothing is written.
		filePath = saveManager.getSavePath(gameKey, GameSaveManager.SaveType.KEY_CHEAT_DATA, 0);
		if(filePath == null) return;
		try {
			File f = new File(filePath);
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			for(int i=0;i<names.size();i++){
				String newline = System.getProperty("line.separator");
				// Replacing each platform newline with "//" keeps a multi-line code on a single
				// file line; load() turns "//" back into newlines.
				String code = codes.get(i).replaceAll(newline, "//");		// remove newline
				writer.write(names.get(i) + separator + code + separator + String.valueOf(enabled.get(i)));
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (Exception ex) {
			Log.e(tag, "save", ex);
		}
	}

	// validates every code line before adding or editing
	public boolean addCheat(String name, String code, Boolean enable, int index, ChangeType changeType){
		// validate and add
		String[] newCode = code.split(System.getProperty("line.separator"));
		// Every line of the code must parse. One empty result rejects the whole cheat and leaves
		// the lists unchanged.
		for(int i=0;i<newCode.length;i++){
			String s = CheatCodec.parseCode(newCode[i]);
			if (s.equals("")) return false;
		}

		// validation finished
		applyEntry(name, code, enable, index, changeType);
		return true;
	}
	private void applyEntry(String name, String code, Boolean enable, int index, ChangeType changeType){
		// USER_ADD ignores index and appends. USER_DELETE matches no branch, so it changes nothing
		// here; deletion goes through removeAt.
		if(changeType == ChangeType.USER_ADD){
			names.add(name);
			codes.add(code);
			enabled.add(enable);
			save();
		}
		else if (changeType == ChangeType.GAME_LOAD){
			names.add(name);
			codes.add(code);
			enabled.add(enable);
		}
		else if(changeType == ChangeType.USER_UPDATE){
			// index must be an existing position, or set throws IndexOutOfBoundsException.
			names.set(index, name);
			codes.set(index, code);
			enabled.set(index, enable);
			save();
		}
	}
	public void removeAt(int index){
		names.remove(index);
		codes.remove(index);
		enabled.remove(index);
		save();
	}
	public void setEnabled(int index, Boolean enable){
		enabled.set(index, enable);
		save();
	}
	// isUser: the entries count as user additions, so the file is saved once they are all read
	public void load(boolean isUser){
		// load cheat file
		filePath = saveManager.getSavePath(gameKey, GameSaveManager.SaveType.KEY_CHEAT_DATA, 0);
		if(filePath == null) return;
		try {
			File f = new File(filePath);
			if(f.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(f));

				// data format
				// name, code, enabled
				String line = null;
				// Entries are appended to whatever the lists already hold, so calling load twice
				// duplicates them.
				while ((line = reader.readLine()) != null) {
					// A line that does not split into exactly three fields, such as a blank line,
					// is skipped.
					String[] s = line.split(separator);
					if(s.length == 3){
						String newline = System.getProperty("line.separator");
						String code = s[1].replaceAll("//", newline);
						// Any flag text other than exactly "true" loads as disabled.
						Boolean isEnabled = s[2].equals("true");

						addCheat(s[0], code, isEnabled, 0, ChangeType.GAME_LOAD);
					}
				}
				reader.close();
				// The save writes back only the entries that passed validation.
				if (isUser) save();
			}
		} catch (Exception ex) {
			Log.e(tag, "load", ex);
		}
	}

}
