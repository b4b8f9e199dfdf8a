package com.valranex.output;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

/**
 * One on-screen button with a normal and a pressed texture, placed by an OverlayLayout and drawn
 * with OpenGL ES 1.1.
 */
public class ActionButton {

	/**
	 * Constant values
	 */
	private final int STATE_NORMAL = 0;
	private final int STATE_PRESSED = 1;

	/**
	 * The context in which this view is created
	 */
	private Context context;

	/**
	 * The button graphic elements
	 */
	private int[] resourceIds;
	private Bitmap[] bitmaps;
	private Rect bounds;
	private int[] textureIds;

	/**
	 * The button layout information
	 */
	protected OverlayLayout layout;

	/**
	 * The identifier associated to this button
	 */
	protected int buttonId;

	/**
	 * The identifiers of the pointers in touch state associated to this button
	 */
	protected int[] touchIds;

	/**
	 * State of this button
	 */
	protected int state;

	/**
	 * Activation state of this control button
	 */
	protected boolean enabled;

	/**
	 * Touchable state of this control button
	 */
	protected boolean touchable;

	/**
	 * Touch state of this control button
	 */
	protected boolean pressed;

	/**
	 * Transparency of this control button
	 */
	protected int alpha;

	/**
	 * Viewport height
	 */
	private int screenHeight;

	/**
	 * Creates a control button
	 * @param context
	 * @param layoutId
	 * @param buttonId
	 * @param normalResId
	 * @param pressedResId
	 */
	public ActionButton(Context context, int layoutId, int buttonId, int normalResId, int pressedResId) {
		// Register application context
		this.context = context;
		this.buttonId = buttonId;

		// Initialize all members & arrays
		bitmaps = new Bitmap[2];
		resourceIds = new int[2];
		textureIds = new int[2];
		resourceIds[0] = normalResId;
		resourceIds[1] = pressedResId;
		enabled = false;
		touchable = false;
		// Starts as STATE_PRESSED; draw uses the pressed flag, not this field, to choose a
		// texture.
		state = STATE_PRESSED;
		touchIds = new int[]{-1,-1};
		alpha = 100;
		screenHeight = 0;

		// No assigned texture yet
		bounds = null;

		// Initialize display layout
		layout = new OverlayLayout(this.context, layoutId);
	}

	private int nextPowerOfTwo(int value) {
		for(int power=2; ; power*=2) {
			// Starts at 2, so 1 maps to 2; 100 maps to 128. A value above 2^30 would overflow the
			// int and never return.
			if(value<=power) {
				return power;
			}
		}
	}

	private Bitmap withAlpha(Bitmap bitmap) {
		Bitmap originalBitmap = bitmap;

		// Instantiate a new bitmap - ARGB_8888 for better quality
		Bitmap transBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas transBitmapCanvas = new Canvas(transBitmap);

		// Initialize a paint object to draw
		Paint transPaint = new Paint();
		Rect sourceRect = new Rect(0, 0, transBitmap.getWidth(), transBitmap.getHeight());
		Rect destRect = new Rect(0, 0, transBitmap.getWidth(), transBitmap.getHeight());

		// Draw original bitmap to new bitmap with transparency
		transPaint.setAlpha(alpha);
		// Redraws the bitmap with the paint alpha, so alpha must be set before loadTextures to
		// take effect.
		transBitmapCanvas.drawBitmap(originalBitmap, sourceRect, destRect, transPaint);

		return transBitmap;
	}

	private int uploadTexture(Bitmap bitmap) {
		// Generate texture and bind it
		int[] tmpTexture = new int[1];
		GLES11.glGenTextures(1, tmpTexture, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, tmpTexture[0]);

		// Assign texture the right bitmap content
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);

		// Assign cropping & tiling properties
		final int[] tmpCrop = new int[] { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
		// A negative crop height flips the image vertically, since glDrawTexiOES reads rows from
		// the bottom.
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, tmpCrop, 0);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, (float)GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, (float)GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, (float)GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, (float)GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

		return tmpTexture[0];
	}

	public void loadTextures() {
		// Initialize pressed state
		pressed = false;

		// Check that input images were correctly registered
		if((resourceIds[0]==0)||(resourceIds[1]==0)) {
			// With a missing resource bounds stays null, and onSizeChanged would then fail, so it
			// needs both ids set.
			return;
		}

		// Instantiate some rendering options
		BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
		sizeOptions.inScaled = false;

		// Load and decode
		Bitmap inputBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[0], sizeOptions);

		// Compute actual size to use in viewport
		bounds = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

		// Compute target size in memory - OpenGl needs power of two images
		int pixelWidth = nextPowerOfTwo(inputBitmap.getWidth());
		int pixelHeight = nextPowerOfTwo(inputBitmap.getHeight());

		// Create background bitmap according to control size
		bitmaps[0] = Bitmap.createScaledBitmap(inputBitmap, pixelWidth, pixelHeight, true);
		// A power-of-two image comes back as the same bitmap, which is kept
		if(bitmaps[0]!=inputBitmap) inputBitmap.recycle();

		// Apply transparency
		bitmaps[0] = withAlpha(bitmaps[0]);

		// Load and decode
		inputBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[1], sizeOptions);

		// Create pressed bitmap according to control size
		bitmaps[1] = Bitmap.createScaledBitmap(inputBitmap, pixelWidth, pixelHeight, true);
		// A power-of-two image comes back as the same bitmap, which is kept
		if(bitmaps[1]!=inputBitmap) inputBitmap.recycle();

		// Apply transparency
		bitmaps[1] = withAlpha(bitmaps[1]);
	}

	public void onSizeChanged(int viewportWidth, int viewportHeight) {
		// Save viewport height
		screenHeight = viewportHeight;

		// Compute layout according to configuration
		layout.compute(bounds.width(), bounds.height(), viewportWidth, viewportHeight);
	}

	public void uploadTextures() {
		// Import bitmaps into textures to be used in viewport
		for(int i=0;i<=1;i++) {
			if(bitmaps[i]!=null) {
				textureIds[i] = uploadTexture(bitmaps[i]);
			}
		}
	}

	/**
	 * Only tests the area; pressed and touchIds are not changed here.
	 */
	public boolean isTouchInside(int x, int y) {
		boolean isPressed = false;

		// Ensure this button has a layout
		if(layout.area==null) return false;

		// Check if touch occured physically inside the button
		if(layout.area.contains(x, y)) {
			isPressed = true;
		}

		return isPressed;
	}

	public void releaseTextures() {
		// Return all textures handles to OpenGl
		for(int i=0;i<=1;i++) {
			if(textureIds[i]!=0) {
				GLES11.glDeleteTextures(1, new int[]{textureIds[i]}, 0);
				textureIds[i] = 0;
			}
		}
	}

	public void draw() {
		// Disabled buttons and an empty or unset area draw nothing, even when textures are loaded.
		if((layout.area==null)||(layout.area.isEmpty())||(enabled!=true)) {
			return;
		}

		// Select the right texture and draw it
		int texture;
		if(pressed) {
			texture = textureIds[1];
		} else {
			texture = textureIds[0];
		}
		if(texture!=0){
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
			// The y coordinate is converted from top-down view space to OpenGL's bottom-up
			// viewport with screenHeight.
			GLES11Ext.glDrawTexiOES(layout.area.left, screenHeight-layout.area.top-layout.area.height(), 0, layout.area.width(), layout.area.height());
		}
	}
}
