package com.renrirex.ruanruo.info;

import com.renrirex.ruanruo.application.RenrirexContext;

public class LocationInfo {

	public double lat;
	public double lng;
	public double altitude;
	public float bearing;
	public float accuracy;
	public long timestamp;

	public String place;
	public String province;
	public String city;
	public String district;

	/**
	 * True when the fix is older than twice RenrirexContext.locationPeriod, measured in elapsed
	 * milliseconds; e.g. a period of 60000 makes fixes older than 120000 ms timeworn.
	 */
	public boolean isTimeworn() {
		// A timestamp left at 0 always reads as timeworn.
		return System.currentTimeMillis() - timestamp > RenrirexContext.locationPeriod * 2;
	}
}
