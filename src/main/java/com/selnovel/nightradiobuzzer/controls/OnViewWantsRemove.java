/*
 * A callback that a parent implements to drop a child view when the child asks.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.view.View;

public interface OnViewWantsRemove {
	void removeContentView(View view);
}
