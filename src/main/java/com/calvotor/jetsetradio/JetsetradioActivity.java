/*
 * Bridges the Android activity lifecycle, input devices, camera, gallery, sharing and the Noah and
 * Applifier SDKs to the static calls on JetsetradioLib. onCreate shows a progress layout while a
 * worker thread runs InitData to unpack the data archive. init then swaps in the game view on the
 * UI thread, and resumeGame starts sensors, the battery receiver, Noah connects and rendering.
 * Public methods the game calls mostly just set request fields. Each updateGame posts a UI-thread
 * pass that acts on those fields, and picked images flow through onActivityResult, getImage,
 * optional SPen editing and postImage back to the view's stopCamera. Rendering and audio are
 * switched only through SetRendering, driven by pause, resume and window focus.
 */
package com.calvotor.jetsetradio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.applifier.android.discovery.ApplifierView;
import com.applifier.android.discovery.IApplifierViewListener;
import com.bda.controller.Controller;
import com.samsung.sdraw.SDrawLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.noahapps.sdk.Noah;

/**
 * Implements SensorEventListener for gyroscope tilt, Noah.Application for the Noah callbacks and
 * IApplifierViewListener for the featured-games view; most SDK callbacks are left empty.
 */
public class JetsetradioActivity extends Activity implements SensorEventListener, Noah.Application, IApplifierViewListener {

	private final String TAG = "Jetsetradio";
	
	// NOAH
	private final String cert_key = "YOUR_CERT_KEY";
	private final String noah_app_id = "YOUR_NOAH_APP_ID";
	private final String noah_secret_key = "YOUR_NOAH_SECRET_KEY";
	private final String noah_action_id = "YOUR_NOAH_ACTION_ID";
	
	// APPLIFIER
	private final String applifier_id = "YOUR_APPLIFIER_ID";

	/**
	 * Set in onCreate so other code can reach the running activity; a later onCreate replaces it.
	 */
	static public JetsetradioActivity instance = null;
	
	/**
	 * Starts true so ReadyForRender stays false until resumeGame runs; onPause also uses it to
	 * skip a second teardown.
	 */
	private boolean mPaused = true;
	/**
	 * Tracks window focus; rendering needs both this and a false mPaused.
	 */
	private boolean mFocused = true;
	/**
	 * Last state applied by SetRendering, so repeated calls with the same value do nothing.
	 */
	private boolean mRendering = false;
	/**
	 * One of the LANG_ constants; stays LANG_EN unless onCreate matches the locale.
	 */
	private int mLanguage = 0;
	
	/**
	 * Made non-reference-counted in onCreate, so any number of acquire calls is undone by a single
	 * release.
	 */
	private PowerManager.WakeLock wl;
	
    /**
     * Null until init inflates the main layout; every use checks for null.
     */
    private JetsetradioView mGLView = null;

    // Sensor for tilt movements
    private SensorManager mSensorManager;
    private Sensor mSensor;
    
    /**
     * Created in onCreate, so toast posts its work to the UI thread.
     */
    private Handler handler = null;
    
    /**
     * Set by startCamera and startGallery, and cleared by the UI pass in updateGameOnUiThread just
     * before it opens the camera or gallery.
     */
    private boolean cameraStartRequest = false;
    private boolean galleryStartRequest = false;
    /**
     * Media store row that openCamera creates for the capture; onActivityResult deletes it if the
     * capture is cancelled.
     */
    private Uri cameraFileUri;
    /**
     * Target size from the game; getImage uses it to pick a sample size and postImage uses it to
     * scale.
     */
    private int cameraWidth;
    private int cameraHeight;
    /**
     * Capture start in whole seconds, compared with the media store DATE_ADDED column in
     * getRotation; 0 means no camera has been started.
     */
    private long cameraTime;
    
    private GameController gameController = null;
    private Controller mogaController = null;
    
    public Bitmap spenBitmap;
    
    /**
     * Guard and budget for Noah connects: resumeGame sets the budget to NOAH_MAX_RETRIES and each
     * noahConnect spends one. onConnect clears the guard, and it zeroes the budget on result 900.
     */
    private boolean noahConnectRunning = false;
    private int noahConnectRetries = 0;
    static final int NOAH_MAX_RETRIES = 5;
    
    /**
     * Registered in resumeGame and unregistered in onPause; receiverRegistered records which state
     * it is in.
     */
    private BatteryReceiver mReceiver=new BatteryReceiver();
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    static final int JSR_CAMERA = 0x2BD;
    static final int JSR_VIDEO = 0x2BE;
    static final int JSR_GALLERY = 0x2BF;
    static final int JSR_SHARE_GRAFFITI = 0x2C0;

