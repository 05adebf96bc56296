package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's com.baidu.location.LocationClientOption. The stand-in
 * LocationClient gives the same fix whatever the options say, so the setters keep nothing.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode locationMode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
