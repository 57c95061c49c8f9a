/*
 * Holds URI scheme prefixes for drawable, file, assets and content sources; getValue returns the
 * prefix to put before an image path.
 */
package com.calvidor.mhub.nethospital2.util;

public enum PrefixOfImageLoader {
	/**
	 * 前缀-drawable
	 */
	DRAWABLE("drawable://"),
	/**
	 * 前缀-file
	 */
	FILE("file://"),
	/**
	 * 前缀-assets
	 */
	ASSETS("assets://"),
	/**
	 * 前缀-content
	 */
	CONTENT("content://");
	
	private String value;

	private PrefixOfImageLoader(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	
}
