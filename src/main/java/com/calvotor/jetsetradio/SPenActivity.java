/*
 * Hosts a drawing canvas over a bitmap supplied by the main activity, with pen, eraser, undo,
 * redo, share and done buttons. onCreate routes every button through one click listener and
 * registers initialize and history listeners on the canvas. Each click, the canvas becoming ready
 * and each history change all end in updateCanvasButtons, which keeps the highlight and enabled
 * states in step with the canvas. Done and Back both hand the current drawing back to the main
 * activity before this activity closes.
 */
package com.calvotor.jetsetradio;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;

import java.util.HashMap;

public class SPenActivity extends Activity{
	
    private JetsetradioActivity mainActivity;	

	private Button mPenButton;
    private Button mEraserButton;
    private Button mUndoButton;
    private Button mRedoButton;
    private Button mShareButton;
    private Button mDoneButton;

    private SCanvasView mCanvasView;    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.spen);

        // The sensor-landscape orientation constant exists from API level 9 onward, so older
        // releases keep their default orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Read from a static field, so the main activity must have set it before this activity
        // starts; share, done, back and canvas initialization all go through it.
        mainActivity = JetsetradioActivity.instance;
        
        mCanvasView = (SCanvasView)findViewById(R.id.canvas_view);
        mPenButton = (Button) findViewById(R.id.settingBtn);
        mEraserButton = (Button) findViewById(R.id.eraseBtn);
        mUndoButton = (Button) findViewById(R.id.undoBtn);
        mRedoButton = (Button) findViewById(R.id.redoBtn);
        mShareButton = (Button) findViewById(R.id.shareBtn);
        mDoneButton = (Button) findViewById(R.id.doneBtn);

        mPenButton.setOnClickListener(mButtonEditorClick);
        mEraserButton.setOnClickListener(mButtonEditorClick);
        mUndoButton.setOnClickListener(mButtonEditorClick);
        mRedoButton.setOnClickListener(mButtonEditorClick);
        mShareButton.setOnClickListener(mButtonEditorClick);
        mDoneButton.setOnClickListener(mButtonEditorClick);
        
        mCanvasView.setSCanvasInitializeListener(mCanvasInit);
        mCanvasView.setHistoryUpdateListener(mHistoryListener);

        // Hashmap containing setting view xml resource IDs.
        HashMap<String, Integer> settingResourceMap = new HashMap<String, Integer>();        
        // Keys are the resource names as strings and values are their IDs, passed to the canvas so
        // it can build its setting panels.
        settingResourceMap.put("R.layout.mspinner", R.layout.mspinner);

        RelativeLayout settingViewContainer = (RelativeLayout)findViewById(R.id.canvas_container);
        // The setting panels are placed inside the canvas container so they appear over the
        // drawing area.
        mCanvasView.createSettingView(settingViewContainer, settingResourceMap, true);

	}
	
	/**
	 * Reads mode and history from the canvas itself, so it is correct no matter which callback
	 * triggers it.
	 */
	private void updateCanvasButtons() {
		
		// Any mode but the eraser highlights the pen button.
		boolean eraseON = mCanvasView.getCanvasMode()==SCanvasView.CANVAS_MODE_ERASER;
        mPenButton.setTextColor(eraseON ? Color.WHITE : Color.CYAN);
        mEraserButton.setTextColor(eraseON ? Color.CYAN : Color.WHITE);
        mUndoButton.setEnabled(mCanvasView.isUndoable());
        mRedoButton.setEnabled(mCanvasView.isRedoable());
    }
	
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }       	
	
	/** Button click editor */
    private View.OnClickListener mButtonEditorClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch(v.getId()){
                // The first press switches to pen mode; a further press while already in pen mode
                // only toggles that mode's setting panel.
                case R.id.settingBtn:{
                    // 1 is the pen setting view
                    if (mCanvasView.getCanvasMode() == SCanvasView.CANVAS_MODE_PEN) {
                    	mCanvasView.toggleShowSettingView(1);
                    }
                    else {
                    	mCanvasView.setCanvasMode(SCanvasView.CANVAS_MODE_PEN);
                    	mCanvasView.showSettingView(1, false);
                    }
                    break;
                }

                // Same pattern as the pen button, but for eraser mode and setting view 2.
                case R.id.eraseBtn:{
                    // 2 is the eraser setting view
                    if (mCanvasView.getCanvasMode() == SCanvasView.CANVAS_MODE_ERASER) {
                    	mCanvasView.toggleShowSettingView(2);
                    }
                    else {
                    	mCanvasView.setCanvasMode(SCanvasView.CANVAS_MODE_ERASER);
                    	mCanvasView.showSettingView(2, false);
                    }
                    break;
                }

                case R.id.undoBtn:{
                	mCanvasView.undo() ;
                	break;
                }

                case R.id.redoBtn:{
                	mCanvasView.redo();
                	break;
                }

                case R.id.shareBtn:
                	// Sends a snapshot of the current drawing without leaving the editor.
                	mainActivity.shareImageSend(mCanvasView.getBitmap(false));
                    break;
            
                case R.id.doneBtn:
                	// The bitmap is handed over before finish so the main activity gets the result
                	// before this screen closes.
                	mainActivity.finishSPenEditing(mCanvasView.getBitmap(false));
                	finish();
                    break;
            }
    
            // Runs after every case, including Done, so button states always match the canvas
            // after a click.
            updateCanvasButtons();
        }
    };
    
    /** Sets the background image and initializes the buttons as soon as the canvasview is ready for use. */
    private SCanvasInitializeListener mCanvasInit = new SCanvasInitializeListener() {
        @Override
        public void onInitialized() {
        	// Because the background is set here, mainActivity.spenBitmap must already hold the
        	// image by the time the canvas reports it is ready.
        	mCanvasView.setBackgroundImage(mainActivity.spenBitmap);
            updateCanvasButtons();
        }
    };
    
    /** Enables/Disables undo/redo buttons depending on undo history. */
    private HistoryUpdateListener mHistoryListener = new HistoryUpdateListener() {
        @Override
        public void onHistoryChanged(boolean undoable, boolean redoable) {
        	// The undoable and redoable arguments are not used; updateCanvasButtons queries the
        	// canvas again.
        	updateCanvasButtons();
        }
    };

	
	@Override
	public void onBackPressed() {
		// Back returns the drawing the same way Done does, then the default handling closes the
		// activity.
		mainActivity.finishSPenEditing(mCanvasView.getBitmap(false));
		super.onBackPressed();
	}    	
    
}
