/*
 * Base class for the stream players, with static factories that pick a shared player instance for
 * a URL and configure it. The factories and setLocation both go through parseListImpl, which uses
 * NetUtils to replace a supported playlist URL with the first stream it lists. URLs starting with
 * "/" are passed through unchanged.
 */
package com.selnovel.nightradiobuzzer.media;

import android.content.Context;
import android.os.Build;

import com.selnovel.nightradiobuzzer.utils.NetUtils;

import java.util.List;

public abstract class RadioPlayer implements Player {

	public abstract float getVolume();

	public abstract boolean isPlaying();

	public abstract Context getContext();

	public abstract String getActualStreamLocation();

	public abstract void setVolume(float value);

	public static RadioPlayer getRadioPlayer(final Context c, String url) throws Exception {
		RadioPlayer r = null;
		String checkedLink = parseListImpl(url);

		// The AAC decoder is chosen only when the resolved link contains "aac" in any letter case
		// and the device API level is below ICE_CREAM_SANDWICH_MR1; otherwise the platform player
		// is used.
		if (checkedLink.toLowerCase().contains("aac") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			r = AACAudioPlayer.getInstance(c);
		} else {
			r = AndroidMediaPlayer.getInstance(c);
		}

		r.setLocation(checkedLink);

		return r;
	}

	public static RadioPlayer getRadioPlayer(final Context c, int what, String url) throws Exception {
		RadioPlayer r = null;
		// The two explicit player cases return the instance without calling setLocation; only
		// autodetect and unknown values set the location from url.
		switch (what) {
			case Player.PLAYER_ANDROID:
				r = AndroidMediaPlayer.getInstance(c);
				break;
			case Player.PLAYER_AACPLAYER:
				r = AACAudioPlayer.getInstance(c);
				break;
			case Player.PLAYER_AUTODETECT:
				r = getRadioPlayer(c, url);
				break;
			default:
				r = getRadioPlayer(c, url);
				break;
		}

		return r;
	}

	protected String parseList(String url) throws Exception {
		return parseListImpl(url);
	}

	private static String parseListImpl(String url) throws Exception {
		String checkedLink = url;
		if (!checkedLink.startsWith("/") && NetUtils.isSupportedStreamList(url)) {
			checkedLink = getStreamImpl(url);
		}
		return checkedLink;
	}

	protected String getStream(String url) throws Exception {
		return getStreamImpl(url);
	}

	private static String getStreamImpl(String url) throws Exception {
		List<String> streams = NetUtils.getStreams(url);
		// An empty list is reported as an exception instead of an index error from get(0).
		if(streams.size() == 0)
		{
			throw new Exception("Unable to download stream list, try again!");
		}
		return streams.get(0);
	}

	@Override
	public int getPlayerKind() {
		return PLAYER_ANDROID;
	}
}
