/*
 * Holds a place name; toString joins city and country as "Paris, France", or gives only the city
 * when country is null or empty.
 */
package com.selnovel.nightradiobuzzer.datamodel;

import android.text.TextUtils;

public class Locality {
	public String city;
	public String country;
	public int id;
	
	private String mToString;

	@Override
	public String toString() {
		// The string is built on the first call and cached, so later edits to city or country are
		// not reflected.
		if (mToString == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(city);
			if (!TextUtils.isEmpty(country)) {
				sb.append(", ").append(country);
			}
			mToString = sb.toString();
		}
		return mToString;
	}

}
