/*
 * Category header drawn as a fixed graphic rather than a title: a vertical container on a dark
 * background holding an icon above a thin divider line. The container is built lazily on the first
 * getView call, and that same instance is returned for every later call, whatever convertView and
 * parent are passed.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnovel.nightradiobuzzer.free.R;

public class YahooPreferenceCategory extends PreferenceCategory {

    private ImageView mImageView = null;
    private LinearLayout mContainer = null;

    public YahooPreferenceCategory(Context context) {
	super(context);
    }

    public YahooPreferenceCategory(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public YahooPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    private void init() {
	Context c = getContext();
	// The image view doubles as the built-once flag.
	if (mImageView == null) {
	    mContainer = new LinearLayout(c);
	    mContainer.setOrientation(LinearLayout.VERTICAL);
	    mContainer.setBackgroundColor(Color.parseColor("#191919"));

	    mImageView = new ImageView(c);
	    mImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.ico_yahooweather));
	    // Padding and divider height are raw pixels: 8 above and below the icon and 2 for the
	    // line, which spans the full width.
	    mImageView.setPadding(0, 8, 0, 8);
	    mContainer.addView(mImageView);   
	    
	    LinearLayout line = new LinearLayout(c);
	    line.setBackgroundColor(Color.parseColor("#333333"));
	    line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
	    mContainer.addView(line);
	}
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
	init();
	return mContainer;
    }
}
