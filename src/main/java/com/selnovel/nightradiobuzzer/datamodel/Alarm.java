/*
 * Serializable record of one alarm's settings, held as public mutable fields that default to zero,
 * false or empty strings; VolumeType takes one of the three constants below, and toString shows
 * only ID and label, e.g. "ID: 5, Label:Wake".
 */
package com.selnovel.nightradiobuzzer.datamodel;

import java.io.Serializable;

public class Alarm implements Serializable {
	/**
	 * Kept fixed so instances serialized earlier can still be deserialized after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = -992942770706490295L;

	public static final int VOLUMETYPE_DEFAULT = 0;
	public static final int VOLUMETYPE_MAXIMUM = 1;
	public static final int VOLUMETYPE_RAISING = 2;

	public long ID = 0;
	public String Label = "";
	public int Time = 0;
	public int Days = 0;
	public String Stream = "";
	public int StreamPlayer = 0;
	public boolean IsEnabled = false;
	public int VolumeType = Alarm.VOLUMETYPE_DEFAULT;
	public String NoInternetUri = "";
	public boolean AutoDayMode = false;
	public int Length = 0;

	@Override
	public String toString() {
		return String.format("ID: %s, Label:%s", ID, Label);
	}

}
