/*
 * Streams 16-bit stereo PCM at 44100 Hz for 20 voices, each voice on its own AudioTrack fed from
 * the native library on a background thread. StartThread launches the thread, which creates the
 * tracks. StopThread sets a flag and joins, and the thread then releases the tracks. PauseAudio
 * and ResumeAudio coordinate with the loop through volatile flags: mAudioPaused makes the loop
 * skip filling, and mUpdatingAudio marks a pass in progress, which both methods wait out before
 * they touch the tracks.
 */
package com.calvotor.jetsetradio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JetsetradioAudio {

	static Thread mStreamThread = null;
	static final int SOUND_VOICES = 20;
    static AudioTrack[] mTracks = new AudioTrack[SOUND_VOICES];
    static volatile boolean mStopThread = false;
    static volatile boolean mAudioPaused = false;
    static volatile boolean mUpdatingAudio = false;
	
// Stream thread
	
    static final Runnable mStreams = new Runnable() {
        
		@Override
		public void run() {
			
        	// getMinBufferSize returns bytes, but buffer holds that many shorts. The track size
        	// below is minSize*2 bytes to match; a minSize of 4096 gives a 4096-short array and an
        	// 8192-byte track buffer.
        	int minSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT );
        	short[] buffer = new short[minSize];
        	
        	for(int i = 0; i < SOUND_VOICES; i++) {
            	mTracks[i] = new AudioTrack(AudioManager.STREAM_MUSIC, 
            								 44100, 
            	                             AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
            	                             AudioFormat.ENCODING_PCM_16BIT, 
            	                             minSize*Short.SIZE/8, 
            	                             AudioTrack.MODE_STREAM);
        	}
        	
			while(!mStopThread) {
		        mUpdatingAudio = true;
	            if(!mAudioPaused)
	            {
	                for (int i=0; i<SOUND_VOICES; i++) 
	                {
	                	int s;
	                	// Paused tracks are skipped, so a voice paused by PauseAudio keeps its
	                	// pending data until ResumeAudio plays it.
	                	if(mTracks[i].getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
	                	{
	        	            // s is the number of shorts filled, at most minSize; 0 means the voice
	        	            // has nothing to play.
	        	            s = JetsetradioLib.audioFillStreamBuffer(i, buffer, minSize);
	        	            if(s != 0)
	        	            {
	        	            	// A voice stopped for lack of data restarts here as soon as data
	        	            	// comes back.
	        	            	if(mTracks[i].getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
	        	            		mTracks[i].play();
	        	            	mTracks[i].write(buffer, 0, s);
	        	            }
	        	            else if(mTracks[i].getPlayState() != AudioTrack.PLAYSTATE_STOPPED) 
	        	            {
	        	                mTracks[i].flush();
	        	                mTracks[i].stop();
	        	            }
	        	        }
	                }
	            }
	        	mUpdatingAudio = false;
	        }
			// After the stop flag is seen, each track is stopped if needed and released; the array
			// keeps the released objects until a new thread replaces them.
			for(int i = 0; i < SOUND_VOICES; i++) {
	        	if(mTracks[i].getPlayState() != AudioTrack.PLAYSTATE_STOPPED) 
	        	{
	                mTracks[i].flush();
	                mTracks[i].stop();
	            }
	        	mTracks[i].release();
			}
        }
    };

	static void PauseAudio()
    {
        if(!JetsetradioAudio.mAudioPaused)
        {   
        	// The flag is set before waiting, so once the current pass ends no further pass
        	// writes, and pausing the tracks cannot race with write.
        	JetsetradioAudio.mAudioPaused = true;
            
        	while(JetsetradioAudio.mUpdatingAudio);
            
    		for(int i = 0; i < SOUND_VOICES; i++)
    			if(mTracks[i].getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
    				mTracks[i].pause();
        }
    }

	static void ResumeAudio()
    {
        // The loop is waited out before the flag clears, and only tracks left in the paused state
        // are restarted; stopped voices wait for new data.
        if(JetsetradioAudio.mAudioPaused)
        {
            while(JetsetradioAudio.mUpdatingAudio);
            
        	JetsetradioAudio.mAudioPaused = false;
            
    		for(int i = 0; i < SOUND_VOICES; i++)
    			if(mTracks[i].getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
    				mTracks[i].play();
        }
    }
	
	static void StartThread() {
		if(mStreamThread == null) {
			// Cleared here so that a thread started after StopThread does not exit at once.
			mStopThread = false;
			mStreamThread = new Thread(mStreams);
			mStreamThread.start();
		}		
	}
	
	/**
	 * Blocks until the thread ends, which flushes, stops and releases every track.
	 */
	static void StopThread() {
		if(mStreamThread != null) {
			mStopThread = true;
			try {
				mStreamThread.join();
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Dropping the reference lets StartThread launch a fresh thread, which builds new
			// tracks.
			mStreamThread = null;
		}		
	}
}
