/*
 * Fetches images for NormalImageView targets, checking the disk cache first and downloading over
 * HTTP only on a miss. fetchDrawableOnThread runs on a thread with a Looper and either sets a
 * cached image at once, starts a worker thread, or queues the request. The worker calls
 * fetchDrawable, which downloads, decodes, optionally writes to the cache and frees its slot
 * through checkQueue, then hands the drawable back through a Handler so the view is updated on the
 * calling thread. The download count and the queue are shared between threads and changed only
 * inside synchronized methods.
 */
package com.sollario.photos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Loads images over HTTP on background threads with a disk cache; while two downloads are
 * running, new requests queue and each ending fetch starts the next.
 */
public class DrawableManager 
{
    /**
     * Set by destroy; from then on fetches return the fallback image and no thread is started or
     * queued item replayed.
     */
    private boolean isFinished = false;
    /**
     * Requests waiting for a free download slot; items are added at the end and checkQueue takes
     * them from index 0.
     */
    private ArrayList<DrawableQueueItem> queue = new ArrayList<DrawableQueueItem>();
    /**
     * Downloads in progress: incremented in fetchDrawableOnThread and decremented in checkQueue,
     * both synchronized on this manager.
     */
    private int running = 0;
    /**
     * Bound to the main looper, so a queued request is replayed on the main thread whichever
     * worker thread frees the slot.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageCacheManager imageCacheManager;
    /**
     * Fallback drawable for every failure; while unset, failures yield null.
     */
    private Drawable nullImage;
    
    public DrawableManager(Context context)
    {
        imageCacheManager = new ImageCacheManager(context);
    }

    /**
     * After this the queue and cache manager are null, so every other method depends on its
     * isFinished check coming first.
     */
    public void destroy()
    {
    	isFinished = true;
    	nullImage = null;
    	queue = null;
    	imageCacheManager.destroy();
    	imageCacheManager = null;
    }

    /**
     * Blocking; runs on a worker thread. Each path through the isFinished branch calls checkQueue
     * to give back the download slot, and returns either the decoded image or the fallback from
     * returnFail.
     */
    public Drawable fetchDrawable(String urlString,int sampleSize,boolean useCache) 
    {
    	Drawable drawable = null;
    	if(!isFinished)
    	{
    		try 
    		{
    			// A null url throws NullPointerException here, which the generic catch below turns
    			// into the fallback.
    			if(!urlString.equalsIgnoreCase(""))
    			{
    				BitmapFactory.Options bfOptions=new BitmapFactory.Options();
    				bfOptions.inDither=false;
    				bfOptions.inPurgeable=true;
    				bfOptions.inInputShareable=true;
    				bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    				bfOptions.inTempStorage=new byte[16 * 1024];
    				// Each dimension is reduced by the sample size; for example 4 decodes a
    				// 2000x1600 image as 500x400, one sixteenth of the pixels.
    				bfOptions.inSampleSize=sampleSize;

    				InputStream is = fetch(urlString);
    				if(is!=null)
    				{
    					Bitmap bitmap = BitmapFactory.decodeStream(is, null, bfOptions);
    					// decodeStream returns null for data it cannot decode, which falls back to
    					// the error image.
    					drawable = bitmap != null ? new BitmapDrawable(bitmap) : returnFail();
    					// The isFinished test keeps a write from reaching the cache manager after
    					// destroy has nulled it during the download.
    					if(useCache && bitmap != null && !isFinished)
    						imageCacheManager.writeImage(bitmap,urlString);
    					checkQueue();
    				}
    				else
    				{
    					checkQueue();
    					drawable = returnFail();
    				}
    			}
    			else
    			{
    				checkQueue();
    				drawable = returnFail();
    			}
    		} 
    		catch (OutOfMemoryError eMem) 
    		{
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed - OoM", eMem);
    			// Requests a collection so later decodes have a better chance after running out of
    			// memory.
    			System.gc();
    			checkQueue();
    			drawable = returnFail();
    		} 
    		catch (MalformedURLException e) 
    		{
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed - Malformed URL", e);
    			checkQueue();
    			drawable = returnFail();
    		} 
    		catch (IOException e) 
    		{
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed - IO Exception", e);
    			checkQueue();
    			drawable = returnFail();
    		} 
    		catch (Exception e) 
    		{
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
    			checkQueue();
    			drawable = returnFail();
    		}
    	}
    	else
    		drawable = returnFail();
		return drawable;
    }
    
    /**
     * Same as returning nullImage directly; null when no error image was set.
     */
    private Drawable returnFail()
    {
    	if(nullImage !=null)
    		return nullImage;
    	else
    		return null;
    }
    
