/*
 * A view that asks a parent listener, given to it beforehand, to remove it.
 */
package com.selnovel.nightradiobuzzer.controls;

public interface RemoveableView {
	
	void setParentRemoveListener(OnViewWantsRemove listener);
	
	void removeMe();

}
