package com.samsung.spensdk.applistener;

/**
 * Stand-in for the S Pen SDK's listener: told after every change to the canvas's undo history.
 */
public interface HistoryUpdateListener {
	void onHistoryChanged(boolean undoable, boolean redoable);
}
