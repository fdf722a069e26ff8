package com.renrirex.ruanruo.info;

/**
 * A newer app version offered by checkUpdate.
 */
public class VersionInfo {
	private String name;
	private String updateLog;
	private String url;

	public String getName() {
		return name;
	}

	public String getUpdateLog() {
		return updateLog;
	}

	public String getUrl() {
		return url;
	}
}
