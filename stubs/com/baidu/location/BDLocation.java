package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's com.baidu.location.BDLocation: one position fix.
 */
public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
