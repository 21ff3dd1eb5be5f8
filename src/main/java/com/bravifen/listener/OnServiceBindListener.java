/*
 * Callback that receives a TalpicService instance when the service changes.
 */
package com.bravifen.listener;

import com.bravifen.service.TalpicService;

public interface OnServiceBindListener {
	public void onServiceChange(TalpicService service);
}
