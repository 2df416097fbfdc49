/*
 * Plain container for weather data: location, units, wind, atmosphere, sunrise and sunset, and
 * current conditions are all kept as strings, plus a list of daily forecasts.
 */
package com.selnovel.nightradiobuzzer.datamodel;

import java.util.ArrayList;
import java.util.List;

public class Weather {

	public String City;
	public String Region;
	public String Country;

	public String unitDistance;
	public String unitPressure;
	public String unitSpeed;
	public String unitTemperature;

	public String windChill;
	public String windDirection;
	public String windSpeed;

	public String atmHumidity;
	public String atmPressure;
	public String atmRising;
	public String atmVisibility;

	public String astrSunrise;
	public String astrSunset;

	/**
	 * Stays -1 until a condition code is assigned; Forecast.Code uses the same default.
	 */
	public int conCode = -1;
	public String conText;
	public String conDate;
	public String conTemperature;
	public String conTemperatureMin;
	public String conTemperatureMax;

	/**
	 * Starts as an empty list rather than null, so callers can add to it directly.
	 */
	public List<Forecast> Forecast = new ArrayList<Weather.Forecast>();

	public static class Forecast {
		public String Day;
		public String Date;
		public String Text;

		public int Code = -1;
		public int iLow;
		public int iHigh;

		public String DayDate;
		public String DayTime;

		public Forecast() {

		}

		/**
		 * Copies all eight fields one by one; string references are shared, which works because
		 * strings are immutable.
		 */
		public Forecast(Forecast o) {
			this.Day = o.Day;
			this.Date = o.Date;
			this.Text = o.Text;
			this.Code = o.Code;
			this.iLow = o.iLow;
			this.iHigh = o.iHigh;
			this.DayDate = o.DayDate;
			this.DayTime = o.DayTime;
		}
	}

}
