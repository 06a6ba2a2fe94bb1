/*
 * Stores decoded bitmaps as files in the app's cache directory, each named from a fixed prefix
 * plus the MD5 hex digest of its URL. writeImage compresses and writes a bitmap on the caller's
 * thread, cacheContains probes for the file by opening it, and getImage decodes it again at a
 * given sample size. destroy drops the context, and every method first checks isFinished and then
 * does nothing or returns null or false.
 */
package com.sollario.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class ImageCacheManager
{
	/**
	 * Used only to locate the cache directory; destroy nulls it.
	 */
	private Context parent;
	private boolean isFinished = false;
	
	/**
	 * Constructor
	 * @param context - Context used for locating the cache directory.
	 */
	public ImageCacheManager(Context context)
	{
		this.parent=context;
	}
	
	public void destroy()
	{
		isFinished = true;
		parent = null;
	}
	
	/**
	 * Write image to file
	 * @param image -	The image to write
	 * @param url - The image URL, used for locating the file;
	 */
	public void writeImage(final Bitmap image,final String url)
	{
		if(!isFinished)
		{
			if(image != null)
			{
				Runnable writeImageToCache = new Runnable() 
				{
			
					public void run() 
					{
						try
						{
							try
							{
								String fileName = "imageCache_"+makeMd5(url);
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								// PNG is picked for URLs ending in "png" or "aspx" or containing
								// ".aspx?", JPEG otherwise; for example "a.png" is stored as PNG
								// and "b.jpg" as JPEG.
								if(url.toLowerCase().endsWith("png") || url.toLowerCase().endsWith("aspx") || url.toLowerCase().contains(".aspx?"))
								{
									image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
								}
								else{
									image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
								}
								
								File cacheDir=parent.getCacheDir();
								// Same directory and name that cacheContains and getImage build
								// with new File(dir, name), so a written file is found again.
								String filePath=cacheDir.getAbsolutePath()+"/"+fileName;
								
								FileOutputStream fos;
								fos = new FileOutputStream(filePath);
								try {
									fos.write(bytes.toByteArray());
									fos.flush();
								} finally {
									// Closing in finally releases the file even when write or
									// flush throws.
									fos.close();
								}
							}
							catch (Exception e) 
							{
								Log.e("ImageCacheManager","Unable to save Image");
								e.printStackTrace();
							}
						}
						catch (Exception e) 
						{
							Log.e("ImageCacheManager", "Error in writing - " + e);
							e.printStackTrace();
						}
					}
				};
				// run is called directly, so the compress and write happen synchronously on the
				// caller's thread, the download thread when called from DrawableManager.
				writeImageToCache.run();
			}
			else
			{
				Log.e("ImageCacheManager","Unable to save Image - Image is null");
			}
		}
	}
	
	/**
	 * Returns the 16-byte digest as 32 lowercase hex characters, or null if hashing fails.
	 */
	protected String makeMd5(String s)
    {
		String result = null;
		try 
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // ISO-8859-1 encodes each character as one byte, so s.length() equals the byte count
            // passed to update.
            md.update(s.getBytes("iso-8859-1"), 0, s.length());
            byte[] md5hash = md.digest();
            byte[] data = md5hash;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < data.length; i++) 
            {
                // The byte is sign-extended to int, so the mask keeps only its top four bits; for
                // 0xF0 (-16) this gives 15, written as 'f'.
                int halfbyte = (data[i] >>> 4) & 0x0F;
                int two_halfs = 0;
                // The loop body runs twice, first for the high nibble and then for the low one;
                // byte 0x3c becomes "3" then "c".
                do 
                {
                    if ((0 <= halfbyte) && (halfbyte <= 9))
                        buf.append((char) ('0' + halfbyte));
                    else
                        buf.append((char) ('a' + (halfbyte - 10)));
                    halfbyte = data[i] & 0x0F;
                } while (two_halfs++ < 1);
            }
            result = buf.toString();
        } 
        catch (Exception e) 
        {
        	Log.e("ImageCacheManager","Error in hashing - " + e);
        	e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Any failure to open the file, including its absence, counts as not cached; after destroy it
	 * always returns false.
	 */
	public boolean cacheContains(String urlString)
	{
		if(!isFinished)
		{
			try
			{
				FileInputStream fIn = new FileInputStream(new File(parent.getCacheDir(), "imageCache_"+makeMd5(urlString)));
		    	fIn.close();
		    	return true;
			}
			catch (Exception e) 
	    	{
	            //Do nothing
	    	}
		}
		return false;
	}
	
	/**
	 * Gets drawable of a pre saved file
	 * @param urlString - The URL the image was saved for
	 * @return - Drawable - BitmapDrawable
	 */
	public Drawable getImage(final String urlString,final int sampleSize)
	{
		Drawable drawable = null;
		if(!isFinished)
		{
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
			bfOptions.inTempStorage=new byte[16 * 1024];
			bfOptions.inSampleSize=sampleSize;
			
			String fileName = makeMd5(urlString);
			FileInputStream fIn;
			try
			{
				fIn = new FileInputStream(new File(parent.getCacheDir(), "imageCache_"+fileName));
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(fIn, null, bfOptions);
					drawable = new BitmapDrawable(bitmap);
				} finally {
					fIn.close();
				}
			} 
			catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
		    {
				Log.e("ImageCacheManager", "Error in reading - " + e);
				e.printStackTrace();
		    }
		}
		return drawable;
	}
	
	public void getImageBounds(final String urlString,final int sampleSize)
	{
		if(!isFinished)
		{
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
			bfOptions.inTempStorage=new byte[16 * 1024];
			bfOptions.inSampleSize=sampleSize;
			// With inJustDecodeBounds set, only the file's header is read and no pixel memory is
			// allocated.
			bfOptions.inJustDecodeBounds=true;
			String fileName = makeMd5(urlString);
			FileInputStream fIn;
			try
			{
				fIn = new FileInputStream(new File(parent.getCacheDir(), "imageCache_"+fileName));
				try {
					BitmapFactory.decodeStream(fIn, null, bfOptions);
				} finally {
					fIn.close();
				}
			} 
			catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
		    {
				Log.e("ImageCacheManager", "Error in reading - " + e);
				e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Decodes a file at any path rather than a cache entry, with the same options as getImage;
	 * returns null after destroy or on error.
	 */
	public Drawable loadLocalImage(final String filePath,final int sampleSize)
	{
		Drawable drawable = null;
		if(!isFinished)
		{
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
			bfOptions.inDither=false;
			bfOptions.inPurgeable=true;
			bfOptions.inInputShareable=true;
			bfOptions.inTempStorage=new byte[16 * 1024];
			bfOptions.inSampleSize=sampleSize;
			try
			{
				// decodeFile returns null when the file is missing or cannot be decoded.
				Bitmap bitmap=BitmapFactory.decodeFile(filePath, bfOptions);
				drawable = new BitmapDrawable(bitmap);
			}
			catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
		    {
				Log.e("ImageCacheManager", "Error in reading - " + e);
				e.printStackTrace();
		    }
		}
		return drawable;
	}
}
