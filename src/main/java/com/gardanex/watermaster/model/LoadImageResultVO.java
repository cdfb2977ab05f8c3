/*
 * Mutable pair of a success flag and a URL string; if never set, the flag is false and the URL
 * null.
 */
package com.gardanex.watermaster.model;

public class LoadImageResultVO {

	private boolean loadSuccess;
	private String url;

	public boolean isLoadSuccess() {
		return loadSuccess;
	}

	public void setLoadSuccess(boolean loadSuccess) {
		this.loadSuccess = loadSuccess;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
