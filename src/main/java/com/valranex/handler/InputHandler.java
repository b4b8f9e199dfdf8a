package com.valranex.handler;

/**
 * The core's input link, owned by EmulatorController. Nothing in this build opens one, so there
 * is nothing to close when it is shut down.
 */
public class InputHandler {

	public void shutdown() {
	}
}
