/*
 * Plays one raw app resource on a loop through the base player. The resource is loaded and
 * prepared lazily on play, and again after a stop, since stop clears the prepared flag.
 */
package com.belratix.dolphin.controllers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

class S8ResourceMediaPlayer extends S8MediaPlayer {
	
	private int resourceId;
	
	public S8ResourceMediaPlayer() {
		// A resource id of 0 means none: play then skips loading and goes straight to the base
		// class.
		this(0);
	}
	
	
	public S8ResourceMediaPlayer(int audioResourceId) {
		resourceId = audioResourceId;
	}

	
	protected MediaPlayer prepareMediaPlayer() {
		MediaPlayer mp = mediaPlayer();
		
		if (mp == null) {
			mp = new MediaPlayer();
			setMediaPlayer(mp);
		}
		
		return mp;
	}

	
	@Override
	public boolean play() {
		boolean retValue;
		
		if (!MusicController.instance().soundEnabled()) {
			retValue = false;
		} else {
			if (!audioPrepared() && resourceId > 0) {
				setDataSource(resourceId);
			}
			
			retValue = super.play();
		}
		
		return retValue;
	}
	
	
	public void setDataSource(int resId) {
		// load the files in AssetFileDescriptor
		final AssetFileDescriptor afd = 
			AppBase.instance().getResources().openRawResourceFd(resId);
		
		try {
		    final MediaPlayer mp = prepareMediaPlayer();
		    // A stopped or used player takes a new source only after reset, which also clears
		    // looping.
		    mp.reset();
		    mp.setLooping(true);
		    mp.setDataSource(
		            afd.getFileDescriptor(), 
		            afd.getStartOffset(), 
		            afd.getDeclaredLength());
		    
		    mp.prepare();
		    
		    // The id is stored only after a successful prepare, so later plays reload this
		    // resource.
		    resourceId = resId;
		    setAudioPrepared(true);
		} catch(Exception e) {
			Log.d(AppConfig.LOG_TAG, "S8ResourceMediaPlayer.setDataSource: loading resource failed.", e);
		} finally {
			// The descriptor is closed whether or not loading succeeded, once the player has taken
			// the source.
			try {
				afd.close();
			} catch (Exception e) {
				
			}
		}
	}
}
