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

public class DirectionPad
{
	/**
	 * A log tag to identify the logs produced by this class
	 */
	private final String tag = DirectionPad.class.getSimpleName();

	/**
	 * Constant values
	 */
	// none constant
	private final int DIR_NONE = 0;
	// straight positions
	private final int DIR_UP = 1;
	private final int DIR_UP_ALT = 1;
	private final int DIR_RIGHT = 2;
	private final int DIR_DOWN = 3;
	private final int DIR_LEFT = 4;
	// corners
	private final int DIR_UP_RIGHT = 5;
	private final int DIR_DOWN_RIGHT = 6;
	private final int DIR_DOWN_LEFT = 7;
	private final int DIR_UP_LEFT = 8;

	/**
	 * The context in which this view is created
	 */
	private Context context;

	/**
	 * The pad graphic elements
	 */
	private int[] resourceIds;
	private Bitmap[] bitmaps;
	private Rect[] bounds;
	private int[] textureIds;

	/**
	 * The pad layout information
	 */
	protected OverlayLayout layout;
	private int zoneWidth, zoneHeight;
	private int offsetX, offsetY;

	/**
	 * The identifier of the pointer associated to this pad
	 */
	protected int activePointer;

	/**
	 * The position of the pointer associated to this pad
	 */
	private int touchX, touchY;

	/**
	 * The direction of the pad according to the touch position
	 */
	protected int direction, lastDirection;

	/**
	 * Mask value of the active direction
	 */
	protected int pressedMask;

	/**
	 * Mask values of all directions
	 */
	private int[] directionMasks;

	/**
	 * Activation state of this direction pad
	 */
	protected boolean visible;

	/**
	 * Transparency of this direction pad
	 */
	protected int alpha;

	/**
	 * Viewport height
	 */
	private int screenHeight;

	/**
	 * Creates a direction pad
	 * @param context
	 * @param layoutType
	 * @param resources - array of 2 elements DrawableId: pad, handle
	 */
	public DirectionPad(Context context, int layoutType, int[] resources) {
		// Register application context
		this.context = context;

		// Initialize all members & arrays
		pressedMask = DIR_NONE;
		bitmaps = new Bitmap[resources.length];
		resourceIds = new int[resources.length];
		textureIds = new int[resources.length];

		for(int i=0;i<resources.length;i++) {
			resourceIds[i] = resources[i];
		}

		activePointer = -1;
		// Indexed by the DIR_ constants, so entry order must match them: up 16, right 128, down
		// 32, left 64, and each corner is the sum of its two sides, for example up-right 144 = 16
		// + 128.
		directionMasks = new int[]{0,16,128,32,64,144,160,96,80};
		visible = false;
		alpha = 100;

		// No assigned texture yet
		screenHeight = 0;
		bounds = null;

		// Clear all geometry information
		zoneWidth = 0;
		zoneHeight = 0;
		touchX = 0;
		touchY = 0;
		offsetX = 0;
		offsetY = 0;

		// Initialize display zones
		layout = new OverlayLayout(this.context, layoutType);
	}

	private int nextPowerOfTwo(int value) {
		// Starts at 2, so 1 maps to 2; 100 maps to 128 and 128 stays 128. A value above 2^30 would
		// overflow the int and never return.
		for(int power=2; ; power*=2) {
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
		// The crop rectangle starts at the bottom row with a negative height, which flips the
		// image vertically for glDrawTexiOES.
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, tmpCrop, 0);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, (float)GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, (float)GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, (float)GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, (float)GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

		return tmpTexture[0];
	}

