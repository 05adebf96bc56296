package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's com.baidu.location.BDLocationListener.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
