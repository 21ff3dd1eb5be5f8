/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), not the real
 * one. The stand-in LocationClient reads openGps, scanSpan and addrType; the rest is only kept.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int priority;
	String prodName;
	int scanSpan;
	String addrType;
	int timeOut;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
