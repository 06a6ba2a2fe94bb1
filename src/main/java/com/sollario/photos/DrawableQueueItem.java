/*
 * Holds one deferred image request, with its URL, target view, sample size and cache flag, stored
 * by DrawableManager while both download slots are busy and read back when one frees.
 */
package com.sollario.photos;

public class DrawableQueueItem 
{
	private String targetUrl;
	private NormalImageView targetImage;
	private int sampleSize;
	private boolean cacheItem;
	
	public DrawableQueueItem()
	{
		
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public NormalImageView getTargetImage() {
		return targetImage;
	}

	public void setTargetImage(NormalImageView targetImage) {
		this.targetImage = targetImage;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public void setCacheItem(boolean cacheItem) {
		this.cacheItem = cacheItem;
	}

	public boolean isCacheItem() {
		return cacheItem;
	}
}
