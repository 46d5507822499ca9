/*
 * Plays the video file named by the FILE intent extra in landscape and shows a subtitle line that
 * a background thread refreshes from the playback position. mIsVideoPlaying is set when the player
 * is prepared and cleared on completion or error, and onPause and onResume use it to suspend or
 * resume playback. Completion, an error, or pausing a video that cannot pause all end in finish,
 * which notifies JetsetradioLib.videoEnd. The polling thread exits once the activity is finishing.
 */
package com.calvotor.jetsetradio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity
{	
	private VideoView videoView;
	
	/**
	 * Volatile because the UI thread writes it while the polling thread reads it.
	 */
	private volatile boolean mPaused = false;
	private boolean mIsVideoPlaying;
	private Thread mUpdateThread;
	
    final Handler handler = new Handler();   
    private TextView textView;
    private String mSubtitle;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        
        Intent intent = getIntent();
        // The extra is required: a missing FILE makes toLowerCase throw a NullPointerException.
        String path = intent.getStringExtra("FILE");
        // The lowercased copy is used only for the case-insensitive name check below.
        String path_lc = path.toLowerCase();
        setContentView(R.layout.video);
        
        videoView = (VideoView) findViewById(R.id.idVideoView);
        textView = (TextView) findViewById(R.id.idTextView);
        
        videoView.setVideoPath(path);
 
        videoView.setOnPreparedListener( new VideoPreparedListener() );
        videoView.setOnCompletionListener( new VideoCompletionListener() );
		videoView.setOnErrorListener(new VideoErrorListener());
        
        // Only the "awakening" video gets a media controller.
        if(path_lc.contains("awakening")) {
        	videoView.setMediaController(new MediaController(this));
        }
        
        // Started once per activity instance; it stops on its own when isFinishing becomes true.
        mUpdateThread = new Thread(mUpdate);
        mUpdateThread.start(); 
        
	}	

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		if(mIsVideoPlaying) {
			// A video that cannot be paused ends the activity instead of being suspended.
			if( !videoView.canPause() ) {
				finish();
			} else {
				videoView.suspend();
			}
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if(mIsVideoPlaying) {
			videoView.resume();
		}		
	}
	
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }    	

    @Override
    public void finish(){
      // Every exit path calls this override, so the library is told about the end of the video
      // exactly when the activity closes.
      JetsetradioLib.videoEnd();
      super.finish();  	
    }
    
    private class VideoPreparedListener implements MediaPlayer.OnPreparedListener
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
        	// The flag ensures start is called from here at most once until completion or an error
        	// clears it.
        	if(!mIsVideoPlaying) {
        		mIsVideoPlaying = true;
            	videoView.start();
        	}
        }
    }    	
    
    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
        	if(mIsVideoPlaying) {
        		mIsVideoPlaying = false;
                finish();	
        	}
        }
    }
    
    private class VideoErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			
			if(mIsVideoPlaying) {
				mIsVideoPlaying = false;
			}
            finish();
            
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            return true;			
		}
    	
    }	
	

    /**
     * Polls every 100 ms, giving up to 10 subtitle updates per second, until the activity finishes.
     * View access is posted to the UI thread through handler, and no posts are made while paused.
     */
    Runnable mUpdate =  new Runnable() 
    {
  	  public void run() 
  	  {  
  		  while (!isFinishing()) 
  		  {
  			  if (!mPaused)
  			  {
  				  handler.post(new Runnable() 
  				  {
  					  public void run() 
  					  {				  
  						  // Runs on the UI thread because handler was created there, so touching
  						  // the views is allowed; the position is in milliseconds.
  						  int pos = videoView.getCurrentPosition();		      				
  						  mSubtitle = JetsetradioLib.getSubtitle(pos);
  						  textView.setText(mSubtitle);	
  					  }
  				  });
  			  }
  			  try {
  				  // An interrupt is only printed and polling carries on until the activity
  				  // finishes.
  				  Thread.sleep(100);
  			  } catch (InterruptedException e) {
  				  e.printStackTrace();
  			  }
  		  }
  	  }
  	};      
       
}