    /**
     * bannerMode selects which SDK updateBanner drives; onCreate switches it to BANNER_NOAH for
     * Japanese.
     */
    static final int BANNER_DISABLED = 0;
    static final int BANNER_NOAH = 1;
    static final int BANNER_APPLIFIER = 2;
    private int bannerMode = BANNER_DISABLED;
    /**
     * bannerRequest is what the game asked for through showBanner, and bannerActive is what
     * updateBanner last applied. While they differ, each UI pass calls updateBanner again.
     */
    private boolean bannerActive = false;
    private boolean bannerRequest = false;
    
    /**
     * Static, so it outlives a recreated activity. It is created for moreGames and freed when
     * rendering resumes or in jsrClearOnFinish.
     */
    private static ApplifierView applifierView = null;
    private boolean moreGamesRequest = false;
    
    private ProgressBar initProgress = null;
    /**
     * Set by init once the game view exists; until then the lifecycle methods only handle the wake
     * lock.
     */
    private boolean initialized = false;
    
    /**
     * Values returned by getLanguage.
     */
    static final int LANG_EN = 0;
    static final int LANG_ES = 1;
    static final int LANG_JA = 2;
    static final int LANG_IT = 3;
    static final int LANG_FR = 4;
    static final int LANG_DE = 5;
    
    public class BatteryReceiver extends BroadcastReceiver
    {
        /**
         * Maps ACTION_BATTERY_LOW to batteryLow(1) and ACTION_BATTERY_OKAY to batteryLow(0); any
         * other action is only logged.
         */
        public void onReceive(Context context, Intent intent)
        {
        	Log.i(TAG, "received broadcast " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            	JetsetradioLib.batteryLow(1);
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            	JetsetradioLib.batteryLow(0);
            }
        }
    }
    
    /**
     * First picks the language and banner mode and sets up the controllers, window and wake lock.
     * It then shows the init layout, runs InitData on a worker thread and switches to the game on
     * the UI thread.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.i(TAG, "lifecycle onCreate");
    	
    	instance = this;
    	appFinished = false;
        
    	handler = new Handler();
    	
        // Only the language code is compared, so Spanish from Spain and from Mexico both give
        // LANG_ES; any unmatched language keeps LANG_EN.
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("es")) {
        	mLanguage = LANG_ES;
        } else if (language.equalsIgnoreCase("ja")) {
        	mLanguage = LANG_JA;
        } else if (language.equalsIgnoreCase("fr")) {
        	mLanguage = LANG_FR;
        } else if (language.equalsIgnoreCase("de")) {
        	mLanguage = LANG_DE;
        }
        
        // Select NOAH for Japanese
        if (JetsetradioLib.enableNoahApplifier() == 1 && getLanguage() == LANG_JA) {
        	bannerMode = BANNER_NOAH;
        }
        
        // GameController is only built on API 9 and later, and every use checks it for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	gameController = new GameController();
        }
        mogaController = Controller.getInstance(this);
        if (mogaController != null) {
        	mogaController.init();
        }
        
        // requestWindowFeature must run before any setContentView call, so the window is
        // configured here before either layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        
        // Unpack failures are only printed, and startup continues.
        try {
        	ResourceLoader.unpackResources(this);
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen on and turns it on when the
		// lock is acquired.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "DoNotDimScreen");
		wl.setReferenceCounted(false);
		wl.acquire();
		
		// The init layout holds the progress bar that InitData updates; init later replaces it
		// with the main layout.
		setContentView(R.layout.init);
		initProgress = (ProgressBar)findViewById(R.id.idInitProgress);
		// InitData does the file work off the UI thread. init is sent back through runOnUiThread
		// because it calls setContentView.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		    	InitData();
			    runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
						// A pause before init let the wake lock go; onResume resumes the game then
						if (wl.isHeld()) {
							resumeGame();
						}
					}
				});
			}
		});
		t.start();
    }
    
    /**
     * Runs once, after InitData. initialized is set last, so onPause and onResume only handle the
     * game once the view, sensor manager and audio thread exist.
     */
    private void init() {
    	setContentView(R.layout.main);
        mGLView = (JetsetradioView)findViewById(R.id.idJetsetradioView);
        
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a gyroscope.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        JetsetradioAudio.StartThread();
        
        initialized = true;
    }
    
