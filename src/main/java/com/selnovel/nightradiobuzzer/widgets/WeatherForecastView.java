/*
 * Shows one forecast day (day name, description, temperature range and condition picture) in a
 * layout inflated once into this frame. The owning view supplies data through setForecast and
 * switches the look with setDayMode or setNightMode. Each mode applies a style's text colour and
 * shadow, then any user colour stored earlier by setDayTextColor or setNightTextColor. The three
 * text views share one array, so styling always reaches all of them together.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.datamodel.Weather;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

public class WeatherForecastView extends FrameLayout {
    private View mContentView;

    private TextView mDay;
    private TextView mDescription;

    private TextView mTemperature;
    private ImageView mImage;

    /**
     * Holds the three text views that style and user colour changes apply to; the image is not in
     * it.
     */
    private TextView[] mDayModeView;

    /**
     * A value of 0 means no user colour, so the style's own colour is kept.
     */
    private int mDayTextColorUser;
    private int mNightTextColorUser;

    private int mImageDayAlpha;
    private int mImageNightAlpha;

    public WeatherForecastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WeatherForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public WeatherForecastView(Context context) {
        super(context);
        init();
    }

    /**
     * Each constructor calls this once; the null check keeps the layout from being inflated and
     * added twice.
     */
    private void init() {
        if (mContentView == null) {
            mContentView = View.inflate(getContext(), R.layout.widget_weather_forecast, null);
            mDay = mContentView.findViewById(R.id.tvDayName);
            mDescription = mContentView.findViewById(R.id.tvDescription);
            mTemperature = mContentView.findViewById(R.id.tvTemperatureForecast);
            mImage = mContentView.findViewById(R.id.ivLogo);
            // Alpha is on a 0 to 255 scale, so 191 draws the picture at about 75% opacity.
            mImage.setAlpha(191);
            mDayModeView = new TextView[] { mDay, mDescription, mTemperature };

            addView(mContentView);
        }
    }

    /**
     * Sets the scale type to FIT_START whatever gravity value is passed.
     */
    public void setGravity(int value) {
        mDay.setGravity(value);
        mDescription.setGravity(value);
        mTemperature.setGravity(value);
        mImage.setScaleType(ScaleType.FIT_START);
    }

    /**
     * A null day clears the day name instead of formatting it.
     */
    public void setForecast(Weather.Forecast f, boolean isDay) {
        mDay.setText(f.Day != null ? StringUtils.getFulldayName(getContext(), f.Day) : null);

        mDescription.setText(f.Text);

        // Equal bounds collapse to one value, e.g. low 5 and high 5 give "5°", while 3 and 8 give
        // "3° - 8°".
        if (f.iLow == f.iHigh) {
            mTemperature.setText(String.format("%s°", f.iLow));
        } else {
            mTemperature.setText(String.format("%s° - %s°", f.iLow, f.iHigh));
        }
        int id = MainUtils.getPictureId(isDay, f.Code);
        mImage.setImageResource(id);
    }

    public void setNightMode() {
        TypedArray a = getContext().obtainStyledAttributes(R.style.timeNightX, R.styleable.LightStyle);
        setStyle(a);
        a.recycle();
        // The user colour is applied after the style so that it overrides the style's text colour.
        if (mNightTextColorUser != 0) {
            for (TextView tv : mDayModeView) {
                tv.setTextColor(mNightTextColorUser);
            }
        }
    }

    public void setDayMode() {
        TypedArray a = getContext().obtainStyledAttributes(R.style.timeDaylightX, R.styleable.LightStyle);
        setStyle(a);
        a.recycle();
        if (mDayTextColorUser != 0) {
            for (TextView tv : mDayModeView) {
                tv.setTextColor(mDayTextColorUser);
            }
        }
    }

    /**
     * Only stored here; it takes effect on the next setDayMode call.
     */
    public void setDayTextColor(int color) {
        mDayTextColorUser = color;
        mImageDayAlpha = Color.alpha(mDayTextColorUser);
    }

    public void setNightTextColor(int color) {
        mNightTextColorUser = color;
        mImageNightAlpha = Color.alpha(mNightTextColorUser);
    }

    /**
     * Reads only the attributes the style defines. Any that are absent stay 0, so a style without
     * textColor gives colour 0, and radius 0 removes the shadow.
     */
    private void setStyle(TypedArray a) {

        int attr;
        int textColor = 0;
        int shadowColor = 0;
        int dx = 0;
        int dy = 0;
        int radius = 0;

        int cnt = a.getIndexCount();

        // indices into R.styleable.LightStyle
        for (int i = 0; i < cnt; i++) {
            attr = a.getIndex(i);

            switch (attr) {
                case 4: // textColor
                    textColor = a.getColor(4, -1);
                    break;
                case 1: // shadowDx
                    dx = a.getInt(1, 1);
                    break;
                case 2: // shadowDy
                    dy = a.getInt(2, 1);
                    break;
                case 3: // shadowRadius
                    radius = a.getInt(3, 1);
                    break;
                case 0: // shadowColor
                    shadowColor = a.getColor(0, -1);
                    break;

            }
        }
        for (TextView tv : mDayModeView) {
            tv.setTextColor(textColor);
            tv.setShadowLayer(radius, dx, dy, shadowColor);
        }
    }
}
