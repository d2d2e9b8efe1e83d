/*
 * Plays a queue of device songs, looked up by MediaStore audio id, one after another. setQueue
 * supplies the songs, and prepareDataSource loads the song at currentSongIndex. onCompletion
 * advances the index, wrapping around, and prepares the next song, while onPrepared starts
 * playback through play(). Each successful play reports the current song to MusicController. With
 * shuffle on, the list is reshuffled when a queue is set and each time playback wraps to the
 * start.
 */
package com.belratix.dolphin.controllers;

import android.content.ContentUris;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

import java.util.Collections;
import java.util.List;
import java.util.Random;

class S8iPodMediaPlayer extends S8MediaPlayer 
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * Null when there is no queue.
	 */
	private List<MusicController.SongInfo> songs;
	private int currentSongIndex;

	private long nextRandomSeedToUse;
	private long lastRandomSeedUsed;
	
	private boolean shuffle;
	
	public S8iPodMediaPlayer() {
	}
	
	protected MediaPlayer prepareMediaPlayer() {
		MediaPlayer mp = mediaPlayer();
		
		if (mp == null) {
			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			
			setMediaPlayer(mp);
		}
		return mp;
	}


	@Override
	public boolean play() {
		boolean retValue;
		
		prepareMediaPlayer();
		
		// Loading happens lazily; if there are no songs or loading fails, false is returned and
		// the base play is skipped.
		if (!audioPrepared()) {
			Log.d(AppConfig.LOG_TAG, "S8iPodMediaPlayer.play: prepare data source");
			retValue = prepareDataSource();
			if (!retValue) {
				return retValue;
			}
		}
		
		Log.d(AppConfig.LOG_TAG, "S8iPodMediaPlayer.play: play");
		retValue = super.play(); 
		
		if (retValue && songs != null && songs.size() > 0) {
			// The index is wrapped into range before the song is reported.
			currentSongIndex = currentSongIndex % songs.size();
			
			MusicController.instance().ipodItemHasChanged(songs.get(currentSongIndex));
		}
		
		return retValue;
	}
	
	
	public void setQueue(MusicController.SongCollection collection) {
		List<MusicController.SongInfo> playlistMemberInfos = collection.getSongs();
		
		if (playlistMemberInfos != null && playlistMemberInfos.size() > 0) {
			if (shuffle()) {
				// Shuffles the returned list in place before it becomes the queue.
				Collections.shuffle(playlistMemberInfos);
			}
			setQueueWithSongs(playlistMemberInfos, 0);
		}
	}
	
	
	private void setQueueWithSongs(List<MusicController.SongInfo> infos, int startingIndex) {
		// A new queue starts from the beginning of its song.
		setResumePosition(0);
		
		if (infos == null || infos.size() == 0) {
			songs = null;
			currentSongIndex = 0;
		} else {
			songs = infos;
			currentSongIndex = startingIndex;
			
			// A song that is already playing is not interrupted.
			if (!playing()) {
				prepareDataSource();
			}
		}
	}
	
	
	
	private boolean prepareDataSource() {
		boolean retValue = false;
		
		if (songs != null && songs.size() > 0) {
			MusicController.SongInfo playlistMemberInfo = songs.get(currentSongIndex);
			Uri contentUri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				playlistMemberInfo.audioId);
			
			MediaPlayer mp = prepareMediaPlayer();
		
			try {
				// The prepared flag is cleared before the new source is set, so a failed load
				// leaves it false.
				mp.reset();
				setAudioPrepared(false);
				mp.setDataSource(AppBase.instance().getApplicationContext(), contentUri);
			    mp.prepare();
			
			    setAudioPrepared(true);
			    retValue = true;
			} 
			catch(Exception e) {
				Log.d(AppConfig.LOG_TAG,
					String.format("%s.onCompletion: failed to play next music in playlist", 
						this.getClass().getSimpleName()), e);
			}
		}
		return retValue;
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (songs != null && songs.size() > 0) {
			// Example with 3 songs: index 2 wraps to 0, and at that point shuffle reorders the
			// list for the next round.
			currentSongIndex = (currentSongIndex + 1) % songs.size();
			if (currentSongIndex == 0 && shuffle) {
				Collections.shuffle(songs);
			}
			
			prepareDataSource();
		} else {
			// With no queue, the player is reset and marked unprepared.
			mp.reset();
			setAudioPrepared(false);
		}
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
	}


	public boolean shuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}
	
	public void shufflePlaylistIfNeeded() {
		if (shuffle) {
			// A positive pending seed is used once and then cleared; otherwise the current time is
			// the seed. The seed used is kept in lastRandomSeedUsed.
			if (nextRandomSeedToUse > 0) {
				lastRandomSeedUsed = nextRandomSeedToUse;
				nextRandomSeedToUse = 0;
			} else {
				lastRandomSeedUsed = System.currentTimeMillis();
			}
			Collections.shuffle(songs, new Random(lastRandomSeedUsed));
		}
	}
}
