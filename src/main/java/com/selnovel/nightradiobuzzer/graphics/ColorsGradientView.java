/*
 * Draws a single strip of color stops along the view's longer side, horizontal when the view is
 * wider than tall and vertical otherwise. A touch is shifted into strip coordinates, the strip is
 * rendered once into an off-screen bitmap, and the pixel at the clamped point is passed to the
 * listener as a hex string. A pair of ticks in the margins marks the chosen position along the
 * strip. Touches must come after the first draw, which creates the drawable that the bitmap is
 * painted from.
 */
package com.selnovel.nightradiobuzzer.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selnovel.nightradiobuzzer.NBDebug;

public class ColorsGradientView extends GradientView {

	/**
	 * mType is set to one of these at the first draw and picks which pair of ticks is drawn.
	 */
	private static final int HORIZONTAL = 2;
	private static final int VERTICAL = 1;

	/**
	 * Static, so the smaller values set in init apply to all instances.
	 */
	private static int MARGIN = 10;
	private static int STROKE_WIDTH = 2;
	private static boolean DEBUG = true;

	private ShapeDrawable mDrawable;
	private LinearGradient mLinearGradient = null;
	private boolean mInit = false;
	private int mBitmapX = 0;
	private int mBitmapY = 0;
	private Paint mLinePaint = null;
	private Bitmap mBitmap = null;
	private int mType = 0;
	private OnColorChangeListener onColorChangeListener = null;
	private String mColor = "";
	private StringBuilder mColorStringBuilder = null;

	public ColorsGradientView(Context context) {
		super(context);
		init();
	}

	public ColorsGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorsGradientView(Context context, AttributeSet attrs, int defStyle) {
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
		if (getContext().getResources().getDisplayMetrics().scaledDensity < 1) {
			STROKE_WIDTH = 1;
			MARGIN = 5;
		}
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(0xFFFFFFFF);
		mLinePaint.setStrokeWidth(STROKE_WIDTH);
		mColorStringBuilder = new StringBuilder();

	}

	/**
	 * Integer.toHexString is padded to six digits with no alpha added, so an opaque pixel
	 * 0xFF00FF00 gives "ff00ff00" and then "#FF00FF00", while 0x0000FF00 gives "#00FF00".
	 */
	private void setColor(int value) {
		mColorStringBuilder.setLength(0);
		mColorStringBuilder.append(Integer.toHexString(value));
		while (mColorStringBuilder.length() < 6) {
			mColorStringBuilder.insert(0, "0");
		}
		mColor = "#" + mColorStringBuilder.toString().toUpperCase();
		if (onColorChangeListener != null) {
			onColorChangeListener.onColorChange(mColor);
		}
	}

	public String getColor() {
		return mColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!mInit) {
			measure(0, 0);

			int width = getWidth() - MARGIN;
			int height = getHeight() - MARGIN;

			// Orientation is fixed at the first draw: a 300x40 view gets a horizontal strip along
			// x up to width minus MARGIN, and a 40x300 view gets a vertical one along y.
			if (getWidth() > getHeight()) {
				mType = HORIZONTAL;
				// Positions are null, so the seven stops are evenly spaced; the strip starts and
				// ends on the same red.
				mLinearGradient = new LinearGradient(0, 0, width, 0, new int[] { 0xFFFF0000, // red
						0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 }, null, Shader.TileMode.CLAMP);
			} else {
				mType = VERTICAL;
				mLinearGradient = new LinearGradient(0, 0, 0, height, new int[] { 0xFFFF0000, // red
						0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 }, null, Shader.TileMode.CLAMP);
			}
			mDrawable = new ShapeDrawable(new RectShape());
			mDrawable.getPaint().setShader(mLinearGradient);
			mInit = true;
		}

		// Bounds are set again on every draw because onTouchEvent moves them to the origin when it
		// paints the bitmap.
		mDrawable.setBounds(MARGIN, MARGIN, getWidth() - MARGIN, getHeight() - MARGIN);
		mDrawable.draw(canvas);

		// Only the coordinate along the strip is marked, as two ticks in opposite margins; before
		// any touch the stored coordinate is 0, so the ticks sit at the strip's start.
		if (mType == HORIZONTAL) {
			canvas.drawLine(mBitmapX + MARGIN, 0, mBitmapX + MARGIN, MARGIN, mLinePaint);
			canvas.drawLine(mBitmapX + MARGIN, getHeight() - MARGIN, mBitmapX + MARGIN, getHeight(), mLinePaint);
		} else {
			canvas.drawLine(0, mBitmapY + MARGIN, MARGIN, mBitmapY + MARGIN, mLinePaint);
			canvas.drawLine(getWidth() - MARGIN, mBitmapY + MARGIN, getWidth(), mBitmapY + MARGIN, mLinePaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mBitmapX = (int) event.getX() - MARGIN;
		mBitmapY = (int) event.getY() - MARGIN;

		// Redraws the whole view so the ticks follow the finger.
		invalidate();

		int bw = 0;
		int bh = 0;
		if (mBitmap == null) {
			// The bitmap is width-2*MARGIN by height-2*MARGIN, the size of the strip on screen; a
			// 300x40 view with MARGIN 10 gives 280x20.
			mBitmap = Bitmap.createBitmap(getWidth() - MARGIN * 2, getHeight() - MARGIN * 2, Bitmap.Config.ARGB_8888);
			bw = mBitmap.getWidth();
			bh = mBitmap.getHeight();
			mDrawable.setBounds(0, 0, bw, bh);
			mDrawable.draw(new Canvas(mBitmap));
		}

		// bw and bh are filled only when the bitmap has just been created, so on later touches
		// they are read from the cached bitmap.
		if (bw == 0 || bh == 0) {
			bw = mBitmap.getWidth();
			bh = mBitmap.getHeight();
		}

		// Clamp to the bitmap: in the 280-wide example, a touch at x=295 becomes 285 and then 279,
		// and a touch in the left margin becomes 0.
		if (mBitmapX < 0) {
			mBitmapX = 0;
		} else if (mBitmapX >= bw) {
			mBitmapX = bw - 1;
		}

		if (mBitmapY < 0) {
			mBitmapY = 0;
		} else if (mBitmapY >= bh) {
			mBitmapY = bh - 1;
		}

		if (mBitmapX < mBitmap.getWidth() && mBitmapY < mBitmap.getHeight() && mBitmapY >= 0) {
			setColor(mBitmap.getPixel(mBitmapX, mBitmapY));
		}

		// While DEBUG is set, every touch logs the raw and clamped point and the four corner
		// colors.
		if (DEBUG) {
			NBDebug.v("ColorGradientView.handleGetColor", String.format("rX:%s, rY:%s, X:%s, Y:%s, w:%s, h:%s", (int) event.getX(),
					(int) event.getY(), mBitmapX, mBitmapY, mBitmap.getWidth(), mBitmap.getHeight()));

			NBDebug.v(
					"ColorGradientView Corners",
					String.format("LT:%s, RT:%s, LB:%s, RB:%s", getHexColor(mBitmap.getPixel(0, 0)),
							getHexColor(mBitmap.getPixel(mBitmap.getWidth() - 1, 0)),
							getHexColor(mBitmap.getPixel(0, mBitmap.getHeight() - 1)),
							getHexColor(mBitmap.getPixel(mBitmap.getWidth() - 1, mBitmap.getHeight() - 1))));
		}
		// The event is always consumed, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Returns the sampled bitmap, which stays null until the first touch.
	 */
	public Bitmap getPixelBitmap() {
		return mBitmap;
	}
}
