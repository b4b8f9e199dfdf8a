package com.valranex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valranex.GameSaveManager.SaveType;
import com.valranex.ads.AdfurikunBanner;
import com.valranex.ads.AdfurikunInterstitial;
import com.valranex.layout.ScreenLayouts.LayoutRect;
import com.valranex.layout.ScreenLayouts.Orientation;
import com.valranex.layout.ScreenLayouts.ScreenType;
import com.valranex.output.ActionButton;
import com.valranex.output.DirectionPad;
import com.valranex.output.GameMenuDialog;
import com.valranex.output.OverlayControls;
import com.valranex.output.OverlayLayout;
import com.vmgba.lite.R;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen: runs ROM_FILE in the core, shows its frames over a BorderView with the on-screen
 * controls drawn by OpenGL above them, and opens the game menu on Back.
 */
public class GameStartActivity extends Activity implements GameMenuDialog.OnMenuItemClickListener {
	static final int FRAME_MS = 16;

	private String romFile;
	private EmuEngine engine = new EmuEngine();
	private EmulatorController controller;
	private GameSaveManager saveManager;
	private OverlayControls controls;
	private GLSurfaceView controlView;
	private ImageView frameView;
	private Bitmap frame;
	private AdfurikunBanner banner;
	private AdfurikunInterstitial interstitial;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable frameLoop = new Runnable() {
		@Override
		public void run() {
			frame = engine.runFrame();
			frameView.setImageBitmap(frame);
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interstitial = new AdfurikunInterstitial(this);

		romFile = getIntent().getStringExtra("ROM_FILE");
		if (!engine.loadRom(romFile)) {
			Toast.makeText(this, R.string.game_rom_unreadable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		saveManager = new GameSaveManager(this);
		String autoState = saveManager.getSavePath(romFile, SaveType.KEY_STATE_SAVE_DATA, 0);
		if (new File(autoState).exists()) {
			engine.loadState(autoState);
		}
		controller = new EmulatorController(this);

		setContentView(R.layout.activity_game);
		banner = new AdfurikunBanner(this, false);
		((LinearLayout) findViewById(R.id.game_root)).addView(banner.getAdView(), 0,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, banner.getBannerHeight()));

		// The frame fills the game area unless a layout is stored for this orientation
		frameView = (ImageView) findViewById(R.id.game_frame);
		Orientation orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		LayoutRect rect = saveManager.getDisplayConfig(ScreenType.MAIN, orientation);
		if (rect != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.w, rect.h);
			params.leftMargin = rect.x;
			params.topMargin = rect.y;
			frameView.setLayoutParams(params);
		}

		// Button ids are the core's input bits: B 0, Select 2, Start 3, A 8, L 10, R 11
		controls = new OverlayControls(
				new DirectionPad(this, OverlayLayout.PAD, new int[]{R.drawable.game_pad, R.drawable.game_pad_handle}),
				new ActionButton(this, OverlayLayout.BUTTON_A, 8, R.drawable.game_button_a, R.drawable.game_button_a_pressed),
				new ActionButton(this, OverlayLayout.BUTTON_B, 0, R.drawable.game_button_b, R.drawable.game_button_b_pressed),
				new ActionButton(this, OverlayLayout.BUTTON_L, 10, R.drawable.game_button_l, R.drawable.game_button_l_pressed),
				new ActionButton(this, OverlayLayout.BUTTON_R, 11, R.drawable.game_button_r, R.drawable.game_button_r_pressed),
				new ActionButton(this, OverlayLayout.BUTTON_START, 3, R.drawable.game_button_start, R.drawable.game_button_start_pressed),
				new ActionButton(this, OverlayLayout.BUTTON_SELECT, 2, R.drawable.game_button_select, R.drawable.game_button_select_pressed));
		// The setting is 0..100; the controls paint with an alpha of 0..255
		controls.setAlpha(PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_vpad_alpha_key", 100) * 255 / 100);
		controls.loadTextures();
		controls.setVisible(true);

		controlView = new GLSurfaceView(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				controls.onSizeChanged(w, h);
			}
		};
		controlView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		controlView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		controlView.setZOrderOnTop(true);
		controlView.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				GLES11.glClearColor(0, 0, 0, 0);
				GLES11.glEnable(GLES11.GL_TEXTURE_2D);
				GLES11.glEnable(GLES11.GL_BLEND);
				GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
				controls.uploadTextures();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES11.glViewport(0, 0, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
				controls.draw();
			}
		});
		controlView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				engine.setInput(controls.touch(event));
				return true;
			}
		});
		((FrameLayout) findViewById(R.id.game_area)).addView(controlView);
		interstitial.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controlView.onResume();
		banner.resume();
		handler.post(frameLoop);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(frameLoop);
		controlView.onPause();
		banner.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		interstitial.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		GameMenuDialog menu = new GameMenuDialog();
		menu.setListener(this);
		menu.show(getFragmentManager(), "menu");
	}

	@Override
	public void onMenuItemClick(int id) {
		String name = new File(romFile).getName();
		if (id == R.id.item_playing_menu_screen_shot) {
			String path = saveManager.saveImage(name, frame, GameSaveManager.ImageFormat.PNG);
			Toast.makeText(this, path, Toast.LENGTH_LONG).show();
		} else if (id == R.id.item_playing_menu_save) {
			engine.saveState(saveManager.getSavePath(romFile, SaveType.KEY_STATE_SAVE_DATA, 1));
			saveManager.saveState(name, frame, 1);
		} else if (id == R.id.item_playing_menu_load) {
			engine.loadState(saveManager.getSavePath(romFile, SaveType.KEY_STATE_SAVE_DATA, 1));
		} else if (id == R.id.item_playing_menu_controller) {
			controls.setVisible(!controls.isVisible());
		} else if (id == R.id.item_playing_menu_reset) {
			engine.reset();
		} else if (id == R.id.item_playing_menu_exit) {
			engine.saveState(saveManager.getSavePath(romFile, SaveType.KEY_STATE_SAVE_DATA, 0));
			saveManager.saveState(name, frame, 0);
			controller.shutdown();
			finish();
		}
		// Cheats are off on this platform (PlatformConfig.supportsCheats() is false): the cheat
		// item has no screen to open
	}
}
