/*
 * Callback that receives new geo information as a TM_Geo_Info protobuf message.
 */
package com.bravifen.listener.gps;

import com.bravifen.model.protoBuf.TalpicModel;

public interface OnLocationChangedListener {
	public void onLocationChanged(TalpicModel.TM_Geo_Info geo);
}
