/*
 * Pairs a label with a URI; toString returns only the label.
 */
package com.selnovel.nightradiobuzzer.datamodel;

public class StreamItem {

	public String Label = "";
	public String URI = "";

	@Override
	public String toString() {
		return Label;
	}
}
