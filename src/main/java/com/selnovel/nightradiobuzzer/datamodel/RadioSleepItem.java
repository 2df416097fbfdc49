/*
 * Serializable, cloneable radio entry for a timed play, with Minutes defaulting to 30; toString
 * returns only the label.
 */
package com.selnovel.nightradiobuzzer.datamodel;

import java.io.Serializable;

public class RadioSleepItem implements Serializable, Cloneable {

	private static final long serialVersionUID = 2038546411073546895L;

	public long ID = 0;
	public String Stream = "";
	public String Label = "";
	public int Minutes = 30;
	public int StreamPlayer = 0;

	@Override
	public String toString() {
		return Label;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow field copy, so the copy refers to the same immutable
		// strings.
		return super.clone();
	}

}
