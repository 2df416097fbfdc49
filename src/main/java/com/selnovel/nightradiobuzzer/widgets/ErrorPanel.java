/*
 * A status panel inflated from widget_errorpanel, with a blinking error icon and four state icons
 * for internet, Wi-Fi, radio and power. Construction starts the fade animation on the error icon,
 * dims all four state icons to a low alpha, and then raises the radio icon to full alpha, so the
 * radio state is the one shown as active. enableError can raise any icon by view id.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnovel.nightradiobuzzer.free.R;

public class ErrorPanel extends LinearLayout {

    /**
     * Alphas on setAlpha's 0 to 255 scale: about a fifth opacity for inactive icons, fully opaque
     * for an active one.
     */
    private static final int ALPHA_LOW = 50;
    private static final int ALPHA_MAX = 255;
    private View mContentView = null;
    private Context mContext = null;
    private ImageView mErrorIcon = null;
    private ImageView mInternetIcon = null;
    private ImageView mWifiIcon = null;
    private ImageView mRadioIcon = null;
    private ImageView mNopowerIcon = null;
    private Animation mFadeAnimation = null;

    public ErrorPanel(Context context) {
        super(context);
        init();
    }

    public ErrorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        mContext = getContext();
        mContentView = inflate(mContext, R.layout.widget_errorpanel, null);
        addView(mContentView);

        // The lookups run from this view, which now contains the inflated layout, so the ids
        // resolve inside it.
        mErrorIcon = (ImageView) findViewById(R.id.ivError);
        mInternetIcon = (ImageView) findViewById(R.id.ivInternet);
        mWifiIcon = (ImageView) findViewById(R.id.ivWifi);
        mRadioIcon = (ImageView) findViewById(R.id.ivRadio);
        mNopowerIcon = (ImageView) findViewById(R.id.ivNopower);

        startBlinking();
        // Dimming has to come before enableError, or the radio icon would be dimmed again.
        disableAllIcons();
        enableError(R.id.ivRadio);
    }

    private void disableAllIcons() {
        mInternetIcon.setAlpha(ALPHA_LOW);
        mWifiIcon.setAlpha(ALPHA_LOW);
        mRadioIcon.setAlpha(ALPHA_LOW);
        mNopowerIcon.setAlpha(ALPHA_LOW);
    }


    private void enableError(int resId) {
        // Any view id is looked up under this panel; an id that is not found is ignored.
        ImageView iv = (ImageView) findViewById(resId);
        if (iv != null) {
            iv.setAlpha(ALPHA_MAX);
        }
    }


    private void startBlinking() {
        if (mFadeAnimation == null) {
            // Fades 0 to 1 over 1500 ms, then back again, repeating forever.
            Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setRepeatMode(Animation.REVERSE);
            fadeAnimation.setRepeatCount(Animation.INFINITE);
            fadeAnimation.setDuration(1500);
            mErrorIcon.setAnimation(fadeAnimation);
        } else {
            // An existing animation is reset to its start instead of creating another.
            mFadeAnimation.reset();
        }
    }

    private void stopBlinking() {
        // Nothing is cancelled or reset while mFadeAnimation is null.
        if (mFadeAnimation != null) {
            mFadeAnimation.cancel();
            mFadeAnimation.reset();
        }
    }
}