    private synchronized void checkQueue()
    {
    	// Called on the download thread once as each download ends. Takes the oldest item first
    	// (FIFO) and starts its fetch on the main thread, since that fetch may hit the cache and
    	// set the image at once.
    	running--;
    	// After destroy the queue is null, so the isFinished test must come first.
    	if(!isFinished && queue.size() != 0)
    	{
    		final DrawableQueueItem dqi = queue.remove(0);
    		mainHandler.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// Posted rather than called, so the replayed request runs later on the main
    				// thread and outside this method's lock.
    				fetchDrawableOnThread(dqi.getTargetUrl(), dqi.getTargetImage(), dqi.getSampleSize(), dqi.isCacheItem());
    			}
    		});
    	}
    }
    
    /**
     * Hook for subclasses; a non-null value is sent as the User-Agent header, null keeps the
     * client default.
     */
    protected String getUserAgentString(){
		return null;
    }
    
    /**
     * The no-argument Handler binds to the calling thread's Looper, so callers must be on a Looper
     * thread, and the image is later set on that same thread.
     */
    @SuppressLint("HandlerLeak")
	public synchronized void fetchDrawableOnThread(final String urlString,final NormalImageView imageView,final int sampleSize,final boolean useCache) 
    {
    	if(!isFinished)
        {
        	// A cache hit sets the image synchronously and uses no download slot.
        	if(!imageInCache(urlString,imageView,sampleSize))
        	{
	        	// With fewer than two downloads running a thread starts right away; otherwise the
	        	// request waits in the queue.
	        	if(running < 2)//Start a thread unless two downloads are already running
	            {
		            running++;
		            final Handler handler = new Handler() 
		            {
						@Override
		                public void handleMessage(Message message) 
						{
		                	try
		                	{
		                		imageView.stopLoadingAnimation();
		                		// message.obj is null when the fetch failed and no fallback was
		                		// set, which clears the view's image.
		                		imageView.setImageDrawable((Drawable) message.obj);
		                	}
		                	catch (Exception e) 
			                {
		                		Log.e(this.getClass().getSimpleName(), "Error in fetchDrawableonThread - " + e);
		                		e.printStackTrace();
		                		if(nullImage != null)
		                			imageView.setImageDrawable(nullImage);
			                }
		                }
		            };
		
		            Thread thread = new Thread() 
		            {
		                @Override
		                public void run() 
		                { 
		                	// fetchDrawable releases this thread's slot before the result is
		                	// posted, so a queued request may start before this image is shown.
		                	Drawable drawable = fetchDrawable(urlString,sampleSize,useCache);
		                    Message message = handler.obtainMessage(1, drawable);
		                    handler.sendMessage(message);
		                }
		            };
		            thread.start();

	            }
	            else
	            {
	            	// All four arguments are stored so checkQueue can replay the same call later.
	            	DrawableQueueItem dqi = new DrawableQueueItem();
	            	dqi.setTargetUrl(urlString);
	            	dqi.setTargetImage(imageView);
	            	dqi.setSampleSize(sampleSize);
	            	dqi.setCacheItem(useCache);
	            	queue.add(dqi);
	            }
        	}
        }
    }

	/**
	 * Reads the file on the calling thread; any exception returns false so the caller downloads
	 * instead.
	 */
	private boolean imageInCache(String urlString,NormalImageView imageView,int sampleSize)
	{
		try
    	{
			if(imageCacheManager.cacheContains(urlString))
			{
				Drawable drawable = imageCacheManager.getImage(urlString, sampleSize);
				imageView.stopLoadingAnimation();
				imageView.setImageDrawable(drawable);
				return true;
			}
    	}
    	catch (Exception e) 
    	{
    		Log.e(this.getClass().getSimpleName(), "Error in checking cache - " + e);
    		e.printStackTrace();
    	}
    	return false;
	}
    
    private InputStream fetch(String urlString) throws MalformedURLException, IOException 
    {
    	InputStream stream = null;
    	// Returns null for an invalid URL, any exception, or any status other than 200; callers
    	// treat null as failure. The body is read whole into memory and the client shut down, so
    	// no connection or stream is left open.
    	if(urlString != null && !urlString.equals("") && URLUtil.isValidUrl(urlString)){
			DefaultHttpClient httpClient = new DefaultHttpClient();
    		try
    		{
				
				// Only applied when a subclass overrides getUserAgentString.
				String userAgentString = getUserAgentString();
				if(userAgentString!=null){
					 httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgentString);
				}
				
				HttpGet request = new HttpGet(urlString);
				if(request != null && httpClient != null)
				{
					HttpResponse response = httpClient.execute(request);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{
						stream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
    	}
        return stream;
    }
    
    /**
     * returnFail reads this field when a fetch fails, so a change also applies to downloads
     * already running.
     */
    public void setNullImage(Drawable nullImage){
    	this.nullImage=nullImage;
    }
}