	public void loadTextures() {
		// Reset direction state
		direction = DIR_NONE;
		lastDirection = DIR_NONE;

		// Check that input images were correctly registered
		for(int i=0;i<resourceIds.length;i++) {
			// A zero resource id aborts loading, leaving bounds null, so onSizeChanged must not be
			// called in that case.
			if(resourceIds[i]==0) {
				return;
			}
		}

		// Instantiate some rendering options
		BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
		sizeOptions.inScaled = false;

		// Extract bounds from background image, and store content of all images
		bounds = new Rect[2];

		// Only the first two resources are decoded, pad then handle; a longer array leaves its
		// extra bitmaps null, and uploadTextures skips null entries.
		for(int i=0;i<=1;i++) {
			// Load and decode
			Bitmap inputBitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[i], sizeOptions);

			// Compute actual size to use in viewport
			bounds[i] = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

			// Compute target size in memory - OpenGl needs power of two images
			int pixelWidth = nextPowerOfTwo(inputBitmap.getWidth());
			int pixelHeight = nextPowerOfTwo(inputBitmap.getHeight());

			// Create background bitmap according to pad dimensions
			bitmaps[i] = Bitmap.createScaledBitmap(inputBitmap, pixelWidth, pixelHeight, true);
			// A power-of-two image comes back as the same bitmap, which is kept
			if(bitmaps[i]!=inputBitmap) inputBitmap.recycle();

			// Apply transparency
			bitmaps[i] = withAlpha(bitmaps[i]);
		}
	}

	public void onSizeChanged(int viewportWidth, int viewportHeight) {
		// Save viewport height
		screenHeight = viewportHeight;

		// Compute layout according to configuration
		layout.compute(bounds[0].width(), bounds[0].height(), viewportWidth, viewportHeight);

		// Compute offset for direction detection
		offsetX = layout.area.width() / 16 / 2;
		offsetY = layout.area.height() / 16 / 2;

		// Compute zone dimensions from layout dimensions (4 zones)
		zoneWidth = layout.area.width();
		zoneHeight = layout.area.height();
		// A zone is a quarter of the area, so the straight-direction bands below are a quarter
		// wide: 256 wide gives zoneWidth 64 and a band of x from 96 to 160.
		zoneWidth /= 4;
		zoneHeight /= 4;

		centerTouch();
	}

	public void uploadTextures() {
		// Import bitmaps into textures to be used in viewport
		for(int i=0;i<bitmaps.length;i++) {
			if(bitmaps[i]!=null) {
				textureIds[i] = uploadTexture(bitmaps[i]);
			}
		}
	}

	public boolean handleTouch(int x, int y) {
		boolean isPressed = false;

		// Remember current touch position
		touchX = x;
		touchY = y;

		// Check that touch occures in the right zone
		if(layout.area!=null) {
			if(layout.area.contains(touchX, touchY)) {
				isPressed = true;
			}
			else {
				// Correct input values
				if(touchX<layout.area.left) {
					touchX = layout.area.left;
				}
				if(touchX>layout.area.right) {
					touchX = layout.area.right;
				}
				if(touchY<layout.area.top) {
					touchY = layout.area.top;
				}
				if(touchY>layout.area.bottom) {
					touchY = layout.area.bottom;
				}
			}
		}

		return isPressed;
	}

	public void releaseTextures() {
		// Return all textures handles to OpenGl
		for(int i=0;i<textureIds.length;i++) {
			if(textureIds[i]!=0) {
				GLES11.glDeleteTextures(1, new int[]{textureIds[i]}, 0);
				textureIds[i] = 0;
			}
		}
	}

	public boolean updateDirection() {
		// Reset direction information
		direction = DIR_NONE;
		pressedMask = directionMasks[direction];

		// Compute touch position in local coordinates
		int x = touchX - layout.area.left;
		int y = touchY - layout.area.top;

		// Compute several base parameters
		int centerX = layout.area.width();
		int centerY = layout.area.height();
		centerX /= 2;
		centerY /= 2;

		// Ignore touches inside the central dead zone
		if(centerX-offsetX<=x&&x<=centerX+offsetX&&centerY-offsetY<=y&&y<=centerY+offsetY) {
			return false;
		}

		// Compute complex parameters
		int offX = zoneWidth / 2;
		int offY = zoneHeight / 2;

		// Is touch inside the central column ?
		if(centerX-offX<=x&&x<=centerX+offX) {
			// Is top touched ?
			if(centerY>y) {
				direction = DIR_UP;
			}
			else
			{
				// A touch exactly on the center line leaves DIR_NONE and falls through to the next
				// test.
				if(centerY<y) {
					direction = DIR_DOWN;
				}
			}
			lastDirection = direction;

			// Compute direction mask
			if(direction!=DIR_NONE) {
				pressedMask = directionMasks[direction];
				return true;
			}
		}

		// Is touch inside the central row ?
		if(centerY-offY<=y&&y<=centerY+offY) {
			// Is left touched ?
			if(centerX>x) {
				direction = DIR_LEFT;
			}
			else
			{
				if(centerX<x) {
					direction = DIR_RIGHT;
				}
			}
			lastDirection = direction;

			// Compute direction mask
			if(direction!=DIR_NONE) {
				pressedMask = directionMasks[direction];
				return true;
			}
		}

		// Outside both bands the touch is a diagonal, chosen by which quadrant it lies in around
		// the center.
		if(centerY>y) {
			if(centerX>x) {
				direction = DIR_UP_LEFT;
			}
			else {
				direction = DIR_UP_RIGHT;
			}
			lastDirection = direction;
			pressedMask = directionMasks[direction];
			return true;
		}

		if(centerX>x) {
			direction = DIR_DOWN_LEFT;
		}
		else {
			direction = DIR_DOWN_RIGHT;
		}
		lastDirection = direction;
		pressedMask = directionMasks[direction];

		return true;
	}

	public void centerTouch() {
		touchX = layout.area.centerX();
		touchY = layout.area.centerY();
	}

	public void draw()
	{
		if((layout.area==null)||(layout.area.isEmpty())||(visible!=true)) {
			return;
		}

		int texture;

		// Display pad background at top-left
		texture = textureIds[0];
		if(texture!=0){
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
			// OpenGL draw coordinates start at the bottom of the viewport, so the top edge is
			// converted with screenHeight.
			GLES11Ext.glDrawTexiOES(layout.area.left, screenHeight-layout.area.top-layout.area.height(), 0, layout.area.width(), layout.area.height());
		}

		// Display pad handle according to last position
		texture = textureIds[1];
		if(texture!=0) {
			// Compute handle width & height & top-left location
			int x = touchX, y = touchY;
			// The handle is drawn at its source size times the layout scale, centered on the last
			// touch.
			int width = (int)(bounds[1].width()*layout.scale), height = (int)(bounds[1].height()*layout.scale);
			int left = x-width/2, top = y-height/2;

			// Draw handle at correct position
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
			GLES11Ext.glDrawTexiOES(left, screenHeight-top-height, 0, width, height);
		}
	}
}
