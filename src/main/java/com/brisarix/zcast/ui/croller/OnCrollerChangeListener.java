/*
 * Callbacks a Croller reports for progress changes and for the start and end of touch tracking.
 */
package com.brisarix.zcast.ui.croller;

public interface OnCrollerChangeListener {
	void onProgressChanged(Croller croller, int progress);
	void onStartTrackingTouch(Croller croller);
	void onStopTrackingTouch(Croller croller);
}
