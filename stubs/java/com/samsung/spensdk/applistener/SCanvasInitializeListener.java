package com.samsung.spensdk.applistener;

/**
 * Stand-in for the S Pen SDK's listener: told once the canvas is ready for use.
 */
public interface SCanvasInitializeListener {
	void onInitialized();
}
