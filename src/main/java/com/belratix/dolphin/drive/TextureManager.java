/*
 * Maps texture file names to integer keys, creates a Texture object per key on first request, and
 * keeps those in a cache guarded by synchronizing on texKeyToTexture. loadTexture queues a
 * download with the ImageLoader singleton and remembers the texture by URL; the textureLoaded
 * callback then uploads the pixel data and marks the current scene dirty. garbageCollect unloads
 * textures left unused for a while, and init and releaseResource free every cached texture. The
 * single instance is built at class load and registers itself as the loader's texture delegate.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class TextureManager implements ImageLoader.TextureDelegate {
	
	/**
	 * Both intervals are in milliseconds and are compared with differences of
	 * System.currentTimeMillis in garbageCollect.
	 */
	public static final long GARBAGE_COLLECT_FREQUENCY = 5000; // 5 seconds
	public static final long TIME_UNTIL_GARBAGE_COLLECT = 30000; // 30 seconds
	public static final String LOADING_FILE = "itemLoading.s8i";
	
	public static TextureManager instance = new TextureManager();
	
	/**
	 * The first two maps form a two-way file/key mapping; keys start at 1, so 0 is left to mean an
	 * invalid file name.
	 */
	private HashMap<String, Integer> texFileToTexKey	= new HashMap<String, Integer>();
	private HashMap<Integer, String> texKeyToTexFile	= new HashMap<Integer, String>();
	private HashMap<Integer, Texture> texKeyToTexture	= new HashMap<Integer, Texture>();
	/**
	 * Textures waiting for pixel data, keyed by their item image URL; each entry is removed when
	 * its callback arrives.
	 */
	private HashMap<String, Texture> pendingTextures = new HashMap<String, Texture>();
	
	/**
	 * Returned for keys that have no file name registered, including 0.
	 */
	Texture loadingTexture = new Texture(LOADING_FILE, true);
	
	/**
	 * Starts at zero, so the first garbageCollect call always runs a sweep.
	 */
	private long lastGarbageCollectTime;
	
	int nextTexKey = 1;
	
	private TextureManager() 
	{
		// listen in on texture loading
		ImageLoader.instance().setLoadTextureDelegate(this);
	}
	
	/**
	 * Frees the graphics-card image and local copy of every cached texture but, unlike
	 * releaseResource, keeps them in the cache.
	 */
	public void init()
	{
		synchronized(this.texKeyToTexture)
		{
			Iterator<Entry<Integer, Texture>> it = texKeyToTexture.entrySet().iterator();
			while (it.hasNext()) 
			{
		        Map.Entry<Integer, Texture> pairs = it.next();
		        Texture texture = (Texture)pairs.getValue();
		        texture.freeGraphicsCardImage();
		        texture.freeLocalCopy();
		    }
		}
	}
	
	boolean shouldCacheTexture(String fileName)
	{
		// we can add rules on certain textures that will not be cached like heros, etc
		return !fileName.startsWith("boy_") && !fileName.startsWith("girl_");
	}
	
	/**
	 * The pending entry is removed even when pixelData is null, in which case the texture keeps
	 * its current image; otherwise the old image is freed before the new data, mask and header are
	 * uploaded.
	 */
	@Override
	public void textureLoaded(String url, short[] pixelData, PixelBufferBitMask bitMask, PixelBuffer.Header header) 
	{
		Texture texture = pendingTextures.remove(url);
		
		// might be null if the scene clears the TextureManager while a texture has already been requested
		if(texture != null) {
			
			if(pixelData != null) 
			{
				texture.freeGraphicsCardImage();
				texture.createAndSendS8i16Texture(pixelData, bitMask, header);
				
				DriveEngine.currentScene.dirtyScene();
			}
		}	
	}
	
	/**
	 * Registers the texture under its URL before queuing the task, so the callback can find it; a
	 * second request for the same URL replaces the earlier pending texture.
	 */
	public void loadTexture(Texture texture) {
		
		String url = ImageUtilExtensions.itemImageUrlWithFileName(texture.getFilePath());
		
		pendingTextures.put(url, texture);
		
		ImageLoader.instance().addTask(url, texture.getFilePath(), 2);
	}
	
	public String texFile(int texKey) {
		return texKeyToTexFile.get(texKey);
	}
	
	
	//The release the drawable resource used in cached .s8i Files
	public void releaseResource()
	{
		synchronized(this.texKeyToTexture)
		{
			Iterator<Entry<Integer, Texture>> it = this.texKeyToTexture.entrySet().iterator();
		    while (it.hasNext()) 
		    {
		    	Map.Entry<Integer, Texture> pairs = it.next();
		        Texture pTexture = pairs.getValue();
		        pTexture.freeGraphicsCardImage();
		        pTexture.freeLocalCopy();
		    }
	        this.texKeyToTexture.clear();
		}
	}
	
	/**
	 * Null, empty and the literal name "empty" count as invalid.
	 */
	private boolean isValidTextureFile(String textureFile)
	{
		boolean valid = true;
		
		if(textureFile == null || textureFile.length() <= 0 || textureFile.compareTo("empty") == 0)
			valid = false;
		
		return valid;
	}	
	
	/**
	 * Example: the first valid file gets key 1 and the next new one 2; asking again for the first
	 * returns 1. Invalid names always return 0.
	 */
	public int texKeyForTexFile(String texFile) {
		if(!isValidTextureFile(texFile))
		{
			return 0;
		}
		
		Integer texKey = texFileToTexKey.get(texFile);
		
		if (null == texKey) {
			texKey = new Integer(nextTexKey++);
			
			texFileToTexKey.put(texFile, texKey);
			texKeyToTexFile.put(texKey, texFile);
		}
		
		return texKey;
	}
	
	/**
	 * Creates and caches a Texture the first time a known key is requested, without loading pixel
	 * data; unknown keys get the shared loading texture, which is not cached.
	 */
	public Texture textureForTexKey(int texKey) 
	{
		Texture texture;
		
		synchronized(this.texKeyToTexture)
		{
			texture = texKeyToTexture.get(texKey);
			
			if (null == texture) 
			{
				String texFile = texKeyToTexFile.get(texKey);
				
				if(texFile == null) {
					texture = loadingTexture;
				} else {
					texture = new Texture(texFile, true);
					texKeyToTexture.put(new Integer(texKey), texture);
				}
			}
		}
		
		return texture;
	}
	
	public void use(int texKey) 
	{
		// get the texture from the cache, or create it for its file
		Texture texture = textureForTexKey(texKey);
		
		if(texture == null) {
			texture = loadingTexture;
		}
		
 		texture.use();
 		 
	}
	
	public void garbageCollect() {
		
		long time = System.currentTimeMillis();
		
		if(time - this.lastGarbageCollectTime >= GARBAGE_COLLECT_FREQUENCY) {
			
			synchronized(this.texKeyToTexture)
			{
				Iterator<Entry<Integer, Texture>> it = this.texKeyToTexture.entrySet().iterator();
			    while (it.hasNext()) 
			    {
			    	Map.Entry<Integer, Texture> pairs = it.next();
			        Texture pTexture = pairs.getValue();
			        
			        // Idle textures are unloaded but stay in the cache, so their keys stay valid;
			        // e.g. one last used at time 0 is unloaded at the first sweep after 30000 ms.
			        if(time - pTexture.lastUsedTime > TIME_UNTIL_GARBAGE_COLLECT) {
			        	pTexture.unload();
			        }
			    }
			}
		    
			// Updated only when a sweep runs, so sweeps are at least 5000 ms apart however often
			// this is called.
			this.lastGarbageCollectTime = time;
		}
	}
}
