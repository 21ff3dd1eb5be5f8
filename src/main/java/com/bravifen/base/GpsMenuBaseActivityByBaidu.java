/*
 * Gets location fixes from the Baidu LocationClient for activities built on MenuBaseActivity,
 * reporting them through the empty getGpsSuccess and getGpsTimeout hooks. onCreate configures the
 * client and registers its listener. openGetGpsInfo arms a 30-second timeout and starts the client
 * or requests a fresh fix. A non-null fix cancels the timeout and is deduplicated and converted on
 * a worker thread. It is then reported on the UI thread. onPause stops the client, so a subclass
 * must reopen after resuming.
 */
package com.bravifen.base;

import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bravifen.R;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.LocationUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GpsMenuBaseActivityByBaidu extends MenuBaseActivity {
	private Timer gpsTimeoutTimer;
	
	private GPSTimeoutTask gpsTimeoutTask;
	
	private boolean getGpsLocationSuccess = false;
	
	private BDLocation currentLocation;
	
	private boolean getDetailAddress;
	
	private class GPSTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so getGpsTimeout overrides are not called on the UI
			// thread.
			if (!getGpsLocationSuccess) {
				getGpsTimeout();
			}
		}
	}
	
	protected void getGpsSuccess(TalpicModel.TM_Geo_Info geo_Info) {
	}
	
	protected void getGpsTimeout() {
	}
	
	protected void openGetGpsInfo(boolean getDetailAddress) {
		clearGpsTimeOutTask();
		this.getDetailAddress = getDetailAddress;
		// With no stored fix, the first fix after each open is never treated as a duplicate.
		currentLocation = null;
		gpsTimeoutTimer = new Timer();
		gpsTimeoutTask = new GPSTimeoutTask();
		gpsTimeoutTimer.schedule(gpsTimeoutTask, 30000L);
		// mLocationClient is created in onCreate, so this must not be called before it.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		} else {
			mLocationClient.requestLocation();
		}
		// Cleared on every open, so the fresh timeout fires unless a new fix is reported
		// afterwards.
		getGpsLocationSuccess = false;
	}
	
	protected void closeGetGpsInfo() {
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}
	
	@Override
	protected void onPause() {
		closeGetGpsInfo();
		super.onPause();
	}
	
	protected void clearGpsTimeOutTask() {
		if (gpsTimeoutTimer != null) {
			gpsTimeoutTimer.cancel();
			gpsTimeoutTimer = null;
		}
		if (gpsTimeoutTask != null){
			gpsTimeoutTask.cancel();
			gpsTimeoutTask = null;
		}
	}
	
	private LocationClient mLocationClient = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//设置GPS可用
		option.setCoorType("bd09ll");//设置返回经纬度坐标类型
		option.setPriority(2);//设置定位优先级 
		option.setProdName(getString(R.string.app_name));//设置产品名称
		// 10000 ms between fixes while the client is started. Repeats at the same spot are dropped
		// below.
		option.setScanSpan(10000);//设置频率
		option.setAddrType("all");//设置地址信息
		option.setTimeOut(30000);
		
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
			
			@Override
			public void onReceiveLocation(final BDLocation location) {
				if (location != null) {
					// Cancels the timeout for any non-null fix, including one that is then dropped
					// as a duplicate.
					clearGpsTimeOutTask();
					new Thread() {
						@Override
						public void run() {
							// The last delivered fix is stored. Later fixes are compared
							// against it and dropped when isSameLocation matches.
							if (currentLocation != null && LocationUtil.isSameLocation(location, currentLocation)) {
								return;
							}
							currentLocation = location;
							// The conversion stays on this worker thread. Only the flag write and
							// the hook are posted to the UI thread.
							final TalpicModel.TM_Geo_Info talpicGeoInfo = LocationUtil.getTalpicGeoInfoByBaidu(location, getDetailAddress);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									getGpsLocationSuccess = true;
									getGpsSuccess(talpicGeoInfo);
								}
							});
						}
					}.start();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		clearGpsTimeOutTask();
		// Only a client that is still started is stopped and its reference nulled.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
		super.onDestroy();
	}
}
