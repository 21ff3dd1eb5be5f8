/*
 * Plain data holder describing an app version: a numeric version, a display string, extra text, an
 * update URL and whether the update is forced. It has no logic. Each field is set and read through
 * its own accessor pair, and unset fields keep the Java defaults of 0, null and false.
 */
package com.bravifen.model;

public class Version {
	private long versionNumber;
	private String versionString;
	private String extraString;
	private String updateUrl;
	private boolean forciblyUpdate;

	public long getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(long versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public void setForciblyUpdate(boolean forciblyUpdate) {
		this.forciblyUpdate = forciblyUpdate;
	}

	public boolean isForciblyUpdate() {
		return forciblyUpdate;
	}
	public void setExtraString(String extraString) {
		this.extraString = extraString;
	}
	public String getExtraString() {
		return extraString;
	}
}
