/*
 * Runs one shared music controller that switches between three players, chosen by playState: a
 * bundled background track, a swappable secondary resource track, and iPodPlayer, which is fed
 * from a device-library song collection. setPlayState moves between them by asking the outgoing
 * player to fade out and the incoming one to fade in over kFadeTime. handleFrame must be called
 * each frame so every player receives the elapsed time. soundEnabled recomputes whether music may
 * play from the stored preference, the exclusive flag and other apps' audio, and syncMusicSettings
 * plays or pauses to match. The nested collection classes query the MediaStore and serialize to a
 * "type:id" string that is kept in preferences and restored by loadPlaylistFromDisk.
 */
package com.belratix.dolphin.controllers;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.AppBase;

import java.util.ArrayList;

public class MusicController 
{
	/**
	 * Called from ipodItemHasChanged with the current item's title, artist and album art.
	 */
	public interface SongChangeDelegate
	{
		public void songHasChanged( String title, String artist, BitmapDrawable albumArt );
	}

	//Track what is up with the music...
	public enum PlayState
	{
		/**
		 * None exists only before the first play() or setPlayState call. play() replaces it with
		 * Background and setPlayState rejects it, so it is the only state in which
		 * getCurrentPlayer returns null.
		 */
		None,
		Background,
		Secondary,
		Ipod
	}		
	
	/**
	 * Created on the first call to instance(). otherAudioPlaying reads it directly and treats null
	 * as "we are not playing".
	 */
	private static MusicController instance;
	/**
	 * instance() overwrites this just before the first construction, so the no-argument
	 * constructor picks up the app's exclusive-audio choice.
	 */
	private static boolean kDefaultExclusiveAudio = false;
	/**
	 * Bundled raw resource that the no-argument constructor gives to the Background player.
	 */
	private static final int kDefaultMusicFile = R.raw.farm_2r1;
		
	//How long to take to do the fade
	private static final float kFadeTime = 3.5f;
	
	//Player stuff
	private S8ResourceMediaPlayer bgMusicAudioPlayer;
	/**
	 * Plays secondaryResourceId. When setSecondary runs in Secondary state, this is replaced by a
	 * fresh player.
	 */
	private S8ResourceMediaPlayer secondaryAudioPlayer;
	/**
	 * Holds the previous secondary player after a swap in setSecondary, so handleFrame keeps
	 * reaching it. It is kept until the next swap stops and releases it.
	 */
	private S8ResourceMediaPlayer temporaryAudioPlayer;
	
	/**
	 * Plays the queue taken from lastCollection. Its shuffle flag is restored from preferences in
	 * the constructor and saved by setShuffle.
	 */
	private S8iPodMediaPlayer iPodPlayer;	
	
	//Data to store
	private static final String kUserDefaultsShuffleKey = "ipod_shuffle"; 
	/**
	 * Preference key for the string returned by SongCollection.serialize, for example "album:42".
	 * It is removed whenever there is nothing to restore.
	 */
	private static final String kUserDefaultsPlaylistKey = "playlist_id";
	
	private PlayState playState = PlayState.None;
	
	//song collection data.
	public SongCollection lastCollection;

	/**
	 * Resource most recently passed to setSecondary. Outside Secondary state it is only loaded
	 * into secondaryAudioPlayer, ready for later playback.
	 */
	protected int secondaryResourceId;
	/**
	 * Our own play flag. play() sets it; stop, releaseResource and a successful pause in
	 * syncMusicSettings clear it. otherAudioPlaying uses it to tell our music apart from other
	 * apps' music.
	 */
	protected boolean playing;
	protected boolean interruptedWhilePlaying;
	/**
	 * Optional listener; ipodItemHasChanged does nothing while it is null.
	 */
	public SongChangeDelegate songChangeDelegate;
	/**
	 * When true, audio focus is requested, and soundEnabled stops letting other apps' music
	 * silence ours.
	 */
	protected boolean exclusive;
	//Audio focus helper, only available on API level 8 and higher
	private AudioFocusHelper audioFocusHelper;
	
