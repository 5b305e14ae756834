/*
 * Registers with every enabled provider in the constructor, so listening starts at once and
 * updates arrive on the main looper. The first fix from any provider records the coordinates,
 * raises the flag and unregisters from all providers. Callers poll gotLocation and should read
 * getLat and getLong only after it returns true; the volatile fields let another thread see what
 * the main-thread callback wrote.
 */
package com.syberio.picit;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks every enabled location provider for updates and keeps the first fix that arrives.
 */
public class LocationHelper implements LocationListener {
	private LocationManager mLocationManager;
	private volatile boolean mGotLocation = false;
	private volatile double mLatitude;
	private volatile double mLongitude;

	public LocationHelper(Context ctx) {
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : mLocationManager.getProviders(true)) {
			// A minimum time and distance of zero ask for every update. If no provider is enabled,
			// nothing is registered and gotLocation stays false for good.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
	}

	public boolean gotLocation() {
		return mGotLocation;
	}

	public double getLat() {
		return mLatitude;
	}

	public double getLong() {
		return mLongitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		// Set last: under the Java memory model, a thread that reads true from this volatile also
		// sees both coordinates written before it.
		mGotLocation = true;
		// removeUpdates drops this listener from every provider at once, so later fixes do not
		// replace the first one.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }
}
