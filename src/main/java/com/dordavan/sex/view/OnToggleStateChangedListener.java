/*
 * Callback told which side a toggle has settled on after a change.
 */
package com.dordavan.sex.view;

public interface OnToggleStateChangedListener {

	public void onToggleStateChanged(boolean currentState);
}
