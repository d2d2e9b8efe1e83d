/*
 * Base wrapper around an Android MediaPlayer that subclasses create and prepare. It tracks whether
 * the audio is prepared, remembers the stop position for the next play, and runs volume fades.
 * play starts only when a player exists and MusicController reports sound enabled. Fades are set
 * up by fadeOutIn or fadeInIn and advanced by calling handleFrame with the elapsed time each
 * frame. A finished fade-out stops and releases the player.
 */
package com.belratix.dolphin.controllers;

import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.AppConfig;

abstract class S8MediaPlayer {
	
	private MediaPlayer mediaPlayer;
	private boolean audioPrepared;
	
	// this is used to keep track of the position track player was at when
	// stop is called. subsequently, play will start playing from this
	// position, instead of from the beginning
	private int resumePosition;
	
	public boolean play() {
		boolean retValue = false;
		
		// Returns false when there is no player or sound is off.
		if (mediaPlayer != null && MusicController.instance().soundEnabled())
		{
			try {
				mediaPlayer.start();
				
				// The seek happens after start. A position at or past the duration is dropped, and
				// in every case the saved position is used once and then cleared.
				if (resumePosition > 0) {
					// make sure we are within bound
					if (resumePosition < mediaPlayer.getDuration()) {
						mediaPlayer.seekTo(resumePosition);
					}
					resumePosition = 0;
				}
				
			} catch(Exception e) {
				Log.d(AppConfig.LOG_TAG, "S8AudioPlayer.start: starting failed", e);
			}
			retValue = true;
		}
		return retValue;
	}
	
	public void stop() {
		if (mediaPlayer != null) {
			try {
				// The position is saved before stopping so the next play resumes there. The
				// prepared flag is cleared because a stopped player must be prepared again.
				resumePosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
				audioPrepared = false;
			} catch (Exception e) {
				
			}
		}
	}
	
	public void pause() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
			}
		}
	}
	
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// After release the player is null, so play, stop and pause do nothing until a
			// subclass sets a new one.
			mediaPlayer = null;
			audioPrepared = false;
		}
	}
	
	
	public boolean playing() {
		boolean retValue = false;
		if (mediaPlayer != null) {
			retValue = mediaPlayer.isPlaying();
		} 
		
		return retValue;
	}
	
	
	public int currentPosition() {
		int retValue = 0;
		if (mediaPlayer != null) {
			retValue = mediaPlayer.getCurrentPosition();
		}
		return retValue;
	}
	
	
	private boolean fadeOut;
	private float startingVolume;
	private float currentVolume;
	private double fadeTimeLeft;   // controls whether we need to fade out/in
	private double fadeDuration;
	
	public void handleFrame(double timePassed) {
		if (mediaPlayer == null) {
			fadeTimeLeft = 0;
		} else {
	        if (fadeTimeLeft > 0) {
	            // Fade-out example: duration 2, 2 left, a 0.5 frame leaves 1.5, so the ratio is
	            // 0.75 and the volume is 0.75. At 0 the volume reaches 0 and the player is stopped
	            // and released.
	            fadeTimeLeft -= timePassed;
	            
	            if (fadeTimeLeft < 0) {
	                fadeTimeLeft = 0;
	            }
	            
	            boolean currentlyPlaying = true;
	            if (fadeTimeLeft <= 0) {
	            	currentlyPlaying = false;
				}
	            
	            double fadeOutVolume = fadeTimeLeft / fadeDuration;
	            
	            if (fadeOut) {
					currentVolume = (float) (startingVolume * fadeOutVolume);
					mediaPlayer.setVolume(currentVolume, currentVolume);
					
					if (!currentlyPlaying) {
						stop();
						release();
					}
				} else {
					// Fade-in rises from startingVolume toward 1. Example: start 0.4 and ratio
					// 0.25 give 0.4 + 0.6 * 0.75 = 0.85.
					currentVolume = startingVolume + (1-startingVolume) * (1-(float) fadeOutVolume);
					mediaPlayer.setVolume(currentVolume, currentVolume);
				}
			}
		}
	}
	
	public void fadeOutIn(double fadeOutTime) {
		// A fade-out always scales from full volume, whatever the current volume is.
		startingVolume = 1;
		fadeDuration = fadeOutTime;
		fadeTimeLeft = fadeOutTime;
		fadeOut = true;
	}
	
	public void fadeInIn(double fadeInTime) {
		// If a fade is still running, the fade-in starts from the current volume; otherwise the
		// player is silenced first and the fade starts from 0.
		if (fadeTimeLeft > 0) {
			startingVolume = currentVolume;
		} else {
			currentVolume = 0;
			startingVolume = 0;
			if(mediaPlayer != null) {
				mediaPlayer.setVolume(currentVolume, currentVolume);
			}
		}

		fadeDuration = fadeInTime;
		// A time of zero or less leaves nothing to count down, so handleFrame does nothing.
		fadeTimeLeft = fadeInTime;
		fadeOut = false;
	}
	
	
//=========================================================================================================
// property getters/setters
//=========================================================================================================
	protected MediaPlayer mediaPlayer() {
		return mediaPlayer;
	}
	
	protected void setMediaPlayer(MediaPlayer mp) {
		mediaPlayer = mp;
	}
	
	protected final boolean audioPrepared() {
		return audioPrepared;
	}
	
	protected final void setAudioPrepared(boolean prepared) {
		audioPrepared = prepared;
	}

	public void setResumePosition(int resumePosition) {
		this.resumePosition = resumePosition;
	}
}