	/**
	 * kDefaultExclusiveAudio has to be set before construction because the no-argument constructor
	 * reads it.
	 */
	public static MusicController instance()
	{
		if( instance == null )
		{	
			//Nightclub Story uses exclusive access to audio.
			kDefaultExclusiveAudio = AppBase.NIGHTCLUB_STORY();
			
			instance = new MusicController();
		}
		return instance;
	}
	
	public static boolean otherAudioPlaying()
	{
		// isMusicActive is device-wide and includes our own output, so the playing flag is what
		// excludes us. Before any instance exists, any active music counts as other audio.
		AudioManager audioManager = (AudioManager)AppBase.instance().getSystemService(Context.AUDIO_SERVICE);
		
		//Music is active but not from us
		return (instance == null || !instance.playing) && audioManager.isMusicActive();
	}
	
	protected MusicController()
	{
		// Uses the bundled track and the exclusive flag that instance() has just set.
		this( kDefaultMusicFile, kDefaultExclusiveAudio ); 
	}
	
	protected MusicController( int resId, boolean exclusiveAudio )
	{
		// exclusive must be assigned before soundEnabled is called below, because soundEnabled
		// reads it. During this first construction the static instance is still null, so
		// otherAudioPlaying counts any active music as foreign.
		exclusive = exclusiveAudio;
		
		// Level 8 matches the helper's FROYO target. Below it the helper stays null, and every
		// focus call in this class checks for null first.
		if( android.os.Build.VERSION.SDK_INT >= 8 )
		{
			audioFocusHelper = new AudioFocusHelper( AppBase.instance().getApplicationContext() );
		}
		else
		{
			audioFocusHelper = null;
		}
	
		// Focus is taken here only if sound is currently allowed. syncMusicSettings requests it
		// again each time it decides to play.
		if( exclusive && soundEnabled() && audioFocusHelper != null )
		{
			//Get audio focus to prevent something else from interrupting our music
			audioFocusHelper.requestFocus();
		}
		
		// The Background player gets its resource now; the secondary player gets one later from
		// setSecondary.
		bgMusicAudioPlayer = new S8ResourceMediaPlayer( resId );
		secondaryAudioPlayer = new S8ResourceMediaPlayer();	
		iPodPlayer = new S8iPodMediaPlayer();
		// Shuffle defaults to false when the preference has never been saved.
		iPodPlayer.setShuffle( AppBase.instance().getPreferences().getBoolean( kUserDefaultsShuffleKey, false ) );	
	}
	
	protected S8MediaPlayer getCurrentPlayer()
	{
		S8MediaPlayer result = null;
		// None matches no case and yields null. Every caller except play() checks for null, and
		// play() first moves None to Background.
		switch( playState )
		{
			case Background:
				result = bgMusicAudioPlayer;
				break;
			case Secondary:
				result = secondaryAudioPlayer;
				break;
			case Ipod:
				result = iPodPlayer;
				break;
		}
		
		return result;
	}
	
	public void setShuffle( boolean shuffle )
	{
		// Applied to the player at once and committed synchronously, so a later construction reads
		// the same value back.
		iPodPlayer.setShuffle( shuffle );
		
		SharedPreferences.Editor edit = AppBase.instance().getPreferences().edit();
		edit.putBoolean(kUserDefaultsShuffleKey, shuffle);
		edit.commit();
	}	
	
	public boolean shuffle()
	{
		return iPodPlayer.shuffle();
	}
	
	public final int secondaryResourceId()
	{
		return secondaryResourceId;
	}
	
	//Without exclusive audio, music is disabled while other audio is playing.
	public boolean soundEnabled()
	{
		// The music preference defaults to true. Example: preference on, exclusive false, another
		// app playing and our flag false gives true && !true = false.
		boolean ret = AppBase.instance().getPreferences().getBoolean( "isMusicSoundEnabled", true );
		
		if( exclusive == false )
	   	{
			ret = ret && !otherAudioPlaying();
	   	}  	
	   	return ret;
   }
	
    public void play()
    {
    	// When sound is disabled nothing happens, and the playing flag is left as it was.
    	if( soundEnabled() )
    	{
    		if( playState == PlayState.None )
    		{
    			playState = PlayState.Background;
    		}
    		
	    	S8MediaPlayer player = getCurrentPlayer();
	    	// Only the selected player is started. The others keep whatever state they had, which
	    	// lets setPlayState leave the outgoing player to its fade request.
	    	player.play();
	    	playing = true;
    	}
    }
    
