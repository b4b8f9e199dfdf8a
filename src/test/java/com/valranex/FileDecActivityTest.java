/*
 * Robolectric tests that run FileDecActivity on zip archives written into the platform ROM
 * directory. Each test checks the activity's result code, the ROM list that GameSaveManager
 * reports afterwards, and what the activity extracted or toasted. One helper builds a single
 * two-entry archive in memory and can write only a prefix of it, so one test gets a whole archive
 * and the other a truncated one.
 */
package com.valranex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valranex.main.GameEntry;
import com.valranex.utility.PlatformConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileDecActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an archive with a 4096-byte entry "inner/Game.gba" and a two-byte "readme.txt", then
	 * writes at most keepBytes of it. Integer.MAX_VALUE keeps the whole archive; 50 keeps only the
	 * start of the first entry and drops the central directory, which a zip writer puts at the
	 * end.
	 */
	private File zip(String name, int keepBytes) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		z.putNextEntry(new ZipEntry("inner/Game.gba"));
		z.write(new byte[4096]);
		z.putNextEntry(new ZipEntry("readme.txt"));
		z.write("hi".getBytes());
		z.close();
		File dir = new File(PlatformConfig.getRomDirectory());
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Math.min lets callers pass any size larger than the archive without indexing past the
		// buffer.
		out.write(bytes.toByteArray(), 0, Math.min(keepBytes, bytes.size()));
		out.close();
		return f;
	}

	/**
	 * Runs FileDecActivity through create, start and resume with the archive path in the "FILE"
	 * extra. The assertion requires the activity to finish during that setup, after which its
	 * shadow exposes the result code it set.
	 */
	private int unpack(File archive) {
		Intent intent = new Intent(app, FileDecActivity.class).putExtra("FILE", archive.getPath());
		Activity activity = Robolectric.buildActivity(FileDecActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultCode();
	}

	/**
	 * A fresh GameSaveManager reads the stored rows, so the titles show what was persisted rather
	 * than anything held by the activity.
	 */
	private List<String> titles() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (GameEntry e : new GameSaveManager(app).getRomList()) titles.add(e.getTitle());
		return titles;
	}

	@Test
	public void zippedRomBecomesARow() throws Exception {
		// The readme entry produces no row, and the title is the bare name without the "inner/"
		// folder. The 4096-byte length shows the entry was written directly into the ROM
		// directory.
		assertEquals(Activity.RESULT_OK, unpack(zip("pack.zip", Integer.MAX_VALUE)));
		assertEquals(List.of("Game.gba"), titles());
		assertEquals(4096, new File(PlatformConfig.getRomDirectory(), "Game.gba").length());
	}

	@Test
	public void damagedZipLeavesListAsItWas() throws Exception {
		// old.gba is registered but never created on disk; the test only needs it as an existing
		// row that a failed unpack must leave alone.
		File old = new File(PlatformConfig.getRomDirectory(), "old.gba");
		new GameSaveManager(app).addRom(old);
		// Cutting the archive at 50 bytes makes it unreadable, so the activity must cancel and
		// show a toast that starts with the archive's file name.
		File bad = zip("bad.zip", 50);
		assertEquals(Activity.RESULT_CANCELED, unpack(bad));
		assertEquals(List.of("old.gba"), titles());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("bad.zip"));
	}
}
