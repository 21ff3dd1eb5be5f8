/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), not the real one.
 * LocationClient fills it from the platform's last known fix; coordinates are the platform's own,
 * not converted to Baidu's bd09ll.
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	double latitude;
	double longitude;
	int locType;
	String province;
	String city;
	String district;
	String street;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