	/**
	 * Stops all three main players regardless of playState, but keeps playState, focus and the
	 * player objects. A later play() therefore starts the same state's player again.
	 */
	public void stop()
	{
		//Stop them all!  (extra safety)
		if( bgMusicAudioPlayer != null )
		{
			bgMusicAudioPlayer.stop();
		}
		
		if( secondaryAudioPlayer != null )
		{
			secondaryAudioPlayer.stop();
		}
		
		if( iPodPlayer != null )
		{
			iPodPlayer.stop();
		}
		
		playing = false;
	}

	//Pause/Play depending on if we should be playing or not
	public void syncMusicSettings()
	{
		boolean soundEnabled = soundEnabled();
		
		// Before loading, only the sound setting counts; after loading, the game must also be
		// running and the screen on. Example: loaded, game not stopped, screen off, sound enabled
		// gives false, so the current player is paused.
		if( ( !AppBase.hasLoaded && soundEnabled ) || 
				( AppBase.hasLoaded && 
				  !GameController.instance().isGameStopped() && 
				  !GameController.instance().isScreenOff() &&
				  soundEnabled ) )
		{
			//Ensure we still have exclusive access to audio
			if( exclusive && audioFocusHelper != null )
			{
				// Another app may have taken focus while we were paused, so focus is requested
				// again before playing.
				audioFocusHelper.requestFocus();
			}
			play();
		}
		else
		{
			// A null player (state None) or one that isn't playing needs nothing. The flag is
			// cleared only if pause returns without throwing.
			S8MediaPlayer mediaPlayer = getCurrentPlayer();
			if( mediaPlayer != null && mediaPlayer.playing() )
			{
				try
				{
					mediaPlayer.pause();
					playing = false;
				}
				catch( Exception e )
				{
					//Failure to pause is ignored
				}
			}
		}
	}	
	
	/**
	 * In Secondary state the new resource gets its own player, which starts at once while the old
	 * one is asked to fade. In any other state the existing player is stopped if it is playing and
	 * reloaded, so setPlayState can start it later.
	 */
	public void setSecondary( int resId )
	{
		secondaryResourceId = resId;
		
		if( playState == PlayState.Secondary )
		{
			//Create a new player for the resource and fade the old one out
			S8ResourceMediaPlayer tempPlayer = new S8ResourceMediaPlayer( resId );
			// The old player moves to temporaryAudioPlayer so handleFrame keeps driving its
			// fade-out. A second swap within kFadeTime stops and releases the earlier fading
			// player before replacing that reference.
			if( temporaryAudioPlayer != null )
			{
				temporaryAudioPlayer.stop();
				temporaryAudioPlayer.release();
			}
			// After the swap, getCurrentPlayer returns the new player, so later play and pause
			// calls reach it rather than the fading one.
			temporaryAudioPlayer = secondaryAudioPlayer;
			secondaryAudioPlayer = tempPlayer; 
					
			//Fade these tracks
			temporaryAudioPlayer.fadeOutIn( kFadeTime );
			// The player's own play is called directly rather than play(), so soundEnabled and the
			// playing flag are not consulted here.
			secondaryAudioPlayer.play();
			secondaryAudioPlayer.fadeInIn( kFadeTime );
		}
		else
		{
			if( secondaryAudioPlayer.playing() )
			{
				// A throwing stop is swallowed so that the new resource is still loaded below.
				try
				{
					secondaryAudioPlayer.stop();
				}
				catch( Exception e )
				{
					//Failure to stop is ignored
				}
			}
			
			secondaryAudioPlayer.setDataSource( secondaryResourceId );
		}
	}
	
	public void setSongCollection( SongCollection songCollection )
	{
		// Collections compare equal by name and secondaryName, so choosing the same collection
		// again leaves the queue untouched.
		if( lastCollection == null || !lastCollection.equals( songCollection ) )
		{	
			//If the iPod player is playing, restart it with the new queue.
			if( playState != PlayState.Ipod || !playing )
			{	
				iPodPlayer.setQueue( songCollection );
			}
			else
			{
				// Stopping before swapping the queue and playing afterwards makes the running
				// player restart on the new queue.
				iPodPlayer.stop();
				iPodPlayer.setQueue( songCollection );
				iPodPlayer.play();
			}
		}
		
		// Stored even when equal, so savePlaylistToDisk serializes the most recent object.
		lastCollection = songCollection;
	}
	
