/*
 * Loads bitmaps and pixel textures on two background threads, trying local storage first and the
 * network second. addTask wraps each request in a task and queues it on the disk worker. When the
 * disk worker gives up on a task it resets it and queues it on the HTTP worker, which saves each
 * download to the cache file the disk worker reads. Each worker keeps its pending tasks in a map
 * keyed by URL, loads the one due soonest, and retries failures with a doubling delay. Results go
 * to the image delegate on the UI thread or to the texture delegate on the GL thread.
 */
package com.belratix.base.view;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader
{
	/**
	 * Task types passed to addTask; any value other than IMAGE is treated as a texture.
	 */
	public static final int IMAGE = 1;
	public static final int TEXTURE = 2;

	public interface ImageDelegate
	{
		/**
		 * Called on the UI thread after a load succeeds; image is the shared fallback drawable if
		 * decoding ran out of memory.
		 */
		public void imageLoaded(String fileName, BitmapDrawable image);
	}

	public interface TextureDelegate
	{
		/**
		 * Called on the GL thread after a texture load succeeds.
		 */
		public void textureLoaded(String fileName, short pixels[], PixelBufferBitMask mask, PixelBuffer.Header header);
	}
	
	/**
	 * Set when the singleton is first built, and handed out in place of an image whose decoding
	 * threw OutOfMemoryError.
	 */
	public static BitmapDrawable defaultImageDrawable;
 
	private static ImageLoader instance = null;

	/**
	 * Builds the singleton on the first call and loads the fallback drawable at the same time, so
	 * it exists before any worker can need it.
	 */
	public static ImageLoader instance()
	{
		if (instance == null)
		{
			defaultImageDrawable = (BitmapDrawable) AppBase.instance().getResources().getDrawable(R.drawable.low_memory_default_image );
			instance = new ImageLoader();
		}
		return instance;
	}

	private HttpImageLoadingWorker httpImageLoadingWorker;
	private DiskImageLoadingWorker diskImageLoadingWorker;

	/**
	 * Drops queued tasks in both workers; a task a worker has already taken stays in flight and
	 * still reports its result if it loads.
	 */
	public void clearTasks(){
		if (httpImageLoadingWorker != null)
		{
			httpImageLoadingWorker.clearTasks();
		}
		if (diskImageLoadingWorker != null)
		{
			diskImageLoadingWorker.clearTasks();
		}
	}
	
	/**
	 * Read by a worker thread when a load finishes; if it is null at that moment, the result is
	 * dropped.
	 */
	ImageDelegate imageLoadDelegate;

	public void setLoadImageDelegate(ImageDelegate delegate)
	{
		imageLoadDelegate = delegate;
	}

	TextureDelegate textureLoadDelegate;

	public void setLoadTextureDelegate(TextureDelegate delegate)
	{
		textureLoadDelegate = delegate;
	}

	/**
	 * Every request starts on disk; the network is reached only through the disk worker's end.
	 */
	public void addTask(String url, String fileName, int type)
	{
		Task task;
		if (type == IMAGE)
		{
			task = new ImageTask(url, fileName);
		}
		else
		{
			task = new TextureTask(url, fileName);
		}
		loadFromDisk(task);
	}

	/**
	 * The worker thread is created and started on first use; start() with no argument launches the
	 * thread, while start(task) only queues work for it.
	 */
	protected void loadFromDisk(Task task)
	{
		if (diskImageLoadingWorker == null)
		{
			diskImageLoadingWorker = new DiskImageLoadingWorker(this);
			diskImageLoadingWorker.start();
		}

		diskImageLoadingWorker.start(task);
	}

	protected void loadFromInternet(Task task)
	{
		if (httpImageLoadingWorker == null)
		{
			httpImageLoadingWorker = new HttpImageLoadingWorker(this);
			httpImageLoadingWorker.start();
		}
		httpImageLoadingWorker.start(task);
	}

	/**
	 * State of one request: its type, source URL, the name given to the texture reader, and the
	 * retry counters that reschedule and bump adjust.
	 */
	private static class Task
	{
		protected int type;
		protected String url;
		protected String fileName;
		protected int retries;
		protected long interval;
		protected long nextLoadTime;

		Task(String url, String fileName)
		{
			this.url = url;
			this.fileName = fileName;
			init();
		}

		public String toString()
		{
			String s = type == IMAGE ? "image:" : "texture:";
			return s + url;
		}

		/**
		 * Makes the task due at once with no retries or backoff; runs on construction and again
		 * when the disk worker forwards the task to the network.
		 */
		protected void init()
		{

			retries = 0;
			interval = 0;
			nextLoadTime = System.currentTimeMillis();
		}
	}

	static class ImageTask extends Task
	{
		protected BitmapDrawable image;

		ImageTask(String url, String fileName)
		{
			super(url, fileName);
			this.type = IMAGE;
		}
	}

	static class TextureTask extends Task
	{
		protected PixelBuffer.Header header;
		protected PixelBufferBitMask mask;
		protected short pixels[];

		TextureTask(String url, String fileName)
		{
			super(url, fileName);
			this.type = TEXTURE;
		}
	}

	static abstract class ImageLoadingWorker extends Thread
	{
		/**
		 * Pending tasks keyed by URL, so repeat requests for the same URL share one task. Every
		 * map access synchronizes on this map, which is also the monitor run waits on.
		 */
		protected HashMap<String, Task> tasks = new HashMap<String, Task>();
		protected ImageLoader imageLoader;

		ImageLoadingWorker(ImageLoader loader)
		{
			this.imageLoader = loader;
		}

		/**
		 * A duplicate URL keeps the existing task: a repeat image request moves it earlier through
		 * bump, and a repeat texture request changes nothing. notify wakes run whether it is
		 * waiting for work or for a later due time.
		 */
		protected void start(Task task)
		{
			synchronized (tasks)
			{
				Task found = tasks.get(task.url);
				if (found == null)
				{
					tasks.put(task.url, task);
				}
				else
				{
					if (task.type == IMAGE)
					{
						bump(found);
					}
				}
				tasks.notify();
			}
		}

		protected void end(Task task)
		{
			synchronized (tasks)
			{
				tasks.remove(task.url);
			}
		}

		/**
		 * Linear scan for the smallest nextLoadTime, returning null when the map is empty; the
		 * caller must hold the tasks lock.
		 */
		protected Task getNextTask()
		{
			Task result = null;
			for (Map.Entry<String, Task> entry : tasks.entrySet())
			{
				Task task = entry.getValue();
				if (result == null || task.nextLoadTime < result.nextLoadTime)
				{
					result = task;
				}
			}
			return result;
		}

		/**
		 * On the HTTP worker, the first failure raises interval from 0 to 5000 ms, and later ones
		 * give 10000, 20000, 40000 and 80000. Once retries reaches 5, the next failure ends the
		 * task, so there are at most six attempts. On the disk worker the same path gives 20, 40
		 * and 80 ms, then hands the task to the network.
		 */
		protected void reschedule(Task task)
		{
			// Equality is enough, since retries only rises by one here or is set straight to the
			// maximum by the disk worker.
			if (task.retries == getMaxRetries())
			{
				end(task);
			}
			else
			{
				long min_sec = getInitRetryInterval();
				long sec = (task.interval < min_sec) ? min_sec : (2 * task.interval);
				task.interval = sec;
				task.retries++;
				task.nextLoadTime = System.currentTimeMillis() + task.interval;
			}
		}

		/**
		 * Halves an interval above the initial one, then pulls the due time earlier by the result;
		 * for example 20000 becomes 10000 and the retry moves 10000 ms sooner. A task that has
		 * never failed has interval 0 and does not move.
		 */
		protected void bump(Task task)
		{
			if (task.interval > getInitRetryInterval())
			{
				task.interval /= 2;
			}
			task.nextLoadTime -= task.interval;
		}

		protected void clearTasks()
		{
			synchronized (tasks)
			{
				tasks.clear();
			}
		}
		
		@Override
		public void run()
		{
			// Loops forever; the thread never exits.
			for (;;)
			{
				Task task;
				synchronized (tasks)
				{
					// Choosing and waiting happen under the lock, but the load below runs outside
					// it, so start and clearTasks callers are not blocked during slow IO.
					task = getNextTask();
					long currentTime = System.currentTimeMillis();
					if (task == null)
					{
						try
						{
							// With the map empty, only a notify from start wakes this wait.
							tasks.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
					else if (task.nextLoadTime - currentTime >= 10)
					{
						try
						{
							// Sleeps until the earliest task is due and wakes early if start adds
							// or bumps a task; the next task is then chosen again because it may
							// have changed.
							tasks.wait(task.nextLoadTime - currentTime);
							task = getNextTask();
						}
						catch (InterruptedException e)
						{
						}
					}
					if (task != null)
					{
						// Tasks due within 10 ms run now; anything later, for example after an
						// early notify, goes back round the loop to wait again.
						if (task.nextLoadTime - System.currentTimeMillis() >= 10)
						{
							task = null;
						}
					}
				}
				if (task != null)
				{
					boolean loaded = load(task);
					if (loaded)
					{
						if (task.type == IMAGE && imageLoader.imageLoadDelegate != null)
						{
							final ImageTask imageTask = (ImageTask) task;
							// The result is posted to the delegate's thread, and the fields are
							// nulled after the callback so the task stops holding the bitmap or
							// pixel data.
							AppBase.runOnUiThread(new Runnable()
							{
								public void run()
								{
									imageLoader.imageLoadDelegate.imageLoaded(imageTask.url, imageTask.image);
									imageTask.image = null;
								}
							});
						}
						else if (task.type == TEXTURE && imageLoader.textureLoadDelegate != null)
						{
							final TextureTask textureTask = (TextureTask) task;
							AppBase.runOnGLThread(new Runnable()
							{
								public void run()
								{
									imageLoader.textureLoadDelegate.textureLoaded(textureTask.url, textureTask.pixels, textureTask.mask,
											textureTask.header);
									textureTask.header = null;
									textureTask.pixels = null;
									textureTask.mask = null;
								}
							});
						}
						// Removed only after a success; a failed task stays in the map with its
						// later nextLoadTime.
						synchronized (tasks)
						{
							tasks.remove(task.url);
						}
					}
					else
					{
						reschedule(task);
					}
				}
			}
		}

		// true - loaded successfully,
		// false - failed, please reschedule and try later
		protected boolean load(Task task)
		{
			boolean result = false;
			if (task.type == IMAGE)
			{
				try
				{
					// OutOfMemoryError while decoding counts as success with the fallback
					// drawable, so the image is not retried; textures have no such fallback.
					result = loadImage((ImageTask) task);
				}
				catch (OutOfMemoryError e)
				{
	                Log.d(AppConfig.LOG_TAG, "ImageLoader: use default image to handle out-of-memory error exception for " + task.fileName,  e);
					((ImageTask) task).image = ImageLoader.defaultImageDrawable;
					result = true; //use default image
					
	            }
				
			}
			else
			{
				result = loadTexture((TextureTask) task);
			}
			return result;
		}

		/**
		 * Subclass hooks: the two loaders return false to ask for a retry, and the two numbers
		 * drive reschedule's backoff.
		 */
		protected abstract boolean loadImage(ImageTask task);

		protected abstract boolean loadTexture(TextureTask task);

		protected abstract int getMaxRetries();

		protected abstract long getInitRetryInterval();

	}

	private static class HttpImageLoadingWorker extends ImageLoadingWorker
	{
		/**
		 * One static client shared by every HTTP worker.
		 */
		private static final HttpClient httpClient = new DefaultHttpClient();

		HttpImageLoadingWorker(ImageLoader loader)
		{
			super(loader);
		}

		@Override
		protected int getMaxRetries()
		{
			return maxHttpRetries;
		}

		@Override
		protected long getInitRetryInterval()
		{
			return initHttpInterval;
		}

		@Override
		protected boolean loadImage(ImageTask task)
		{
			try
			{
				if (AppConfig.API_LOGGING)
					Log.d(AppConfig.LOG_TAG, "loading " + task+" from internet");
				
				HttpUriRequest method = new HttpGet(task.url);
				HttpResponse response = httpClient.execute(method);
				
				HttpEntity entity = response.getEntity();
				StatusLine status = response.getStatusLine();
				if (entity != null && status != null)
				{
					if (AppConfig.API_LOGGING)
					{
						logApi(method, response);
					}
					// Any status other than 200, or a body that BitmapFactory cannot decode, falls
					// through to return false and a retry.
					if ( status.getStatusCode() == HttpStatus.SC_OK)
					{
						InputStream inputStream = new BufferedInputStream(entity.getContent(), 8192);
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);	
						entity.consumeContent();
					
						if (bitmap != null)
						{	
							// Marks the bitmap as default (160 dpi) density, so drawing scales it
							// to the screen density.
							bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
							// Caches the download as PNG in the file the disk worker checks for
							// this URL. A failure to write is ignored, and the image is still
							// returned.
							File f = ImageUtil.getFileForFullUrl(task.url);
							
							if(f!=null && (f.exists() || f.createNewFile()) && f.canWrite()){
								try
								{
									FileOutputStream fos = new FileOutputStream(f);
									try
									{
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									}
									finally
									{
										fos.close();
									}
																		
								}
								catch (Exception e)
								{
									
								}
							}
							task.image = new BitmapDrawable(bitmap);
							return true;
						}
					}
					entity.consumeContent();
				}
			}
			catch (ClientProtocolException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (IllegalStateException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (UnknownHostException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (NoRouteToHostException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (IOException e)
			{
				Log.d(AppConfig.LOG_TAG, "Loading texture \"" + task.url + "\" from server error:" + e.getMessage(), e);
			}
			if (AppConfig.API_LOGGING)
				Log.d(AppConfig.LOG_TAG, "ImageLoader.load(" + task + ") - failed");
			return false;
		}

		@Override
		protected boolean loadTexture(TextureTask task)
		{
			// Mask and header are created on the first attempt and reused by retries; both are
			// passed to the reader along with the task's file name.
			if (task.mask == null)
			{
				task.mask = new PixelBufferBitMask();
			}
			if (task.header == null)
			{
				task.header = new PixelBuffer.Header();
			}
			try
			{
				if (AppConfig.API_LOGGING)
					Log.d(AppConfig.LOG_TAG, "loading " + task+" from internet");
				
				HttpUriRequest method = new HttpGet(task.url);
				HttpResponse response = httpClient.execute(method);
				
				HttpEntity entity = response.getEntity();
				StatusLine status = response.getStatusLine();
				if (entity != null && status != null)
				{
					if (AppConfig.API_LOGGING)
					{
						logApi(method, response);
					}
					if ( status.getStatusCode() == HttpStatus.SC_OK)
					{
						DataInputStream inputStream = new DataInputStream(new BufferedInputStream(entity.getContent(), 8192));
						File f = ImageUtil.getFileForFullUrl(task.url);
						if((f.exists() || f.createNewFile()) && f.canWrite()){
							DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));	
							// Copies the body byte by byte into the cache file; a read or write
							// IOException stops the copy just as end of stream does, and the parse
							// below decides success.
							byte b;
							while (true)
							{
								try
								{
									b = inputStream.readByte();
	
									out.writeByte(b);
	
								}
								catch (EOFException eofe)
								{
	
									break;
	
								}
								catch (IOException ex)
								{
	
									break;
								}
	
							}
							out.flush();
							inputStream.close();
							out.close();
							
							// Success rests only on the reader returning pixels; a null result
							// falls through to return false and a retry.
							task.pixels = PixelBuffer.readS8i16FromFile(task.fileName, task.mask, task.header);
													
							if (task.pixels != null)
							{
								return true;
							}
						}
					}
					entity.consumeContent();
				}

			}
			catch (ClientProtocolException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (IllegalStateException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (UnknownHostException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (NoRouteToHostException e)
			{
				Log.e(AppConfig.LOG_TAG, "", e);
			}
			catch (IOException e)
			{
				Log.d(AppConfig.LOG_TAG, "Loading texture \"" + task.url + "\" from server error:" + e.getMessage(), e);
			}
			if (AppConfig.API_LOGGING)
				Log.d(AppConfig.LOG_TAG, "ImageLoader.load(" + task + ") - failed");
			return false;
		}

		/**
		 * Logging is best effort: any exception is swallowed so it cannot fail the load.
		 */
		private void logApi(HttpUriRequest request, HttpResponse response)
		{

			try
			{
				Log.d(AppConfig.LOG_TAG, "Fetch image Connection Info:");
				Log.d(AppConfig.LOG_TAG, "  request method: " + request.getMethod());
				Header headers[];

				Log.d(AppConfig.LOG_TAG, "  header:");
				headers = response.getAllHeaders();
				if (headers != null)
				{
					for (Header header : headers)
					{
						Log.d(AppConfig.LOG_TAG, "    " + header.getName() + ": " + header.getValue());
					}
				}
				StatusLine status = response.getStatusLine();
				if (status != null)
				{
					Log.d(AppConfig.LOG_TAG, "  status:" + status.getStatusCode());
				}
			}
			catch (Exception e)
			{
				// ignore
			}

		}

	}

	private static class DiskImageLoadingWorker extends ImageLoadingWorker
	{

		DiskImageLoadingWorker(ImageLoader loader)
		{
			super(loader);
		}

		/**
		 * Instead of dropping a task that has used up its disk attempts, resets it and queues it
		 * on the HTTP worker.
		 */
		@Override
		protected void end(Task task)
		{
			synchronized (tasks)
			{
				tasks.remove(task.url);
			}
			task.init();
			imageLoader.loadFromInternet(task);
		}

		@Override
		protected int getMaxRetries()
		{
			return maxDiskRetries;
		}

		@Override
		protected long getInitRetryInterval()
		{
			return initDiskInterval;
		}

		@Override
		protected boolean loadImage(ImageTask task)
		{
			File file = ImageUtil.getFileForFullUrl(task.url);
			if (file != null && file.exists() && file.canRead())
			{
				try
				{
					FileInputStream fi = new FileInputStream(file);
					Bitmap bitMap;
					try
					{
						bitMap = BitmapFactory.decodeStream(fi);
					}
					finally
					{
						fi.close();
					}
					
					// If decodeStream returned null this call throws and is caught below, so an
					// undecodable file is retried after the disk backoff instead of being
					// forwarded at once.
					bitMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					task.image = new BitmapDrawable(bitMap);
					return true;
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				// A missing or unreadable file sets retries to the maximum, so reschedule ends the
				// task at once and forwards it to the network with no disk backoff.
				task.retries = getMaxRetries();
			}
			return false;
		}

		@Override
		protected boolean loadTexture(TextureTask task)
		{

			if (task.mask == null)
			{
				task.mask = new PixelBufferBitMask();
			}
			if (task.header == null)
			{
				task.header = new PixelBuffer.Header();
			}
			boolean result = false;
	
			
			// The bundled resource is tried only when the content version matches the one built
			// into the client; otherwise, or if it yields no pixels, the cached file is tried.
			if (GameContext.instance().contentCdnVersion.equals(AppConfig.CLIENT_CONTENT_CDN_VERSION))
			{
				task.pixels = PixelBuffer.readS8i16FromResource(task.fileName, task.mask, task.header);				
				if (task.pixels != null)
				{
					result = true;					
				}
			}
			
			if (!result)
			{
				File file = ImageUtil.getFileForFullUrl(task.url);			
				if (file != null && file.exists() && file.canRead())
				{	
					task.pixels = PixelBuffer.readS8i16FromFile(task.fileName, task.mask, task.header);
					
					if (task.pixels != null)
					{
						result = true;
						
					}
				}
				else
				{
					// As with images, a missing cached file sends the task straight to the
					// network.
					task.retries = getMaxRetries();
				}
			}
			
			return result;
		}
	}

	/**
	 * Returns null when uri is null or when opening or decoding fails; a null bitmap throws on
	 * setDensity and is caught.
	 */
	public static BitmapDrawable createBitmapDrawableFromUri(Uri uri)
	{
		BitmapDrawable rotatedBitmapDrawable = null;
		Bitmap bitmap;
		try
		{
			if (uri != null)
			{
				ContentResolver mCR = AppBase.instance().getApplicationContext().getContentResolver();

				InputStream in = mCR.openInputStream(uri);

				bitmap = BitmapFactory.decodeStream(in);
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				rotatedBitmapDrawable = new BitmapDrawable(bitmap);

			}

		}
		catch (Exception e)
		{
			Log.d(AppConfig.LOG_TAG, "ImageLoader.createBitmapDrawableFromUri:" + uri, e);
		}

		return rotatedBitmapDrawable;
	}

	/**
	 * Backoff settings in milliseconds: the network starts at 5 s with 5 retries, and disk starts
	 * at 20 ms with 3.
	 */
	private static final long initHttpInterval = 5000; // msec
	private static final int maxHttpRetries = 5;
	private static final long initDiskInterval = 20; // msec
	private static final int maxDiskRetries = 3;
}
