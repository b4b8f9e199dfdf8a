package com.valranex.output;

import android.content.Context;
import android.graphics.Rect;

/**
 * Places one on-screen control in the viewport: the layout id chooses the control and its corner,
 * and the control is sized as a fraction of the viewport's shorter side.
 */
public class OverlayLayout {

	/**
	 * Layout ids: which control this layout places
	 */
	public static final int PAD = 0;
	public static final int BUTTON_A = 1;
	public static final int BUTTON_B = 2;
	public static final int BUTTON_L = 3;
	public static final int BUTTON_R = 4;
	public static final int BUTTON_START = 5;
	public static final int BUTTON_SELECT = 6;

	/**
	 * Width of each control as a fraction of the viewport's shorter side, indexed by layout id
	 */
	private static final float[] WIDTHS = {0.4f, 0.15f, 0.15f, 0.2f, 0.2f, 0.2f, 0.2f};

	/**
	 * Where the control sits in the viewport, and the image-to-viewport scale
	 */
	public Rect area;
	public float scale;

	private int layoutId;

	public OverlayLayout(Context context, int layoutId) {
		this.layoutId = layoutId;
		area = new Rect();
		scale = 1.0f;
	}

	public void compute(int imageWidth, int imageHeight, int viewportWidth, int viewportHeight) {
		int shortSide = Math.min(viewportWidth, viewportHeight);
		int margin = shortSide / 40;

		// The image keeps its aspect ratio; the handle of a pad is drawn with the same scale
		scale = shortSide * WIDTHS[layoutId] / imageWidth;
		int w = (int)(imageWidth * scale);
		int h = (int)(imageHeight * scale);
		// Start and Select take the bottom row; the pad and A/B sit just above it
		int bottom = viewportHeight - margin - shortSide / 10;
		int left;
		int top = bottom - h;

		switch (layoutId) {
			case BUTTON_A:
				// Right corner, raised three quarters of its height above B
				left = viewportWidth - margin - w;
				top = bottom - h - h * 3 / 4;
				break;
			case BUTTON_B:
				left = viewportWidth - 2 * margin - 2 * w;
				break;
			case BUTTON_L:
				left = margin;
				top = margin;
				break;
			case BUTTON_R:
				left = viewportWidth - margin - w;
				top = margin;
				break;
			case BUTTON_START:
				left = viewportWidth / 2 + margin / 2;
				top = viewportHeight - margin - h;
				break;
			case BUTTON_SELECT:
				left = viewportWidth / 2 - margin / 2 - w;
				top = viewportHeight - margin - h;
				break;
			default:
				// The pad sits at the bottom-left corner
				left = margin;
				break;
		}

		area.set(left, top, left + w, top + h);
	}
}