	public void handleFrame( double timePassed )
	{
		// Every player gets the elapsed time each frame, including idle ones, so any fade
		// requested by setPlayState or setSecondary can advance.
		bgMusicAudioPlayer.handleFrame( timePassed );
		secondaryAudioPlayer.handleFrame( timePassed );
		
		//If there is a fading temporary player, fade that one too.
		if( temporaryAudioPlayer != null )
		{
			temporaryAudioPlayer.handleFrame( timePassed );
		}
		
		iPodPlayer.handleFrame( timePassed );
	}
	
	public MusicController.PlayState playState()
	{
		return playState;
	}
	
	//Fade out the old player, and then fade in the other one
	public void setPlayState( PlayState newPlayState )
	{
		// None is refused with only a log line. Asking for the current state also does nothing, so
		// repeated calls don't restart fades.
		if( newPlayState == PlayState.None )
		{
			Log.d( AppConfig.LOG_TAG, "PlayState.None is not valid state to be used outside" );
		}
		else if( playState != newPlayState )
		{
			//Get the current player to fade out
			S8MediaPlayer currentPlayer = getCurrentPlayer();
			if( currentPlayer != null )
			{
				// The old player is asked to fade but is not stopped, and it keeps receiving
				// handleFrame.
				currentPlayer.fadeOutIn( kFadeTime );
			}
			
			//Set the new state, and fade it in
			playState = newPlayState;
			
			//Make the other track play if it is not playing, will start silent and fade properly.
			currentPlayer = getCurrentPlayer();
			if( currentPlayer != null )
			{
				// play() is used so that soundEnabled gates the start and the playing flag gets
				// set. fadeInIn is still requested even when play() did nothing.
				play();
				currentPlayer.fadeInIn( kFadeTime );
			}
		}
	}
	
	public void checkAudioStatus()
	{
		AudioManager audioManager = (AudioManager)AppBase.instance().getSystemService(Context.AUDIO_SERVICE);
		S8MediaPlayer mediaPlayer = getCurrentPlayer();
		// Unlike otherAudioPlaying, this checks the current player's playing() rather than the
		// flag. Example: another app stops, our player is idle and the preference is on. The local
		// value is false and soundEnabled is true; they differ, so syncMusicSettings plays, and
		// the timer entry named after this method is removed.
		boolean otherAudioPlaying = ( mediaPlayer == null || !mediaPlayer.playing() ) && audioManager.isMusicActive();		
		if( otherAudioPlaying != soundEnabled() )
		{
			syncMusicSettings();
			
			if( !otherAudioPlaying  )
			{
				GameController.instance().removeGameLoopTimerSelector( "MusicController.checkAudioStatus()" );
			}
		}
	}
	
