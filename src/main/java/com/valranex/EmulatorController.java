/*
 * Holds a context, optional video and input handlers and a listener, all null after construction;
 * shutdown stops whichever of the two handlers has been set and skips any that are null.
 */
package com.valranex;

import android.content.Context;

import com.valranex.handler.InputHandler;
import com.valranex.handler.VideoHandler;

public class EmulatorController {
	private int defaultPort = 51111;
	private final int PORT = 51111;
	private VideoHandler videoHandler;
	private InputHandler inputHandler;
	private Context context;
	private Listener listener;

	public EmulatorController(Context context) {
		this.context = context;
		videoHandler = null;
		inputHandler = null;
		listener = null;
	}

	public void shutdown() {
		if (videoHandler != null) {
			videoHandler.shutdown();
		}
		if (inputHandler != null) {
			inputHandler.shutdown();
		}
	}

	public interface Listener {
	}
}