    /**
     * Handles, on the UI thread, the requests the game's calls left in fields. Each flag is
     * cleared before it is acted on, so a request runs only once.
     */
    private void updateGameOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Retries the Noah connect while budget remains and no attempt is in flight.
				if (bannerMode == BANNER_NOAH && noahConnectRetries > 0 && !noahConnectRunning) {
					noahConnect();
				}
				if (cameraStartRequest) {
					cameraStartRequest = false;
					openCamera();
				}
				if (galleryStartRequest) {
					galleryStartRequest = false;
					openGallery();
				}
				// Calls updateBanner on every pass until it manages to apply the requested state.
				if (bannerRequest != bannerActive) {
					updateBanner();
				}
				// Cleared after sending so that shareImage can capture another image.
				if (imageToShare != null) {
					shareImageSend(imageToShare);
					imageToShare = null;
				}
				if (moreGamesRequest) {
					moreGamesRequest = false;
					// Only one featured-games view exists at a time, so the request is dropped
					// while one is present. A successful load continues in onFeaturedGamesReady.
					if (applifierView == null) {
						if (isOnline()) {
							applifierView = new ApplifierView(JetsetradioActivity.this, applifier_id);
							applifierView.setApplifierListener(JetsetradioActivity.this);
							applifierView.prepareFeaturedGames();
							toast("Loading, please wait.",Toast.LENGTH_SHORT);
						} else {
							toast("Internet connection required.",Toast.LENGTH_SHORT);
						}
					}
				}
			}
		});
    }
    
    /**
     * Polls the controllers and, while mogaController is connected, pushes a snapshot to the game.
     * Each key whose code is 0 is sent as 1, others as 0. Each axis is multiplied by 127 and
     * truncated, so 0.5 becomes 63 and -1.0 becomes -127.
     */
    public void updateInput() {
        if ( gameController != null ) {
        	gameController.update();
        }
    	mogaController.getState(Controller.STATE_CONNECTION);
    	if (mogaController != null && mogaController.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED) {
    		JetsetradioLib.updateInput(1,
				mogaController.getKeyCode(Controller.KEYCODE_DPAD_LEFT) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_DPAD_RIGHT) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_DPAD_UP) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_DPAD_DOWN) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_BUTTON_A) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_BUTTON_B) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_BUTTON_L1) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_BUTTON_R1) == 0? 1 : 0,
				mogaController.getKeyCode(Controller.KEYCODE_BUTTON_START) == 0? 1 : 0,
				(int)(mogaController.getAxisValue(MotionEvent.AXIS_X) * 127),
				(int)(mogaController.getAxisValue(MotionEvent.AXIS_Y) * 127),
				(int)(mogaController.getAxisValue(MotionEvent.AXIS_Z) * 127),
				(int)(mogaController.getAxisValue(MotionEvent.AXIS_RZ) * 127));
    	}
    }
    
    /**
     * Called by the game. It only schedules the UI pass, so requests take effect on a later UI
     * loop iteration.
     */
    public void updateGame() {
    	updateGameOnUiThread();
    }
    
    /**
     * Reverses the onPause teardown. SetRendering(true) only starts rendering if the window also
     * has focus.
     */
    public void resumeGame() {
		mPaused = false;
        if (mogaController != null) {
        	mogaController.onResume();
        }
        // Repeated acquires do no harm because the lock is not reference counted.
        wl.acquire();
        if(mSensorManager != null)
            mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_GAME);
        if (bannerMode == BANNER_NOAH) {
        	 Noah.setDebugMode(false);
        	 // Each resume grants a fresh budget of NOAH_MAX_RETRIES connect attempts.
        	 noahConnectRetries = NOAH_MAX_RETRIES;
             noahConnect();
        }
        SetRendering(true);

        IntentFilter iff= new IntentFilter();
        iff.addAction(Intent.ACTION_BATTERY_LOW);
        iff.addAction(Intent.ACTION_BATTERY_OKAY);
        registerReceiver(mReceiver, iff);
        receiverRegistered = true;
    }
    
    /**
     * Teardown runs once per resume, because of mPaused, and only after init. Before init only the
     * wake lock is released, which the init thread reads as a pause.
     */
    @Override
    protected void onPause() {
    	Log.i(TAG, "lifecycle onPause");
        super.onPause();
        if (!mPaused && initialized) {
        	mPaused = true;
            if (mogaController != null) {
            	mogaController.onPause();
            }
            // Wait for any pending save to finish
            while (JetsetradioLib.isSaving() != 0) {
            }
            if (bannerMode == BANNER_NOAH) {
            	Noah.onPause();
            }
            if(mSensorManager != null)
                mSensorManager.unregisterListener(this);
            wl.release();
            if (receiverRegistered) {
                unregisterReceiver(mReceiver);
            }
            receiverRegistered = false;
            SetRendering(false);
            // When the activity is finishing, the shutdown runs here rather than waiting for
            // onDestroy.
            if (isFinishing()) {
            	jsrClearOnFinish();
            }
        } else if (!initialized) {
        	wl.release();
        }
    }
    
    @Override
    protected void onResume() {
    	Log.i(TAG, "lifecycle onResume");
    	super.onResume();
        if (initialized) {
        	resumeGame();
        } else {
        	wl.acquire();
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.i(TAG, "lifecycle onWindowFocusChanged " + hasFocus);
    	super.onWindowFocusChanged(hasFocus);
        mFocused = hasFocus;
        SetRendering(mFocused);
    }
    
    @Override
    protected void onDestroy() {
    	// jsrClearOnFinish does nothing if onPause already ran it, and its System.exit call does
    	// not return.
    	Log.i(TAG, "lifecycle onDestroy");
        // may never be called!
        jsrClearOnFinish();
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed() {
    	JetsetradioLib.backPressed();
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1) {
		
	}
	
	/**
	 * Calls sendTilt when the rotation rate around x or y, in radians per second, goes beyond 1.5
	 * in either direction. A reading of 2.0 triggers it, while exactly 1.5 does not.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		if(x > 1.5f || x < -1.5f || y > 1.5f || y < -1.5f)
			JetsetradioLib.sendTilt();
	}
    
    /**
     * Camera and gallery results both end in editImage. A failed or cancelled pick passes null,
     * which reaches stopCamera(null) so the view leaves camera mode.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);

        if(requestCode == JSR_CAMERA)
        {
        	Bitmap b = null;
            if(resultCode == Activity.RESULT_OK)
            {
            	if(cameraFileUri != null)
            		b = getImage(cameraFileUri);
            }
            else
            {
            	// Cancelling removes the empty media store row that openCamera inserted.
            	if(cameraFileUri != null)
            		getContentResolver().delete(cameraFileUri, null, null);
            }
            editImage(b);
        }
        else if(requestCode == JSR_VIDEO)
        {
        	
        }
        else if(requestCode == JSR_GALLERY)
        {
        	Bitmap b = null;
            if(resultCode == Activity.RESULT_OK)
            	b = getImage(data.getData());
            editImage(b);
        }
        else if(requestCode == JSR_SHARE_GRAFFITI)
        {
        	
        }
    }
    
    public int getLanguage() {
        return mLanguage;
     }
    
    private Bitmap imageToShare = null;

    /**
     * Guarded by appFinished so onPause and onDestroy can both call it. It shuts down the
     * controller, the featured-games view, the audio thread and the game, then ends the process.
     */
    private void jsrClearOnFinish() {
		if (!appFinished) {
		    Log.i(TAG, "lifecycle jsrClearOnFinish");
		    appFinished = true;
            if (mogaController != null) {
            	mogaController.exit();
            }
		    if (applifierView != null) {
				applifierView.freeMemory();
				applifierView = null;
			}
            JetsetradioAudio.StopThread();
            JetsetradioLib.exit();
            System.exit(0);
		}
    }
    
    private boolean appFinished = false;
    
	/**
	 * A non-null image goes to SPenActivity only when storeSamsung() is 1 and SDrawLibrary
	 * supports the model. The bitmap is handed over in the public spenBitmap field and comes back
	 * through finishSPenEditing; otherwise it is posted at once.
	 */
	private void editImage(Bitmap bitmap) {
		if (bitmap != null && JetsetradioLib.storeSamsung() == 1 && SDrawLibrary.isSupportedModel()) {
			spenBitmap = bitmap;
			Intent intent = new Intent(this, SPenActivity.class);
			startActivity(intent);
		} else {
			postImage(bitmap);
		}
	}
	/**
	 * Posts the edited image first, then recycles the original, so spenBitmap must not be used
	 * afterwards.
	 */
	public void finishSPenEditing(Bitmap b)
	{
		postImage(b);
		spenBitmap.recycle();
		spenBitmap = null;
	}
	/**
	 * True only when the game is resumed and the window has focus.
	 */
	public boolean ReadyForRender()
	{
		return !mPaused && mFocused;
	}
    /**
     * Turning rendering on waits until ReadyForRender holds, and mRendering stays false so a later
     * call tries again. Turning it off always applies. Turning it on also frees any featured-games
     * view.
     */
    private void SetRendering(boolean b)
    {
    	if(mRendering != b)
    	{
    		if(b)
    		{
    			if(ReadyForRender())
    			{
    				mRendering = b;
    				
    				if(mGLView != null)
    				{
    					mGLView.setVisibility(View.VISIBLE);
    				}
                    
    				JetsetradioLib.onResume();
                    JetsetradioAudio.ResumeAudio();
                    
                    if (applifierView != null) {
                    	applifierView.freeMemory();
                    	applifierView = null;
                    }
    			}
    		}
    		else
    		{
    			mRendering = b;
    			if(mGLView != null)
    			{
    				mGLView.setVisibility(View.INVISIBLE);
    			}
    			JetsetradioAudio.PauseAudio();
                JetsetradioLib.onPause();
    		}
    	}
    }
    
    private boolean checkCameraHardware() {
        return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }
    
    /**
     * Logs each signing certificate of this package.
     */
    private void logKeySigs() {
    	PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sigs = packageInfo.signatures;
			
			for (int i=0; i < sigs.length; i++) {
				Log.i(TAG, "key " + sigs[i].toString());
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    private void openCamera()
    {
    	if(checkCameraHardware())
    	{
	        // The capture goes to a media store row created beforehand and passed as EXTRA_OUTPUT.
	        // The result is therefore read through cameraFileUri rather than from the returned
	        // Intent.
	        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "IMG_"+timeStamp+".jpg");
			cameraFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
	        startActivityForResult(cameraIntent, JSR_CAMERA);
    	}
    	else
    	{
    		// Without a camera, the view is told at once that no image came back.
    		if(mGLView != null)
    			mGLView.stopCamera(null);
    	}
    }
    private void openGallery()
    {
        // The result returns with JSR_GALLERY, and onActivityResult reads it from data.getData().
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, JSR_GALLERY);
    }
    /**
     * Decodes u in two passes: bounds only, then a subsampled decode sized near cameraWidth by
     * cameraHeight, then a rotation by getRotation. A 4000x3000 photo for a 1280x720 target gives
     * ratios 3.125 and 4.17, and the smaller one truncates to 3. For 90 or 270 degrees the source
     * width and height are swapped before comparing.
     */
    private Bitmap getImage(Uri u)
    {
    	int rotationFlag = getRotation(u);

		Bitmap b = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so b stays
		// null after this pass.
		opts.inJustDecodeBounds = true;
		try {
			InputStream is = getContentResolver().openInputStream(u);
			b = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (IOException e) {
		}

		float ratioWidth = (float)opts.outWidth / (float)cameraWidth;
		float ratioHeight = (float)opts.outHeight / (float)cameraHeight;
		if(rotationFlag == 90 || rotationFlag == 270)
		{
			ratioWidth = (float)opts.outHeight / (float)cameraWidth;
			ratioHeight = (float)opts.outWidth / (float)cameraHeight;
		}
		float ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
		// A ratio under 1 truncates to 0, and BitmapFactory treats an inSampleSize below 1 as 1,
		// so the image decodes at full size.
		int ratioInt = (int)(ratio);
		
		opts = new BitmapFactory.Options();
		opts.inSampleSize = ratioInt;
		
		try
		{
			InputStream is = getContentResolver().openInputStream(u);
			b = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (IOException e) {
		}
		
		if(b != null)
		{
			if(rotationFlag != 0)
			{
				Matrix mtx = new Matrix();
				mtx.postRotate(rotationFlag);
				// Produces a new rotated bitmap, whose width and height swap for 90 and 270
				// degrees.
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mtx, false);
			}
		}
		
		return b;
    }
    
    /**
     * Scales by the larger of the two ratios so the image covers the target. A 1500x750 image for
     * 1024x768 gives ratios 0.68 and 1.024, so it becomes 1536x768, wider than the target. The
     * result is converted to RGB_565 and handed to the view; null passes through as no image.
     */
    private void postImage(Bitmap b)
    {
    	if(b != null)
    	{
	    	float width = b.getWidth();
			float height = b.getHeight();
			float ratioWidth = (float)cameraWidth / width;
			float ratioHeight = (float)cameraHeight / height;
			float ratio = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
			width *= ratio;
			height *= ratio;
			b = Bitmap.createScaledBitmap(b, (int)width, (int)height, true);
	    	
	    	if(b != null && b.getConfig() != Bitmap.Config.RGB_565)
	    	{
	    		b = b.copy(Bitmap.Config.RGB_565, false);
	    	}
    	}
        if(mGLView != null)
        	mGLView.stopCamera(b);
    }
    
    /**
     * Reads the file path from the DATA column. It returns null when the column is missing or the
     * query has no rows, and getRotation then reports 0.
     */
    private String getPath(Uri u)
	{
	    String[] projection = {MediaStore.Images.Media.DATA};
	    Cursor cursor = managedQuery(u, projection, null, null, null);
	    startManagingCursor(cursor);
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index < 0 || !cursor.moveToFirst()) return null;
	    return cursor.getString(column_index);
	}
    
    /**
     * Returns 0, 90, 180 or 270 degrees. The media store orientation wins when a row added since
     * the capture started has the same byte size as the file; otherwise the EXIF tag is used.
     */
    private int getRotation(Uri u)
    {
    	int result = -1;

    	String p = getPath(u);
    	if (p == null) return 0;
    	File f = new File(p);
    	long fileSize = f.length();
    	final String[] orientationSizeID = new String[] {MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE};
    	final String selection = MediaStore.Images.Media.DATE_ADDED + ">=?";
    	// Subtracting one allows a second of slack, since both sides of the DATE_ADDED comparison
    	// are whole seconds.
    	final String[] selectArgs = new String[] {String.valueOf(cameraTime-1)};
    	final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
    	Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, orientationSizeID, selection, selectArgs, sortOrder);

    	// Look for a media store entry of the same size to take its orientation
    	if(cursor != null && cameraTime != 0 && cursor.getCount() != 0)
    	{
    		while(cursor.moveToNext())
    		{
    			// Rows are sorted newest first, so the newest row with the same length is the one
    			// taken.
    			if(cursor.getLong(1) == fileSize)
    			{
    				result = cursor.getInt(0);
    				break;
    			}
    		}
    	}

    	// Otherwise fall back to the EXIF orientation
    	if(result == -1)
    	{
    		result = 0;
        	ExifInterface exifReader = null;
        	try
        	{
        		exifReader = new ExifInterface(p);
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	if(exifReader != null)
        	{
	        	String tmp = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
	        	if(tmp != null)
	        	{
	        		int orientation = 0;
	        		try
	        		{
	        			orientation = Integer.parseInt(tmp);
	        		} catch (NumberFormatException e)
	        		{
	        			e.printStackTrace();
	        		}
	        		// Flip and transpose orientations fall through and stay at 0 degrees, as do
	        		// unparsable values, which leave orientation at 0.
	        		switch(orientation)
	        		{
	        		case ExifInterface.ORIENTATION_NORMAL:
	        			result = 0;
	        			break;
	        		case ExifInterface.ORIENTATION_ROTATE_90:
	        			result = 90;
	        			break;
	        		case ExifInterface.ORIENTATION_ROTATE_180:
	        			result = 180;
	        			break;
	        		case ExifInterface.ORIENTATION_ROTATE_270:
	        			result = 270;
	        			break;
	        		}
	        	}
        	}
    	}

    	return result;
    }
    
    /**
     * Posts to handler so it can be called from any thread; text and length are final because the
     * anonymous Runnable reads them.
     */
    private void toast(final String text, final int length) {
    	handler.post(new Runnable() {
		    public void run() {
		        Toast t = Toast.makeText(JetsetradioActivity.this, text, length);
		        t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		        t.show();
		    }
		});
    }
    
    /**
     * Sets bannerActive only when the change was actually applied. With Noah, nothing happens
     * until Noah.isConnect() is true, and showing also waits for getBannerFlag(). With Applifier,
     * nothing happens until applifierView exists. The Noah banner view itself arrives later in
     * onBannerView.
     */
    private void updateBanner() {
    	if (bannerMode == BANNER_NOAH) {
        	if (Noah.isConnect()) {
            	if (!bannerRequest) {
            		Noah.closeBanner();
            		bannerActive = bannerRequest;
            	} else if (Noah.getBannerFlag()) {
    	        	Noah.setBannerEffect(401);
    	        	Noah.getBannerView(301);
    	        	bannerActive = bannerRequest;
            	}
        	}
    	} else if (bannerMode == BANNER_APPLIFIER) {
    		if (applifierView != null) {
	    		if (!bannerRequest) {
					applifierView.hide();
	    			bannerActive = bannerRequest;
				} else {
			        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT); 
			        // Fills the parent, offset by fixed margins of 115 at the top and 50 at the
			        // left.
			        lparams.topMargin = 115;
			        lparams.leftMargin = 50;
			        lparams.gravity = Gravity.NO_GRAVITY;
			        applifierView.showBanner(lparams);
			        bannerActive = bannerRequest;
			    }
    		}
    	}
    }
    
    /**
     * A network that is still connecting also counts as online.
     */
    public boolean isOnline() {
    	ConnectivityManager cm =
    		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Copies the game's graffiti into an ARGB_8888 bitmap in imageToShare for the next UI pass to
     * send. At four bytes per pixel, a 512x256 image needs 524288 bytes. The call is ignored while
     * an earlier image is still waiting or when either size is 0.
     */
    public void shareImage() {
    	int w = JetsetradioLib.getGraffitiWidth();
    	int h = JetsetradioLib.getGraffitiHeight();
    	if (imageToShare == null && w != 0 && h != 0) {
    		ByteBuffer buff = ByteBuffer.allocateDirect(w * h * 4);
    		JetsetradioLib.getGraffitiImage(w, h, buff);
    		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		b.copyPixelsFromBuffer(buff);
    		imageToShare = b;
    	}
    }

    /**
     * Stamps the overlay image from the CUSTOM folder into the bottom-right corner when that file
     * decodes. It then inserts the result into the media store and opens a share chooser for it.
     * Drawing needs a mutable bitmap, which the createBitmap call in shareImage provides.
     */
    public void shareImageSend(Bitmap b) {
    	if (b != null) {
    		Bitmap note = BitmapFactory.decodeFile(getBasePath() + "CUSTOM/samsung_note.png");
    		if (note != null) {
    			Canvas c = new Canvas(b);
    			// The offset is the size difference, so a 512x256 image with a 64x32 overlay
    			// places it at 448,224.
    			c.drawBitmap(note, b.getWidth() - note.getWidth(), b.getHeight() - note.getHeight(), null);
    		}
    		String imageUri = MediaStore.Images.Media.insertImage(getContentResolver(), b, "JetSetRadioGraffiti", null);
    		// insertImage returns null on failure, and nothing is shared then.
    		if (imageUri == null) return;
        	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        	Uri uri = Uri.parse(imageUri);
        	sharingIntent.setType("image/jpeg");
        	sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        	startActivityForResult(Intent.createChooser(sharingIntent, null), JSR_SHARE_GRAFFITI);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean ret = false;
    	if (gameController != null) {
    		ret = gameController.dispatchKeyEvent(event);
    	}
    	return ret || super.dispatchKeyEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
    	boolean ret = false;
    	if (gameController != null) {
    		ret = gameController.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    	}
    	return ret;
    }
    
    /**
     * Immutable holder for two values.
     */
    public class Pair<_L, _R> {
        public final _L l;
        public final _R r;
        public Pair(_L l, _R r) {this.l=l; this.r=r;}
    }

    /**
     * Achievement and leaderboard calls are no-ops here, and isAchievementUnlocked always reports
     * 0.
     */
    public void unlockAchievement(int achievement) {
    }
    
    public int isAchievementUnlocked(int achievement) {
    	return 0;
    }
    
    public void updateLeaderboard(int leaderboard, int time) {
    }

	/**
	 * Ignored while the view already reports camera mode. It records the target size and start
	 * time and clears the previous cameraFileUri, so a cancelled capture cannot delete an old row.
	 * Opening the camera is left to the next UI pass.
	 */
	public void startCamera(int width, int height) {
		if(mGLView != null && !mGLView.isCameraStarted())
		{
			cameraWidth = width;
			cameraHeight = height;
			cameraTime = System.currentTimeMillis() / 1000;
			cameraFileUri = null;
			cameraStartRequest = true;
			mGLView.startCamera();
		}
	}
	
	/**
	 * Works like startCamera, but cameraTime is not updated. The media store match in getRotation
	 * therefore uses the last camera start, and it is skipped when no camera has been started.
	 */
	public void startGallery(int width, int height) {
		if(mGLView != null && !mGLView.isCameraStarted())
		{
			cameraWidth = width;
			cameraHeight = height;
			galleryStartRequest = true;
			mGLView.startCamera();
		}
	}

	/**
	 * A name such as intro plays the file DATA/VIDEOS/intro.mp4 under the base path; an empty name
	 * is ignored.
	 */
	public void playVideo(String file) {
		if (file.length() != 0) {
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			String fullPath = getBasePath() + "DATA/VIDEOS/" + file + ".mp4";
			intent.putExtra("FILE", fullPath);
			startActivityForResult(intent, JSR_VIDEO);
		}
	}
	
	public void requestGC() {
		System.gc();
	}
	
	/**
	 * A connected mogaController takes precedence; otherwise GameController decides. Returns 1 for
	 * connected and 0 otherwise.
	 */
	public int padConnected() {
		boolean connected = false;
		if (mogaController != null && mogaController.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED) {
			connected = true;
		} else if (gameController != null) {
			connected = gameController.deviceAttached();
		}
		return connected ? 1 : 0;
	}

	/**
	 * Only sets a flag; the UI pass creates the featured-games view.
	 */
	public void moreGames() {
		moreGamesRequest = true;
	}
	
	/**
	 * finish leads to onPause with isFinishing true, which is where jsrClearOnFinish is reached.
	 */
	public void quitGame() {
		finish();
	}

	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW.
	 */
	public void viewURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i); 
	}

	/**
	 * Starts at most one attempt at a time and spends one unit of the budget; once the budget
	 * reaches 0, no further attempts are made.
	 */
	public void noahConnect() {
		if (!noahConnectRunning && noahConnectRetries != 0) {
			noahConnectRunning = true;
			noahConnectRetries--;
			Noah.connect(this, noah_app_id, noah_secret_key, 0);
		}
	}

	@Override
	public void onConnect(int result) {
		Log.i(TAG, "Noah onConnect: result " + result);
		if (result == 900) {
			noahConnectRetries = 0;
			Noah.commit(noah_action_id);
		}
		noahConnectRunning = false;
	}
	
	private int noahCommitRetry = 0;

	// Up to 3 retries for commit
	@Override
	public void onCommit(int status, String reward_id) {
		// The counter is reset both after the last failed retry and on 900, so the next commit
		// gets a fresh three retries.
		if (status == Noah.RESULT_FAILED) {
			if (noahCommitRetry < 3) {
				noahCommitRetry++;
				Noah.commit(noah_action_id);
			} else {
				noahCommitRetry = 0;
			}
		} else if (status == 900) {
			noahCommitRetry = 0;
		}
	}
	
	@Override
	public void on15minutes() {
		
	}
	
	@Override 
	public void onPurchased(int result, List<String> goods_list){}
	@Override 
	public void onDelete(int result) { }
	@Override 
	public void onGetPoint(int result, int to_point){ }
	@Override 
	public void onUsedPoint(int result, int to_point){ }
	@Override 
	public void onGUID(int result){ }
	@Override 
	public void onBannerView(int result, View view){
    	Log.i(TAG, "Noah onBannerView: result " + result);
        if (result == 900) {
            LinearLayout l = (LinearLayout)findViewById(R.id.idBannerView);
            l.removeAllViews();
            l.addView(view);
        }
	}
	@Override 
	public void onRewardView(int result, View view){ }
	@Override 
	public void onReview(int result){ }
	@Override 
	public void onBanner(int result){ }

	@Override
	public void onFeaturedGamesReady() {
		Log.i(TAG, "onFeaturedGamesReady");
		if (applifierView != null) {
			applifierView.showFeaturedGames();
		}
	}

	@Override
	public void onInterstitialReady() {
		
	}

	@Override
	public void onCustomInterstitialReady() {
		
	}

	@Override
	public void onBannerReady() {
		
	}

	@Override
	public void onAnimatedReady() {
		
	}

	/**
	 * Any value other than 1 hides the banner; updateBanner applies the change on a later UI pass.
	 */
	public void showBanner(int val) {
		bannerRequest = val == 1;
	}
	
	/**
	 * Guards unregisterReceiver, which throws if the receiver is not registered.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * The trailing slash lets callers append relative names directly.
	 */
	public String getBasePath()
	{
		return getExternalFilesDir(null).getAbsolutePath()+"/";
	}
	
	/**
	 * Runs on the worker thread started in onCreate. If the data.chk marker is missing, it opens
	 * the data zip from the first source that works and extracts every entry under the base path.
	 * The marker is created only if all entries were written, so a failed run repeats on the next
	 * launch. Progress may run from zero to full twice: once while copying and once while
	 * extracting.
	 */
	public void InitData()
	{
		initProgress.setProgress(0);
		File f = new File(getBasePath() + "data.chk");
		if(!f.exists())
		{
			ZipResourceFile zipfile = null;
			// Sources are tried in order: a zip already in the base path, the bundled asset copied
			// there, the APK expansion file with main version 1 and patch version 0, and finally
			// the external storage folder.
			try {
				zipfile = new ZipResourceFile(getBasePath() + "JetSetRadioData.zip");
			} catch (IOException e1) {
			}
			if (zipfile == null) {
				try {
					InputStream is = getAssets().open("JetSetRadioData.zip");
					FileOutputStream os = new FileOutputStream(getBasePath() + "JetSetRadioData.zip");
					
					byte[] buffer = new byte[1024 * 1024];
					int read;
	
					int total = 0;
					// available() serves as the size estimate, so with 10 MB written out of 40 MB
					// and a maximum of 100, the bar shows 25.
					int available = is.available();
					try {
						while ((read = is.read(buffer)) > 0) {
							os.write(buffer, 0, read);
							total += read;
							initProgress.setProgress((int)((float)total / (float)available * (float)initProgress.getMax()));
						}
					} finally {
						is.close();
						os.close();
					}

					// The copy is reopened from disk and is then read like the first source.
					zipfile = new ZipResourceFile(getBasePath() + "JetSetRadioData.zip");
				} catch (IOException e) {
					// A failure leaves zipfile null, so the next source is tried.
					Log.e(TAG, e.getMessage());
				}
			}
			if (zipfile == null) {
				try {
					zipfile = APKExpansionSupport.getAPKExpansionZipFile(this, 1, 0);
				} catch (IOException e) {
				}
			}
			if (zipfile == null) {
				// Fall back to a data archive placed in the "jetsetradio" folder on external storage
				try {
					zipfile = new ZipResourceFile(Environment.getExternalStorageDirectory().getPath() + "/jetsetradio/JetSetRadioData.zip");
				} catch (IOException e) {
		        	Log.e(TAG, e.getMessage());
				}
			}
			
			if (zipfile != null) {
				initProgress.setProgress(0);
				ZipResourceFile.ZipEntryRO[] z = zipfile.getAllEntries();
				byte[] buffer = new byte[1024 * 1024];
				int read;
				boolean success = true;
				for (int i = 0; i < z.length; i++) {
					try
					{
						// Progress uses integer math: with a maximum of 100, entry 3 of 12 shows
						// 25.
						initProgress.setProgress(initProgress.getMax() * i / z.length);
						// An entry named ../x.bin resolves outside the base directory and fails
						// the prefix test on the next line.
						String outName = getBasePath() + z[i].mFileName;
						// An entry that leads out of the base path is skipped
						if (!new File(outName).getCanonicalPath().startsWith(new File(getBasePath()).getCanonicalPath() + File.separator)) continue;
						// Creates the parent folders. For a directory entry such as DATA/ the name
						// ends in a slash, so this creates the directory itself, and the
						// isDirectory check then skips it.
						File fPath = new File(outName.substring(0, outName.lastIndexOf('/')));
						fPath.mkdirs();
						File file = new File(outName);
						if (file.isDirectory()) continue;
						FileOutputStream out = new FileOutputStream(file);
						InputStream in = zipfile.getInputStream(z[i].mFileName);
						try {
							while ((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
						} finally {
							in.close();
							out.close();
						}
						Log.i(TAG, "Extracted " + outName);
					} catch (IOException e)
					{
						Log.e(TAG, "Error extracting " + z[i].mFileName + ": " + e.getMessage());
						success = false;
						// The first failure stops extraction and leaves the marker uncreated.
						break;
					}
				}
				if (success) {
					try {
						// A createNewFile failure is ignored, and the data is then extracted again
						// on the next launch.
						f.createNewFile();
					} catch (IOException e) {
					}
				}
			}
		}
		// The bar ends full even when no source could be opened.
		initProgress.setProgress(initProgress.getMax());
	}
}
