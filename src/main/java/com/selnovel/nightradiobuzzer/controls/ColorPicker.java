/*
 * Compound control for picking an ARGB color as a #AARRGGBB string. Choosing a color on the
 * ColorsGradientView sets the base of the ColorGradientView. Choosing there goes through setColor,
 * which formats the color with the transparency seek bar's alpha and writes it into the text
 * field. The text field's watcher is the only place where mCurrentColor and the preview background
 * change, and it changes them only for text that Color.parseColor accepts. Moving the seek bar
 * re-formats the current color with the new alpha, so every path ends in the text field.
 */
package com.selnovel.nightradiobuzzer.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.graphics.ColorGradientView;
import com.selnovel.nightradiobuzzer.graphics.ColorsGradientView;
import com.selnovel.nightradiobuzzer.graphics.GradientView;

public class ColorPicker extends LinearLayout {

	private Context mContext = null;
	private View mContentView = null;
	private ColorsGradientView mColorsGradient = null;
	private ColorGradientView mColorGradient = null;
	private EditText mColorText = null;
	private LinearLayout mSelectedColor = null;
	/**
	 * Last text that parsed as a color; it stays empty until the first valid color, which the seek
	 * bar listener checks before re-applying.
	 */
	private String mCurrentColor = "";
	private SeekBar mTransparency = null;

	public ColorPicker(Context context) {
		super(context);
		init(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context c) {
		mContext = c;
		mContentView = View.inflate(c, R.layout.control_colorpicker, null);
		addView(mContentView);

		mColorText = (EditText) findViewById(R.id.etColor);
		mColorsGradient = (ColorsGradientView) findViewById(R.id.colorsGradientView1);
		mColorsGradient.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getSpecHeightForColors()));
		mColorGradient = (ColorGradientView) findViewById(R.id.colorGradientView1);
		mColorGradient.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getSpecHeight()));
		mSelectedColor = (LinearLayout) findViewById(R.id.llColor);
		mTransparency = (SeekBar) findViewById(R.id.sbTransparency);
		// The seek bar is the alpha channel, from 0 to 255, and starts fully opaque.
		mTransparency.setMax(0xFF);
		mTransparency.setProgress(0xFF);
		mTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Re-applies the current RGB with the new alpha, once there is a current color. byUser
				// is false so the seek bar is not set again from here, which would loop back into
				// this listener.
				if (mCurrentColor.length() > 0) {
					setColor(Color.parseColor(mCurrentColor), false);
				}
			}
		});

		mColorsGradient.setOnColorChangeListener(new GradientView.OnColorChangeListener() {
			@Override
			public void onColorChange(String color) {
				mColorGradient.setBaseColor(Color.parseColor(color));
			}
		});

		mColorGradient.setOnColorChangeListener(new GradientView.OnColorChangeListener() {
			@Override
			public void onColorChange(String color) {
				setColor(Color.parseColor(color));
			}
		});

		mColorText.addTextChangedListener(new TextChangeWatcher(mSelectedColor));
	}

	private int getSpecHeight() {
		// Picks a base height by density bucket and scales it to pixels: a scaledDensity of 1.5
		// gives 180 × 1.5 = 270, while 0.75 gives 80 × 0.75 = 60.
		float density = mContext.getResources().getDisplayMetrics().scaledDensity;
		int spec = 140;
		if (density < 1) {
			spec = 80;
		} else if (density == 1) {
			spec = 140;
		} else {
			spec = 180;
		}
		return (int) (spec * density);
	}

	private int getSpecHeightForColors() {
		float density = mContext.getResources().getDisplayMetrics().scaledDensity;
		// The base is 50 below density 1 and 60 otherwise, so a density of 2 gives 120 pixels.
		int spec = 60;
		if (density < 1) {
			spec = 50;
		} else if (density == 1) {
			spec = 60;
		} else {
			spec = 60;
		}
		return (int) (spec * density);
	}

	public void setColor(int color) {
		// Keeps the current seek bar alpha; any alpha in the given int is replaced.
		setColor(getHexColor(color, mTransparency.getProgress()));
	}

	public void setColor(int color, int alpha) {
		// Uses the given alpha, and because byUser stays true the seek bar is moved to match it.
		setColor(getHexColor(color, alpha));
	}

	protected void setColor(int color, boolean byUser) {
		setColor(getHexColor(color, mTransparency.getProgress()), byUser);
	}

	public void setColor(String color) {
		setColor(color, true);
	}

	protected void setColor(String color, boolean byUser) {
		// The text is set first so that the watcher has already stored the new mCurrentColor when
		// moving the seek bar fires onProgressChanged, which then re-applies this same color.
		mColorText.setText(color);
		if (byUser) {
			mTransparency.setProgress(Color.alpha(Color.parseColor(color)));
		}
	}

	public String getSelectedColor() {
		return mCurrentColor;
	}

	public int getSelectedColorInt() {
		// mCurrentColor only ever holds text that Color.parseColor accepted, so this parse
		// succeeds once any color has been set.
		return Color.parseColor(mCurrentColor);
	}

	/**
	 * RGB is padded to 6 hex digits, a longer value loses its alpha digits, and the given alpha is
	 * put in front, padded to 2 digits. For example, 0xFF00FF00 with alpha 128 becomes "ff00ff00",
	 * then "00ff00", then "#8000FF00".
	 */
	private String getHexColor(int color, int alpha) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toHexString(color));
		while (sb.length() < 6) {
			sb.insert(0, "0");
		}
		if (sb.length() > 6) {
			sb.delete(0, sb.length() - 6); // remove alpha
		}
		sb.insert(0, Integer.toHexString(alpha));
		// An alpha of 10 gives the single digit "a", which this pads to "0a" in front of the six
		// RGB digits.
		while (sb.length() < 8) {
			sb.insert(0, "0");
		}
		return "#" + sb.toString().toUpperCase();

	}

	private final class TextChangeWatcher implements TextWatcher {

		View mView = null;

		public TextChangeWatcher(View view) {
			mView = view;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Half-typed or invalid text fails to parse and is ignored, which leaves the preview
			// and mCurrentColor at the last valid color.
			try {
				String str = s.toString();
				int c = Color.parseColor(str);
				mView.setBackgroundColor(c);
				mCurrentColor = str;
			} catch (Exception e) {
				// ignore
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
