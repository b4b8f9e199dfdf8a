package com.valranex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valranex.utility.PlatformConfig;
import com.vmgba.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: copies the ROM files of -Drom.dir to the app's ROM folder, opens the launcher activity
 * named by the manifest, and writes what the screen shows (target/start/screen.png and each row's
 * text). Run: mvn -B test -Dtest=AppLauncher -Drom.dir=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		File romDir = new File(PlatformConfig.getRomDirectory());
		romDir.mkdirs();
		String given = System.getProperty("rom.dir");
		File[] roms = given == null ? null : new File(given).listFiles();
		for (File rom : roms == null ? new File[0] : roms) {
			if (rom.isFile()) {
				Files.copy(rom.toPath(), new File(romDir, rom.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/start/screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen: " + out.getAbsolutePath());
		printRows(decor);
	}

	private void printRows(View view) {
		if (view.getId() == R.id.cardArticleTitle) {
			System.out.println("row: " + ((TextView) view).getText());
		} else if (view.getId() == R.id.emptyText && view.getVisibility() == View.VISIBLE) {
			System.out.println("message: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printRows(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
