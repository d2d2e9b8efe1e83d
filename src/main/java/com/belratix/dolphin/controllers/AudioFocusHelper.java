/*
 * Wraps the system AudioManager so a caller can request or give up music-stream audio focus and
 * get back only whether the system granted it.
 */
package com.belratix.dolphin.controllers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
class AudioFocusHelper
{
    Context context;
    AudioManager audioManager;

    public AudioFocusHelper( Context ctx )
    {
        context = ctx;
        audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
    }

    public boolean requestFocus()
    {
        // With a null listener, no focus-change callbacks arrive, so lost focus can only be
        // regained by calling this again.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus( null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
    }

    public boolean abandonFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus( null );
    }
}
