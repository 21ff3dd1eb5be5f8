package com.bravifen.base;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The application Robolectric creates for every test (it takes "Test" + the manifest's class):
 * the app's own Global, on a device whose disk has room. Robolectric reports every disk as empty,
 * and Global's start-up clean-up would then delete the app's folder under the running test.
 */
public class TestGlobal extends Global {

	@Override
	public void onCreate() {
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		super.onCreate();
	}
}