	public void releaseResource()
	{
		// Only these three players are stopped and released. References and playState stay, and
		// focus is abandoned afterwards only in exclusive mode.
		S8MediaPlayer[] mediaPlayers = { bgMusicAudioPlayer, secondaryAudioPlayer, iPodPlayer };
		for( S8MediaPlayer mediaPlayer : mediaPlayers )
		{
			if( mediaPlayer != null )
			{
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		}
		
		playing = false;
		
		//Give up audio focus, if we had it in an active phase
		if( exclusive && audioFocusHelper != null )
		{
			audioFocusHelper.abandonFocus();
		}
	}
	
	public void ipodItemHasChanged( SongInfo playlistMemberInfo )
	{
		if( songChangeDelegate != null )
		{
			String title = playlistMemberInfo.title;
			String artist = playlistMemberInfo.artist;
			// Album art is loaded through SongInfo.getAlbumArt on every call; nothing is cached
			// here.
			BitmapDrawable albumArt = playlistMemberInfo.getAlbumArt();
			songChangeDelegate.songHasChanged( title, artist, albumArt );
		}
	}

	//SongQueue functions
	public void savePlaylistToDisk()
	{
		// The key is removed when nothing can be restored: there is no collection, the state is
		// not Ipod, or serialize returns null (as the base SongCollection does).
		// loadPlaylistFromDisk then finds nothing.
		SharedPreferences prefs = AppBase.instance().getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		
		//Only save the collection while in iPod play state.
		if( lastCollection != null && playState == PlayState.Ipod )
		{
			String serialized = lastCollection.serialize();
			if( serialized != null )
			{
				edit.putString( kUserDefaultsPlaylistKey, serialized );
			}
			else
			{
				edit.remove( kUserDefaultsPlaylistKey );
			}
		}
		else
		{
			edit.remove( kUserDefaultsPlaylistKey );
		}
		
		edit.commit();
	}
	
	public boolean loadPlaylistFromDisk()
	{
		boolean playlistLoaded = false;
		
		SharedPreferences prefs = AppBase.instance().getPreferences();
		String serialized = null;
		
		//The stored value may have a different type.
		try
		{
			// A missing key returns the literal "null", which the check below treats the same as a
			// removed key.
			serialized = prefs.getString( kUserDefaultsPlaylistKey, "null" );
		}
		catch( ClassCastException e )
		{
			//Error, ignore it and no playlist will be loaded.
			serialized = null;
		}
		
		if( serialized != null && !"null".equals( serialized ) )
		{	
			// Returns null for a malformed string or for an ID no longer in the MediaStore. The
			// state is then left untouched and false is returned.
			SongCollection collection = SongCollection.deserialize( serialized );
			
			if( collection != null )
			{
				//Load it up.
				setSongCollection( collection );
				// Goes through setPlayState, so any prior player is faded and iPodPlayer starts
				// only if soundEnabled allows it.
				setPlayState( PlayState.Ipod );
				playlistLoaded = true;
			}
		}
		
		return playlistLoaded;
	}
	
	//Helper function to get a list of playlists, albums, and songs
	public static ArrayList<SongCollection> playlists()
	{
		// Each helper runs a MediaStore query on the caller's thread and returns a new list, which
		// is empty when the query finds nothing.
		return PlaylistInfo.getAll();
	}
	
	public static ArrayList<SongCollection> albums()
	{
		return AlbumInfo.getAll();
	}
	
	public static ArrayList<SongCollection> songs()
	{
		return SingleSongCollection.getAll();
	}
	
	//SongCollection and all derived classes of it
	
	//SongCollection - contains a collection of songs
	public static class SongCollection
	{
		/**
		 * Display name; equals compares it together with secondaryName.
		 */
		public String name;
		public String secondaryName;
		
		/**
		 * Null in albums and playlists until getSongs loads it; SingleSongCollection fills it at
		 * construction.
		 */
		protected ArrayList<SongInfo> songs;

		SongCollection( String thisName, String thisSecondaryName, ArrayList<SongInfo> thisSongs )
		{
			name = thisName;
			secondaryName = thisSecondaryName;
			songs = thisSongs; 
		}
		
		public ArrayList<SongInfo> getSongs()
		{
			return songs;
		}
		
		public boolean isValid()
		{
			// Calls getSongs, so for albums and playlists this runs the MediaStore query on first
			// use.
			return getSongs() != null && !getSongs().isEmpty();
		}
		
		public BitmapDrawable getAlbumArt()
		{
			// Uses the first song's album, so a playlist shows only its opening track's art.
			return ( getSongs() == null || getSongs().isEmpty() ) ? null : getSongs().get( 0 ).getAlbumArt(); 
		}
		
		/**
		 * Both fields are null-safe, and no IDs or types are compared. An album and a single song
		 * with the same name and artist therefore compare equal, and two null names match.
		 */
		public boolean equals( Object obj )
		{
			boolean result = false;
			if( obj instanceof SongCollection )
			{
				SongCollection slObj = (SongCollection)obj;
				result = ( ( ( name == null && slObj.name == null ) || ( name != null && name.equals( slObj.name ) ) ) &&
						     ( ( secondaryName == null && slObj.secondaryName == null ) || ( secondaryName != null && secondaryName.equals( slObj.secondaryName ) ) ) );
			}
			
			return result;
		}
		
		public String serialize()
		{
			// null signals that this collection cannot be restored, and savePlaylistToDisk then
			// clears the stored key.
			return null;
		}
		
		public static SongCollection deserialize( String serialized )
		{
			SongCollection collection = null;
			
			if( serialized != null )
			{
				String[] split = serialized.split( ":" );
				
				// Expects exactly "type:id". Example: "album:17" gives type "album", id 17 and
				// AlbumInfo.create(17). "album:" or "a:b:c" split to a length other than 2 and
				// give null.
				if( split.length == 2 )
				{
					String type = split[ 0 ];
					long id;
					
					//Trap invalid long
					try
					{
						// A non-numeric id such as "song:x" throws here and null is returned. An
						// unknown type falls past all three checks and also gives null.
						id = Long.valueOf( split[ 1 ] ).longValue();
					}
					catch( NumberFormatException e )
					{
						return collection;
					}
					
					if( "playlist".equals( type ) )
					{
						collection = PlaylistInfo.create( id );
					}
					else if( "album".equals( type ) )
					{
						collection = AlbumInfo.create( id );
					}
					else if( "song".equals( type ) )
					{
						collection = SingleSongCollection.create( id );
					}
				}
			}
			
			return collection;
		}
	}
	
	public static class AlbumInfo extends SongCollection
	{
		public long id;
		public String albumKey;
		
		public AlbumInfo( long thisId, String thisName, String thisSecondaryName, String thisAlbumKey )
		{	
			// Songs start null and are queried by album ID on the first getSongs call.
			super( thisName, thisSecondaryName, null );
			id = thisId;
			albumKey = thisAlbumKey;
		}
		
		@Override
		public ArrayList<SongInfo> getSongs()
		{
			// The result is cached after the first query, including an empty list, so later
			// library changes are not seen by this object.
			if( songs == null )
			{
				songs = new ArrayList<SongInfo>();
			
				Uri externalContentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		        // The column order matches SongInfo's constructor: ID, artist, album, album ID,
		        // title, track. The cursor indexes below rely on this.
		        String[] projection = new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.TRACK };
		        String selection = android.provider.MediaStore.Audio.Media.ALBUM_ID + "=" + id;
		        // Sorted by the TRACK column, which also becomes trackNumber for
		        // SongInfo.compareTo.
		        String orderBy = android.provider.MediaStore.Audio.Media.TRACK + " ASC";
		        Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, selection, null, orderBy );
			            
		        // The count check avoids reading an empty cursor, and moveToFirst is needed
		        // because the do-while reads before it advances.
		        if( cursor != null && cursor.getCount() > 0 )
		        {
		        	cursor.moveToFirst();
			        do
			       	{
			        	songs.add( new SongInfo( cursor.getLong( 0 ), 
			        							 cursor.getString( 1 ), 
			        							 cursor.getString( 2 ),
			        							 cursor.getLong( 3 ), 
			        							 cursor.getString( 4 ), 
			        							 cursor.getLong( 5 ) ) );
			        } while ( cursor.moveToNext() );
		        }
		        
		        if( cursor != null )
		        {
		        	cursor.close();
		        }
			}
			
			return songs;
		}
		
