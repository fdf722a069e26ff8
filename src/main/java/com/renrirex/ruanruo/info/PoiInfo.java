/*
 * Holds a mutable place record with public fields; the empty constructor leaves name and address
 * null and both coordinates at 0.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

/**
 * A place: its name, address and coordinates.
 */
public class PoiInfo implements Serializable {
	public String name;
	public String address;
	public double lat;
	public double lng;

	public PoiInfo() {
	}

	/**
	 * Latitude comes before longitude in this constructor's parameters.
	 */
	public PoiInfo(double lat, double lng, String name, String address) {
		this.lat = lat;
		this.lng = lng;
		this.name = name;
		this.address = address;
	}
}
