/*
 * Checked exception that carries one of three download failure kinds; its message is that kind's
 * name, and error() returns the kind itself.
 */
package com.sollario.httputils;

public class DownloaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public enum ERROR
	{
		NO_NETWORK, NO_NETWORK_WITHCACHE, DOWNLOAD_FAILED
	}

	private ERROR error;

	public DownloaderException(ERROR error)
	{
		super(error.name());
		this.error = error;
	}

	public ERROR error()
	{
		return error;
	}
}
