package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Baidu location SDK's com.baidu.location.LocationClient (a device service:
 * a plain stand-in). start() posts one fix on the main looper to each registered listener,
 * unless stop() comes first. The fix is the system property "sc.location", "lat,lon"
 * (default "39.915,116.404").
 */
public class LocationClient {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	/**
	 * The context is ignored here, while the SDK's client uses it to run its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/** The fix does not depend on the options. */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		mStarted = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				String[] latLon = System.getProperty("sc.location", "39.915,116.404").split(",");
				BDLocation location = new BDLocation(Double.parseDouble(latLon[0].trim()),
						Double.parseDouble(latLon[1].trim()));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}
}
