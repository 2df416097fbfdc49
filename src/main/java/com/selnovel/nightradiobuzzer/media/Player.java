/*
 * Common contract for the alarm audio players: set a location, start and stop playback, query
 * whether it is playing, and report one of the type constants defined here.
 */
package com.selnovel.nightradiobuzzer.media;

public interface Player {

	public final static int PLAYER_AUTODETECT = 0;
	public final static int PLAYER_ANDROID = 1;
	public final static int PLAYER_AACPLAYER = 2;
	public final static int PLAYER_LOCAL_RINGTONE = 3;

	public boolean isPlaying();

	public void setLocation(String loc) throws Exception;

	public String getLocation();

	public boolean start();

	public boolean stop();

	public int getPlayerType();

	public int getPlayerKind();

}
