package com.valranex.output;

import android.view.MotionEvent;

/**
 * The game screen's on-screen controls, one pad and its buttons, set and read as one: their
 * alpha, shown state, and the input mask of a touch (the pad's pressedMask and one bit per
 * pressed button at its buttonId).
 */
public class OverlayControls {
	private DirectionPad pad;
	private ActionButton[] buttons;

	public OverlayControls(DirectionPad pad, ActionButton... buttons) {
		this.pad = pad;
		this.buttons = buttons;
	}

	/**
	 * @param alpha 0..255; takes effect at the next loadTextures
	 */
	public void setAlpha(int alpha) {
		pad.alpha = alpha;
		for (ActionButton button : buttons) {
			button.alpha = alpha;
		}
	}

	public void setVisible(boolean visible) {
		pad.visible = visible;
		for (ActionButton button : buttons) {
			button.enabled = visible;
		}
	}

	public boolean isVisible() {
		return pad.visible;
	}

	public void loadTextures() {
		pad.loadTextures();
		for (ActionButton button : buttons) {
			button.loadTextures();
		}
	}

	public void onSizeChanged(int width, int height) {
		pad.onSizeChanged(width, height);
		for (ActionButton button : buttons) {
			button.onSizeChanged(width, height);
		}
	}

	public void uploadTextures() {
		pad.uploadTextures();
		for (ActionButton button : buttons) {
			button.uploadTextures();
		}
	}

	public void draw() {
		pad.draw();
		for (ActionButton button : buttons) {
			button.draw();
		}
	}

	/**
	 * @return the input mask of the pointers still down after this event
	 */
	public int touch(MotionEvent event) {
		int action = event.getActionMasked();
		int lifted = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		boolean onPad = false;
		int mask = 0;

		for (ActionButton button : buttons) {
			button.pressed = false;
		}
		for (int i = 0; i < event.getPointerCount() && action != MotionEvent.ACTION_CANCEL; i++) {
			if (i == lifted) {
				continue;
			}
			int x = (int) event.getX(i), y = (int) event.getY(i);
			// handleTouch moves the handle even for a touch outside the pad, so the first touch
			// inside it is the last one handed to it
			if (!onPad && pad.visible && pad.handleTouch(x, y)) {
				onPad = true;
				pad.updateDirection();
				mask |= pad.pressedMask;
			}
			for (ActionButton button : buttons) {
				if (button.enabled && button.isTouchInside(x, y)) {
					button.pressed = true;
					mask |= 1 << button.buttonId;
				}
			}
		}
		if (!onPad) {
			pad.centerTouch();
		}
		return mask;
	}
}
