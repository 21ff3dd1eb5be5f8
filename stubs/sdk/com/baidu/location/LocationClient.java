/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), not the real one.
 * It asks no Baidu service. Each report is the newest last known fix held by the platform
 * LocationManager of the given Context (the run sets it, e.g. with a test provider or Robolectric's
 * ShadowLocationManager); GPS fixes count only with setOpenGps(true). A GPS fix is reported as
 * type 61 without an address; any other fix as type 161, with the platform Geocoder's address
 * when setAddrType("all"). With no fix known, or no location permission, nothing is reported.
 * Reports come on the main thread: after start(), after requestLocation(), and every scan span
 * (at least 1000 ms) while started.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			locate();
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/** Returns 0 when a report was asked for, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		locate();
		return 0;
	}

	// The fix and its address are read off the main thread (the geocoder may block).
	private void locate() {
		final LocationClientOption opt = option;
		new Thread() {
			@Override
			public void run() {
				final BDLocation location = lastKnown(opt);
				if (location == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (started) {
							for (BDLocationListener l : listeners) {
								l.onReceiveLocation(location);
							}
						}
					}
				});
			}
		}.start();
	}

	private BDLocation lastKnown(LocationClientOption opt) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				if (!opt.openGps && LocationManager.GPS_PROVIDER.equals(provider)) {
					continue;
				}
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		if (best == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.latitude = best.getLatitude();
		location.longitude = best.getLongitude();
		boolean gps = LocationManager.GPS_PROVIDER.equals(best.getProvider());
		location.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		if (!gps && "all".equals(opt.addrType) && Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(location.latitude, location.longitude, 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					location.province = a.getAdminArea();
					location.city = a.getLocality();
					location.district = a.getSubLocality();
					location.street = a.getThoroughfare();
				}
			} catch (Exception e) {
				// no address: the coordinates are still reported
			}
		}
		return location;
	}
}
