package com.sollario.android.reader.framework.core;

/**
 * A remote image and the file name it is stored under in files/resources.
 */
public class PS_Resource {

	public String url;
	public String filePath;

	public PS_Resource(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}
}
