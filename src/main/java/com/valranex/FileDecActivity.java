package com.valranex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.valranex.utility.ArchiveUnpacker;
import com.valranex.utility.PlatformConfig;
import com.vmgba.lite.R;

import java.io.File;
import java.io.IOException;

/**
 * Archive screen: unpacks extra FILE (zip or 7z) into the ROM's folder, registers each unpacked ROM
 * and returns RESULT_OK; a damaged archive gives a message and RESULT_CANCELED.
 */
public class FileDecActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File archive = new File(getIntent().getStringExtra("FILE"));
		try {
			for (File f : ArchiveUnpacker.unpack(archive, archive.getParentFile())) {
				if (PlatformConfig.isSupportedRom(f.getPath(), false)) {
					new GameSaveManager(this).addRom(f);
				}
			}
			setResult(RESULT_OK);
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.archive_unpack_failed, archive.getName(), e.toString()), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
