/*
 * Gets the device location from a started and bound GPSService and passes it to subclasses through
 * the empty getGpsSuccess and getGpsTimeout hooks. openGetGpsInfo arms a 30-second timeout and
 * starts and binds the service once per open period. Each non-null fix is then stored in
 * talpicGeoInfo and reported on the UI thread. onPause calls closeGetGpsInfo, so a subclass must
 * call openGetGpsInfo again after resuming.
 */
package com.bravifen.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bravifen.listener.gps.OnLocationChangedListener;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.GPSService;

import java.util.Timer;
import java.util.TimerTask;

public class GpsBaseActivity extends BaseActivity {
	private GPSService gpsService;
	
	private Intent gpsServiceIntent;
	
	private Timer gpsTimeoutTimer;
	
	private GPSTimeoutTask gpsTimeoutTask;
	
	private boolean isBindGpsService;
	
	protected TalpicModel.TM_Geo_Info talpicGeoInfo;
	
	private boolean gpsCheckIsOpened = false;
	
	private class GPSTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread 30 s after openGetGpsInfo. A service that has not connected
			// yet also counts as a timeout.
			if (gpsService == null ||  gpsService.getCurrentGeoInfo() == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getGpsTimeout();
					}
				});
			}
		}
	}
	
	ServiceConnection gpsConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			gpsService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// A fix the service already holds is reported at once, before the listener is set.
			gpsService = ((GPSService.GPSServiceBinder) service).getService();
			TalpicModel.TM_Geo_Info g = gpsService.getCurrentGeoInfo();
			if (g != null) {
				talpicGeoInfo = g;
				getGpsSuccess();
			}
			gpsService.setOnLocationChangedListener(new OnLocationChangedListener() {
				
				@Override
				public void onLocationChanged(final TalpicModel.TM_Geo_Info geoInfo) {
					// Keeps the field write and the hook on the UI thread, whatever thread the
					// service calls back from.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (geoInfo != null) {
								talpicGeoInfo = geoInfo;//定位完成
								getGpsSuccess();
							}
						}
					});
				}
			});
		}
	};
	
	protected void getGpsSuccess() {
	}
	
	protected void getGpsTimeout() {
	}
	
	protected void openGetGpsInfo(boolean getLocationText) {
		clearGpsTimeOut();
		gpsTimeoutTimer = new Timer();
		gpsTimeoutTask = new GPSTimeoutTask();
		gpsTimeoutTimer.schedule(gpsTimeoutTask, 30000L);
		if (!gpsCheckIsOpened) {
			if (gpsServiceIntent == null) {
				gpsServiceIntent = new Intent(this, GPSService.class);
			}
			// Only sent while not yet opened. A later call with a different flag does not reach
			// the running service.
			gpsServiceIntent.putExtra("GET_GPS_LOCATION_TEXT", getLocationText);
			startService(gpsServiceIntent); 
			isBindGpsService = getApplicationContext().bindService(gpsServiceIntent, gpsConn, Context.BIND_AUTO_CREATE);
			gpsCheckIsOpened = true;
		}
	}
	
	protected void closeGetGpsInfo() {
		if (gpsCheckIsOpened) {
			if (isBindGpsService) {
				// Must unbind through the same application context that did the binding. The flag
				// skips this when bindService returned false.
				getApplicationContext().unbindService(gpsConn); 
				isBindGpsService = false;
			}
			if (gpsServiceIntent != null) {
				stopService(gpsServiceIntent);
			}
			gpsCheckIsOpened = false;
		}
	}
	
	public TalpicModel.TM_Geo_Info getGpsInfo() {
		return talpicGeoInfo;
	}
	
	@Override
	protected void onPause() {
		closeGetGpsInfo();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		clearGpsTimeOut();
		super.onDestroy();
	}
	
	/**
	 * Nulling both after cancel makes repeat calls no-ops.
	 */
	protected void clearGpsTimeOut() {
		if (gpsTimeoutTimer != null) {
			gpsTimeoutTimer.cancel();
			gpsTimeoutTimer = null;
		}
		if (gpsTimeoutTask != null){
			gpsTimeoutTask.cancel();
			gpsTimeoutTask = null;
		}
	}
}
