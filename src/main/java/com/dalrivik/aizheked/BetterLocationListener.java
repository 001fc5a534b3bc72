/*
 * Subscribes itself to location providers, keeps the best fix heard so far and passes each
 * accepted fix to its observers. Call register before expecting fixes, and unregister to stop
 * every provider it was added to. After clearLastKnownLocation the next fix is accepted whatever
 * its time or accuracy.
 */
package com.dalrivik.aizheked;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

/**
 * Keeps the better of the fixes it hears, newer or more accurate, and tells its observers.
 */
public class BetterLocationListener extends Observable implements LocationListener {
	private Location lastKnownLocation;

	public void register(LocationManager locationManager, boolean gpsOnly) {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		if (!gpsOnly) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	public void unregister(LocationManager locationManager) {
		locationManager.removeUpdates(this);
	}

	public void clearLastKnownLocation() {
		lastKnownLocation = null;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public void onLocationChanged(Location location) {
		// A newer timestamp or a smaller accuracy radius is enough on its own, so a stored fix at
		// 50 m is replaced by an older fix at 10 m.
		if (lastKnownLocation == null || location.getTime() > lastKnownLocation.getTime()
				|| location.getAccuracy() < lastKnownLocation.getAccuracy()) {
			lastKnownLocation = location;
			// Without setChanged, notifyObservers would send nothing.
			setChanged();
			notifyObservers(location);
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
