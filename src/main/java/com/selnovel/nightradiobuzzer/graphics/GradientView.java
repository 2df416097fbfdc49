/*
 * Base view for the gradient pickers; it defines the callback that receives the chosen color as a
 * string and a hex formatter shared by subclasses.
 */
package com.selnovel.nightradiobuzzer.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class GradientView extends View {

	private final StringBuilder mColorStringBuilder;

	public interface OnColorChangeListener {
		void onColorChange(String color);
	}

	public GradientView(Context context) {
		super(context);
		mColorStringBuilder = new StringBuilder();
	}

	public GradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColorStringBuilder = new StringBuilder();
	}

	public GradientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mColorStringBuilder = new StringBuilder();
	}

	/**
	 * Reuses one builder per view. Opaque colors already give eight digits, so 0xFF336699 becomes
	 * "#FF336699". Shorter results are padded to six digits and prefixed with FF, so 0x00FF00
	 * becomes "#FF00FF00". Seven-digit results keep their length.
	 */
	protected String getHexColor(int color) {
		mColorStringBuilder.setLength(0);
		mColorStringBuilder.append(Integer.toHexString(color));
		while (mColorStringBuilder.length() < 6) {
			mColorStringBuilder.insert(0, "0");
		}

		if (mColorStringBuilder.length() == 6) {
			mColorStringBuilder.insert(0, "FF");
		}

		return "#" + mColorStringBuilder.toString().toUpperCase();
	}
}