		public String serialize()
		{
			return "album:" + id;
		}
		
		/**
		 * Lists every album ordered by ALBUM_KEY. Each album's songs are loaded only when asked
		 * for.
		 */
		public static ArrayList<SongCollection> getAll()
		{
			Uri externalContentUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			ArrayList<SongCollection> albumList = new ArrayList<SongCollection>();
	        
	        String[] projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_KEY };
	        String orderBy = MediaStore.Audio.Albums.ALBUM_KEY;
	        Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, null, null, orderBy );
	        if( cursor != null && cursor.getCount() > 0 )
	        {
	        	cursor.moveToFirst();
	        	do
	        	{
	        		// Album title becomes the name and artist the secondaryName, followed by the
	        		// album key.
	        		albumList.add( new AlbumInfo( cursor.getLong( 0 ), 
	        									  cursor.getString( 1 ), 
	        									  cursor.getString( 2 ),
	        									  cursor.getString( 3 ) ) );
	        	} while ( cursor.moveToNext() );
	        }
	        
	        if( cursor != null )
	        {
	        	cursor.close();
	        }
	        
	        return albumList;
		}
		
		/**
		 * Looks up one album by ID and returns null when no row matches; deserialize passes that
		 * null on.
		 */
		public static AlbumInfo create( long albumId )
		{
			AlbumInfo albumInfo = null;
			Uri externalContentUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
	        
	        String[] projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_KEY };
	        String selection = MediaStore.Audio.Albums._ID + "=" + albumId;
	        String orderBy = MediaStore.Audio.Albums.ALBUM_KEY;
	        Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, selection, null, orderBy );
	        if( cursor != null && cursor.getCount() > 0 )
	        {
	        	cursor.moveToFirst();
	        	albumInfo = new AlbumInfo( cursor.getLong( 0 ), 
	        							   cursor.getString( 1 ), 
	        							   cursor.getString( 2 ),
	        							   cursor.getString( 3 ) );
	        	
	        }
	       
	        if( cursor != null )
	        {
	        	cursor.close();
	        }
	        
	        return albumInfo;
		}
	}
	
	public static class PlaylistInfo extends SongCollection
	{
		private long id;
		
		public PlaylistInfo( long playlistId, String name )
		{
			// Playlists have no secondary name, so two playlists compare equal by name alone.
			super( name, null, null ); 
			id = playlistId;
		}
		
		@Override 
		public ArrayList<SongInfo> getSongs()
		{
			if( songs == null )
			{
				Uri externalContentUri = MediaStore.Audio.Playlists.Members.getContentUri( "external", id );
				songs = new ArrayList<SongInfo>();
				
				String[] projection = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID, 
													 MediaStore.Audio.Playlists.Members.ARTIST,
													 MediaStore.Audio.Playlists.Members.ALBUM,
													 MediaStore.Audio.Playlists.Members.ALBUM_ID,
													 MediaStore.Audio.Playlists.Members.TITLE };
				
				// Keeps only rows flagged as music, in the playlist's play order. There is no
				// track column, so trackNumber is 0 and compareTo ranks all members equal.
				Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Playlists.Members.PLAY_ORDER );
				if( cursor != null && cursor.getCount() > 0 )
				{
					cursor.moveToFirst();
					do
					{
						songs.add( new SongInfo( cursor.getLong( 0 ), 
												 cursor.getString( 1 ),
												 cursor.getString( 2 ),
												 cursor.getLong( 3 ),
												 cursor.getString( 4 ),
												 0 ) );
					} while ( cursor.moveToNext() );
				}

				if( cursor != null )
				{
					cursor.close();
				}
			}
				
			return songs;
		}
		
		public String serialize()
		{
			return "playlist:" + id;
		}
		
		/**
		 * Lists all playlists ordered by name; members load lazily through getSongs.
		 */
		public static ArrayList<SongCollection> getAll()
		{
			Uri externalContentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			ArrayList<SongCollection> playlistList = new ArrayList<SongCollection>();
			
			String[] projection = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
			String orderBy = MediaStore.Audio.Playlists.NAME;
			Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, null, null, orderBy );
			if( cursor != null && cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				do
				{
					playlistList.add( new PlaylistInfo( cursor.getLong( 0 ),
														cursor.getString( 1 ) ) );
				} while ( cursor.moveToNext() );
			}
			
			if( cursor != null )
			{
				cursor.close();
			}
			
			return playlistList;
		}
		
		/**
		 * Returns null when the playlist ID is not found.
		 */
		public static PlaylistInfo create( long id )
		{
			PlaylistInfo info = null;
			Uri externalContentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			
			String[] projection = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
	        String selection = MediaStore.Audio.Playlists._ID + "=" + id;
			String orderBy = MediaStore.Audio.Playlists.NAME;
			Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, selection, null, orderBy );
			if( cursor != null && cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				info = new PlaylistInfo( cursor.getLong( 0 ),
										 cursor.getString( 1 ) );
			}
			
			if( cursor != null )
			{
				cursor.close();
			}
			
			return info;
		}
	}	
	
	public static class SingleSongCollection extends SongCollection
	{
		long id;
		
		public SingleSongCollection( SongInfo song )
		{
			// The title becomes the name and the artist the secondaryName. The list is filled
			// here, so getSongs returns it without a query.
			super( song.title, song.artist, new ArrayList<SongInfo>( 1 ) );
			songs.add( song );
			// The audio ID is what serialize writes as "song:<id>".
			id = song.audioId;
		}
		
		public String serialize()
		{
			return "song:" + id;
		}
		
		/**
		 * Builds one single-song collection per library row, ordered by TITLE_KEY, with track
		 * number 0.
		 */
		public static ArrayList<SongCollection> getAll()
		{
			Uri externalContentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ArrayList<SongCollection> songs = new ArrayList<SongCollection>();
			
			String[] projection = new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.TITLE };
	        String orderBy = android.provider.MediaStore.Audio.Media.TITLE_KEY;
	        Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, null, null, orderBy ); 
	        if( cursor != null && cursor.getCount() > 0 )
	        {
	        	cursor.moveToFirst();
		        do 
		        {
		        	SongInfo song = new SongInfo( cursor.getLong( 0 ), 
		        								  cursor.getString( 1 ),
		        								  cursor.getString( 2 ),
		        								  cursor.getLong( 3 ), 
		        								  cursor.getString( 4 ), 
		        								  0 );
		        	
		        	songs.add( new SingleSongCollection( song ) );
		        
		        } while( cursor.moveToNext() );
	        }
	        	
	        if( cursor != null )
	        {
	        	cursor.close();
	        }
	        
			return songs;
		}
		
		/**
		 * Returns null when no song has the given ID.
		 */
		public static SingleSongCollection create( long songId )
		{
			SingleSongCollection collection = null;
			Uri externalContentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	        
	        String[] projection = new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ALBUM_ID, android.provider.MediaStore.Audio.Media.TITLE };
	        String selection = android.provider.MediaStore.Audio.Media._ID + "=" + songId;
	        String orderBy = android.provider.MediaStore.Audio.Media.TITLE_KEY;
	        Cursor cursor = AppBase.instance().getContentResolver().query( externalContentUri, projection, selection, null, orderBy ); 
	        if( cursor != null && cursor.getCount() > 0 )
	        {
	        	cursor.moveToFirst();
	        	SongInfo song = new SongInfo( cursor.getLong( 0 ), 
        								      cursor.getString( 1 ),
        								      cursor.getString( 2 ),
        								      cursor.getLong( 3 ), 
        								      cursor.getString( 4 ), 
        								      0 );
	        	
	        	collection = new SingleSongCollection( song );
	        }
	        
	        if( cursor != null )
	        {
	        	cursor.close();
	        }
	        
	        return collection;
		}
	}
	
	//Song info representation
	public static class SongInfo implements Comparable<SongInfo>
	{
		/**
		 * Row ID of the track in the MediaStore audio table.
		 */
		public long audioId;
		public String artist;
		public String album;
		public long albumId;
		public String title;
		/**
		 * Comes from the TRACK column for album songs and is 0 for every other source.
		 */
		public long trackNumber;
		
		public SongInfo( long thisAudioId, String thisArtist, String thisAlbum, long thisAlbumId, String thisTitle, long thisTrackNumber )
		{
			audioId = thisAudioId;
			artist = thisArtist;
			album = thisAlbum;
			albumId = thisAlbumId;
			title = thisTitle;
			trackNumber = thisTrackNumber;
		}
		
		//Gather the album art as a bitmap.
		public BitmapDrawable getAlbumArt()
		{
			Uri sArtworkUri = Uri.parse( "content://media/external/audio/albumart" );
			// The art URI is the album-art base path with albumId appended. ImageLoader does the
			// decoding.
			Uri albumUri = ContentUris.withAppendedId( sArtworkUri, albumId );
			
			BitmapDrawable albumArt = ImageLoader.createBitmapDrawableFromUri( albumUri );
			return albumArt;
		}
		
		public int compareTo( SongInfo another )
		{
			// Sorts by track number, ascending. Example: track 3 against track 5 gives -2, so
			// track 3 comes first.
			return (int)( trackNumber - another.trackNumber );
		}
	}
}
