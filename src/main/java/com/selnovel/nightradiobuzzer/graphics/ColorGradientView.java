/*
 * Draws a rectangle shaded from white on the left to a base color on the right, darkening toward
 * black from top to bottom, and lets the user pick a color from it by touch. A touch is shifted
 * into rectangle coordinates, the rectangle is rendered once into an off-screen bitmap, and the
 * pixel under the clamped point becomes the selection, reported to the listener as a hex string
 * and marked by ticks in the margins. setBaseColor discards the shaders and bitmap so both are
 * rebuilt, and reports the base color itself. onDraw must run before touches are handled, since it
 * creates the drawable that the bitmap is painted from.
 */
package com.selnovel.nightradiobuzzer.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selnovel.nightradiobuzzer.NBDebug;

public class ColorGradientView extends GradientView {

	/**
	 * Inset on every side of the gradient; the border strip holds the position ticks. These fields
	 * are static, so the values set in init apply to all instances.
	 */
	private static int MARGIN = 10;
	private static int STROKE_WIDTH = 2;
	private static boolean DEBUG = false;

	private ShapeDrawable mDrawable;
	private LinearGradient mLinearGradient = null;
	private boolean mInit = false;
	private int mBitmapX = 0;
	private int mBitmapY = 0;
	private Paint mLinePaint = null;
	private Bitmap mBitmap = null;
	private OnColorChangeListener onColorChangeListener = null;
	private String mColor = "";
	private LinearGradient mLinGradBase = null;

	public ColorGradientView(Context context) {
		super(context);
		init();
	}

