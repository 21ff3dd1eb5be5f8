/*
 * Stand-in for the Renren Connect Android SDK's RenrenAuthListener
 * (com.renren.api.connect.android), not the real one.
 */
package com.renren.api.connect.android;

import android.os.Bundle;

public interface RenrenAuthListener {
	void onComplete(Bundle values);

	void onCancelAuth();
}
