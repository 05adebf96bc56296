/*
 * Carries the update-check result that CommunitySDK.checkUpdate builds, which fills version and
 * url and sets version_content only when the reply has that array.
 */
package com.cylalix.sc.model;

/**
 * Latest app version from the update check: version name, release notes and the APK download
 * address (host-relative or absolute).
 */
public class AppVersionModel {

	private String version;
	/**
	 * Null when the reply had no release notes; the getter returns the stored array itself.
	 */
	private String[] version_content;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String[] getVersion_content() {
		return version_content;
	}

	public void setVersion_content(String[] version_content) {
		this.version_content = version_content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