	public ColorGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorGradientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * @param onColorChangeListener
	 *            the onColorChangeListener to set
	 */
	public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
		this.onColorChangeListener = onColorChangeListener;
	}

	private void init() {
		// On screens with a scaled density below 1, the line width drops from 2 to 1 and the
		// margin from 10 to 5.
		if (getContext().getResources().getDisplayMetrics().scaledDensity < 1) {
			STROKE_WIDTH = 1;
			MARGIN = 5;
		}
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(0xFFFFFFFF);
		mLinePaint.setStrokeWidth(STROKE_WIDTH);
	}

	/**
	 * Formats the ARGB pixel as "#AARRGGBB" through getHexColor and notifies the listener on every
	 * call, even when the color is unchanged.
	 */
	private void setColor(int value) {
		mColor = getHexColor(value);
		if (onColorChangeListener != null) {
			onColorChangeListener.onColorChange(mColor);
		}
	}

	private int mBaseColor = 0xFFFF0000;

	public void setBaseColor(int color) {
		// Clearing mInit makes the next onDraw rebuild the shaders with the new base color.
		mBaseColor = color;
		mInit = false;
		invalidate();
		// The cached bitmap still holds the old gradient, so it is recycled and dropped; the next
		// touch renders a fresh one.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		// Ticks stay hidden until the next touch, because the old point no longer matches the new
		// gradient.
		mDrawAxis = false;
		// The base color becomes the reported selection: setBaseColor(0xFFFF0000) reports
		// "#FFFF0000".
		setColor(color);
	}

	public String getColor() {
		return mColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Shaders are built once per reset, from the size the view has at that draw.
		if (!mInit) {
			measure(0, 0);

			int width = getWidth() - MARGIN;
			// Vertical factor runs from white at the top to black at the bottom of the view.
			mLinGradBase = new LinearGradient(0, 0, 0, getHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
			// Horizontal factor runs from white at the left to the base color over the width minus
			// MARGIN.
			mLinearGradient = new LinearGradient(0, 0, width, 0, new int[] { 0xFFFFFFFF, mBaseColor }, null, Shader.TileMode.CLAMP);
			mDrawable = new ShapeDrawable(new RectShape());
			// MULTIPLY combines the two factors, so the top row runs from white to the base color
			// and lower rows darken toward black; with red as the base, the top-right corner is
			// red and a point halfway down on the right is a darker red.
			mComposeShader = new ComposeShader(mLinearGradient, mLinGradBase, PorterDuff.Mode.MULTIPLY);
			mDrawable.getPaint().setShader(mComposeShader);
			mInit = true;
		}

		// Bounds are set again on every draw because handleTouchEvent moves them to the bitmap
		// origin when it paints the cache.
		mDrawable.setBounds(MARGIN, MARGIN, getWidth() - MARGIN, getHeight() - MARGIN);
		mDrawable.draw(canvas);

		if (DEBUG) {
			// border
			canvas.drawLine(0, 0, getWidth(), 0, mLinePaint);
			canvas.drawLine(0, 0, 0, getHeight(), mLinePaint);
			canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mLinePaint);
			canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), mLinePaint);
		}

		// Ticks are drawn only in the margins: short vertical lines above and below the rectangle
		// at the chosen x, and horizontal ones left and right of it at the chosen y, each shifted
		// back by MARGIN into view coordinates.
		if (mBitmap != null && mDrawAxis) {

			// x - axis
			canvas.drawLine(mBitmapX + MARGIN, 0, mBitmapX + MARGIN, MARGIN, mLinePaint);
			canvas.drawLine(mBitmapX + MARGIN, getHeight() - MARGIN + 1, mBitmapX + MARGIN, getHeight(), mLinePaint);
			// y - axis
			canvas.drawLine(0, mBitmapY + MARGIN, MARGIN - 1, mBitmapY + MARGIN, mLinePaint);
			canvas.drawLine(getWidth() - MARGIN + 1, mBitmapY + MARGIN, getWidth(), mBitmapY + MARGIN, mLinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The gradient is drawn inset by MARGIN, so the touch is shifted into its coordinates.
			mBitmapX = (int) event.getX() - MARGIN;
			mBitmapY = (int) event.getY() - MARGIN;
			handleTouchEvent(mBitmapX, mBitmapY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning true keeps the move and up events of the same gesture coming to this view.
		return true;
	}

	private boolean mDrawAxis = false;
	private ComposeShader mComposeShader = null;

	private void handleTouchEvent(int x, int y) {
		// A view that has not been laid out has no area to sample from.
		if (getWidth() == 0 && getHeight() == 0) {
			return;
		}

		invalidate(0, 0, getWidth(), MARGIN);

		// The gradient is rendered off-screen once and then sampled with getPixel; the bitmap is
		// width+1-2*MARGIN by height+1-2*MARGIN, so a 200x100 view with MARGIN 10 gives 181x81.
		if (mBitmap == null) {
			int dMargin = MARGIN * 2;
			mBitmap = Bitmap.createBitmap(getWidth() + 1 - dMargin, getHeight() + 1 - dMargin, Bitmap.Config.ARGB_8888);
			mDrawable.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mDrawable.draw(new Canvas(mBitmap));
		}

		// Clamping works on the fields and keeps the sample inside the bitmap; the x and y
		// parameters are used only for logging. In the 181-wide example, a touch at x=195 becomes
		// 185 and is clamped to 180, and a touch in the left margin becomes 0.
		if (mBitmapX < 0) {
			mBitmapX = 0;
		}

		if (mBitmapX >= mBitmap.getWidth()) {
			mBitmapX = mBitmap.getWidth() - 1;
		}

		if (mBitmapY < 0) {
			mBitmapY = 0;
		}

		if (mBitmapY >= mBitmap.getHeight()) {
			mBitmapY = mBitmap.getHeight() - 1;
		}

		// Ticks show from the first touch onward, until setBaseColor hides them.
		mDrawAxis = true;
		if (DEBUG) {
			NBDebug.v("ColorGradientView.handleGetColor", String.format("rX:%s, rY:%s, X:%s, Y:%s, w:%s, h:%s", x, y, mBitmapX, mBitmapY,
					mBitmap.getWidth(), mBitmap.getHeight()));
		}
		handleGetColor();
	}

	private void handleGetColor() {
		if (mBitmap != null) {
			// Sampling the cached bitmap gives the color exactly as drawn, including the MULTIPLY
			// blend, without recomputing the gradients.
			setColor(mBitmap.getPixel(mBitmapX, mBitmapY));
			if (DEBUG) {
				NBDebug.v(
						"ColorGradientView Corners",
						String.format("LT:%s, RT:%s, LB:%s, RB:%s", getHexColor(mBitmap.getPixel(0, 0)),
								getHexColor(mBitmap.getPixel(mBitmap.getWidth() - 1, 0)),
								getHexColor(mBitmap.getPixel(0, mBitmap.getHeight() - 1)),
								getHexColor(mBitmap.getPixel(mBitmap.getWidth() - 1, mBitmap.getHeight() - 1))));
			}
		}
	}

	/**
	 * Returns the sampled bitmap, which is null before the first touch and after setBaseColor.
	 */
	public Bitmap getPixelBitmap() {
		return mBitmap;
	}

}
