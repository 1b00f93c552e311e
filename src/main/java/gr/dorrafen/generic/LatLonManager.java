/*
 * Wraps the system location service. startLocating seeds the fix from each provider's last known
 * location and registers this object for updates, stopLocating unregisters it, and the listener
 * callbacks feed newer fixes in. takeIfNewer is the only writer and keeps whichever fix has the
 * later time, across GPS and network. Permission or provider failures are logged per provider and
 * skipped, so one failing provider does not block the other.
 */
package gr.dorrafen.generic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import gr.dorrafen.ui.generic.Globals;

import java.util.Map;

/**
 * Keeps the device's latest known location while locating is on (MainActivity.onStart to onStop)
 * and adds it to the entries sent to the server. Without a permission or a provider nothing is
 * added.
 */
public class LatLonManager implements LocationListener {

	/**
	 * Tried in this order, each on its own.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	/**
	 * A new fix is asked for no more often than every 60 s, and only for moves of at least 50 m.
	 */
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 50;

	private final LocationManager locationManager;
	// Read while save JSON is built, which may be off the UI thread.
	private volatile Location location;

	public LatLonManager(Context ctx) {
		// This can be null when the service is missing; every method then returns without doing
		// anything.
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes the newest last known fix of the providers, then listens for updates on the calling
	 * thread's looper.
	 */
	public void startLocating() {
		if (locationManager == null) {
			return;
		}
		for (String provider : PROVIDERS) {
			// One try per provider, so a missing GPS provider still lets the network provider
			// register.
			try {
				takeIfNewer(locationManager.getLastKnownLocation(provider));
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
			} catch (SecurityException e) {
				Globals.debugError("LatLonManager no permission for " + provider);
			} catch (IllegalArgumentException e) {
				Globals.debugError("LatLonManager no provider " + provider);
			}
		}
	}

	public void stopLocating() {
		if (locationManager == null) {
			return;
		}
		try {
			// A single call removes this listener from every provider.
			locationManager.removeUpdates(this);
		} catch (SecurityException e) {
			Globals.debugError("LatLonManager no permission to stop");
		}
	}

	/**
	 * Returns the same map with "lat" and "lon" added when a fix is known.
	 */
	public Map<String, Object> updateDictWithLocation(Map<String, Object> dict) {
		// Copied to a local first, so a concurrent update cannot split lat and lon across two
		// different fixes.
		Location loc = location;
		if (loc != null) {
			dict.put("lat", loc.getLatitude());
			dict.put("lon", loc.getLongitude());
		}
		return dict;
	}

	private void takeIfNewer(Location loc) {
		Location current = location;
		// Compares fix times: a fix with time 5000 replaces one with time 3000, whatever its
		// accuracy, while an older or equal fix is ignored.
		if (loc != null && (current == null || loc.getTime() > current.getTime())) {
			location = loc;
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		takeIfNewer(loc);
	}

	/**
	 * Status and provider changes are ignored; only new fixes matter.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
