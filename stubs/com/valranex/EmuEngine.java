// Stand-in for the native emulator core (a device emulator that isn't rebuilt): it reads the ROM
// file and draws a plain 240x160 frame from the ROM's checksum, a frame count and the pressed
// input; a state file holds the checksum and the frame count.
package com.valranex;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class EmuEngine {
	public static final int WIDTH = 240, HEIGHT = 160;

	private long romCrc;
	private int frames;
	private int input;

	public static boolean checkRom(String path) {
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	/** @return false when the file can't be read */
	public boolean loadRom(String path) {
		CRC32 crc = new CRC32();
		try {
			crc.update(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			return false;
		}
		romCrc = crc.getValue();
		reset();
		return true;
	}

	public void reset() {
		frames = 0;
	}

	public void setInput(int mask) {
		input = mask;
	}

	/**
	 * Runs one frame. The frame is filled with a colour from the ROM's checksum, a white column
	 * moves one pixel a frame, and the bottom strip shows input bit i as a white cell at x = 20 * i.
	 */
	public Bitmap runFrame() {
		frames++;
		int[] pixels = new int[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int color = 0xFF000000 | (int) (romCrc & 0xFFFFFF);
				if (y >= HEIGHT - 10) {
					color = (input & (1 << (x / 20))) != 0 ? 0xFFFFFFFF : 0xFF000000;
				} else if (x == frames % WIDTH) {
					color = 0xFFFFFFFF;
				}
				pixels[y * WIDTH + x] = color;
			}
		}
		return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}

	public boolean saveState(String path) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
			out.writeLong(romCrc);
			out.writeInt(frames);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** @return false when the file can't be read or was saved from another ROM */
	public boolean loadState(String path) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			if (in.readLong() != romCrc) {
				return false;
			}
			frames = in.readInt();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
