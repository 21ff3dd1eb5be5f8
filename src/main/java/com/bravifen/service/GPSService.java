/*
 * Supplies location fixes to the rest of the app. Both onStartCommand and onBind go through
 * openLocation, which registers the one listener once and seeds the first fix. Fixes arrive on the
 * main thread and are queued to a single worker thread, which geocodes each one, stores the result
 * for getCurrentGeoInfo and calls the listener set through the binder. onDestroy unregisters the
 * listener and stops the worker.
 */
package com.bravifen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bravifen.listener.gps.OnLocationChangedListener;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.LocationUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Locates through the platform LocationManager, on every enabled provider, while it is started or
 * bound. The newest last known fix counts as the first one. Each fix becomes a TM_Geo_Info, with
 * the address when the intent's GET_GPS_LOCATION_TEXT is true, on a worker thread, which also
 * calls the listener.
 */
public class GPSService extends Service {
	public static final String GET_GPS_LOCATION_TEXT = "GET_GPS_LOCATION_TEXT";
	private static final String TAG = "GPSService";
	/**
	 * Minimum time between updates per provider, in milliseconds; the distance passed with it is
	 * 0, so any movement counts.
	 */
	private static final long MIN_TIME = 10000L;
	private GPSServiceBinder binder = new GPSServiceBinder();
	private LocationManager locationManager;
	private ExecutorService geoExecutor;
	/**
	 * Only the lifecycle callbacks, which run on the main thread, touch this flag; it keeps
	 * openLocation from registering the listener twice.
	 */
	private boolean updatesRequested = false;
	/**
	 * Each non-null start or bind intent sets this, to false when the extra is missing; the worker
	 * reads it for each fix.
	 */
	private volatile boolean getLocationText = false;
	private volatile TalpicModel.TM_Geo_Info currentGeoInfo;
	/**
	 * Volatile because the binder's user sets it and the worker thread reads it.
	 */
	private volatile OnLocationChangedListener onLocationChangedListener;

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public class GPSServiceBinder extends Binder {
		public GPSService getService() {
			return GPSService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		geoExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		openLocation(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		openLocation(intent);
		return binder;
	}

	@Override
	public void onDestroy() {
		if (updatesRequested) {
			locationManager.removeUpdates(locationListener);
			updatesRequested = false;
		}
		onLocationChangedListener = null;
		// shutdownNow drops queued fixes; updateLocation checks isShutdown so callbacks that come
		// later are ignored.
		geoExecutor.shutdownNow();
		super.onDestroy();
	}

	public TalpicModel.TM_Geo_Info getCurrentGeoInfo() {
		return currentGeoInfo;
	}

	public void setOnLocationChangedListener(OnLocationChangedListener listener) {
		this.onLocationChangedListener = listener;
	}

	// 开始定位：只请求一次更新，之后只更新是否需要地址
	private void openLocation(Intent intent) {
		if (intent != null) {
			getLocationText = intent.getBooleanExtra(GET_GPS_LOCATION_TEXT, false);
		}
		if (updatesRequested) {
			return;
		}
		updatesRequested = true;
		Location lastLocation = null;
		try {
			// Every enabled provider gets the same listener. The seed is the newest last known fix
			// by getTime: a network fix one minute old beats a GPS fix one hour old.
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (lastLocation == null || l.getTime() > lastLocation.getTime())) {
					lastLocation = l;
				}
				// Passing the main looper makes onLocationChanged run on the main thread.
				locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission", e);
			// Reset so a later start or bind tries to register again.
			updatesRequested = false;
		}
		if (lastLocation != null) {
			updateLocation(lastLocation);
		}
	}

	private void updateLocation(final Location location) {
		if (geoExecutor.isShutdown()) {
			return;
		}
		geoExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Geocoding can block, which is why it runs on the worker. The address flag is
				// read when the job runs, not when the fix arrived.
				TalpicModel.TM_Geo_Info geoInfo = LocationUtil.getAddressByGeoCoder(location, GPSService.this, getLocationText);
				currentGeoInfo = geoInfo;
				// Read once into a local, so a listener cleared after the null check is never
				// called.
				OnLocationChangedListener listener = onLocationChangedListener;
				if (listener != null) {
					listener.onLocationChanged(geoInfo);
				}
			}
		});
	}
}
