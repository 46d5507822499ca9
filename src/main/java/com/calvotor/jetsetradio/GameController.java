/*
 * Tracks the state of game controllers and sends their buttons and stick positions to the native
 * library. Key and joystick motion events are routed by device ID to a state object, which is
 * created the first time a qualifying device sends an event. Each state records held keys, and on
 * API 12 and later it also records analog stick values. Every accepted event sets a changed flag.
 * update() forwards each device's state through JetsetradioLib.updateInput and then clears the
 * flag, so the native side sees changed=1 only on the first update after new input.
 */
package com.calvotor.jetsetradio;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GameController {

	private static final String TAG = "GameController";
	
	// Mapping of device ID -> InputDeviceState.
	private SparseArray<InputDeviceState> mInputDeviceStates =
			new SparseArray<InputDeviceState>();
	
    /**
     * True once any device has produced a state object; nothing in this class removes entries, so
     * the result stays true after that.
     */
    public boolean deviceAttached()
    {
    	return (mInputDeviceStates.size() != 0);
    }
	
	/**
	 * Each tracked device makes its own updateInput call, so with two controllers the native side
	 * receives two reports per update, in key order.
	 */
	public void update() {
		for (int i = 0; i < mInputDeviceStates.size(); i++) {
			int deviceId = mInputDeviceStates.keyAt(i);
			InputDeviceState state = mInputDeviceStates.get(deviceId);
			if(state != null) state.update();
		}
	}
	
	/**
	 * Only ACTION_DOWN and ACTION_UP reach the state; any other action returns false and is left
	 * to the system. A game key is reported handled even when it is an auto-repeat that changed
	 * nothing.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		InputDeviceState state = getInputDeviceState(event);
		if (state != null) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (state.onKeyDown(event)) {
					handled = true;
					Log.i(TAG, state.toString());
				}
				break;
			case KeyEvent.ACTION_UP:
				if (state.onKeyUp(event)) {
					handled = true;
					Log.i(TAG, state.toString());
				}
				break;
			default:
				break;
			}
		}
		return handled;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Check that the event came from a joystick since a generic motion event
		// could be almost anything.
		if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			// A null state means the device was rejected or is gone; the event is then returned
			// unhandled.
			InputDeviceState state = getInputDeviceState(event);
			if (state != null && state.onJoystickMotion(event)) {
				Log.i(TAG, state.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * A state is cached only for accepted devices. A device with the wrong sources, or an event
	 * with no device, returns null, and that device is checked again on its next event.
	 */
	private InputDeviceState getInputDeviceState(InputEvent event) {
		int deviceId = event.getDeviceId();
    	InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state == null) {
			InputDevice device = event.getDevice();
			if (device == null) {
				return null;
			}
			
	    	// Clearing the class bits leaves only the device-type bits. A keyboard and a D-pad
	    	// share the button class bit, and without this mask a plain keyboard would pass the
	    	// D-pad test below.
	    	int sources = device.getSources() & ~InputDevice.SOURCE_CLASS_MASK;
	    	
	    	// Axis reads with getAxisValue exist from API 12, so only there do gamepads and
	    	// joysticks get the analog subclass; older systems track D-pad devices with keys only.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	    		if( (sources & (InputDevice.SOURCE_DPAD|InputDevice.SOURCE_GAMEPAD|InputDevice.SOURCE_JOYSTICK)) != 0) {
	    			state = new InputDeviceState12(device);
	    		}
			}
	    	else {
	    		if( (sources & InputDevice.SOURCE_DPAD) != 0) {
	    			state = new InputDeviceState(device);
	    		}
	    	}
	    	if(state != null) {
	    		mInputDeviceStates.put(deviceId, state);
	    		Log.i(TAG, device.toString());
	    	}
		}
		return state;
	}
    
	/**
	 * Holds one device's key map and the changed flag that update() reports and resets.
	 */
	private class InputDeviceState {
		protected InputDevice mDevice;
		protected int changed = 0;
		/**
		 * Maps key code to 1 (held) or 0 (released); SparseIntArray.get returns 0 for keys never
		 * seen, so unpressed keys need no entry.
		 */
		protected SparseIntArray mKeys;

		public InputDeviceState(InputDevice device) {
			mDevice = device;
			mKeys = new SparseIntArray();
		}

		public InputDevice getDevice() {
			return mDevice;
		}

		/**
		 * Index accessors follow SparseIntArray's ascending key-code order, so an index can shift
		 * when a new key code is first recorded.
		 */
		public int getKeyCount() {
			return mKeys.size();
		}

		public int getKeyCode(int keyIndex) {
			return mKeys.keyAt(keyIndex);
		}

		public boolean isKeyPressed(int keyIndex) {
			return mKeys.valueAt(keyIndex) != 0;
		}

		/**
		 * The base class takes no motion, so on pre-API-12 devices joystick events go unhandled.
		 */
		public boolean onJoystickMotion(MotionEvent event) {
			return false;
		}

		/**
		 * Only the first down of a press (repeat count 0) records the key and sets changed;
		 * auto-repeats are consumed without effect.
		 */
		public boolean onKeyDown(KeyEvent event) {
			int keyCode = event.getKeyCode();
			if (isGameKey(keyCode, event.isAltPressed())) {
				if (event.getRepeatCount() == 0) {
					mKeys.put(keyCode, 1);
					changed = 1;
					Log.i(TAG, mDevice.getName() + " - Key Down: " + keyCode);
				}
				return true;
			}
			return false;
		}

		/**
		 * A release counts only for a key already in the map, and stores 0 instead of removing it,
		 * so the entry stays for later presses.
		 */
		public boolean onKeyUp(KeyEvent event) {
			int keyCode = event.getKeyCode();
			if (isGameKey(keyCode, event.isAltPressed())) {
				int index = mKeys.indexOfKey(keyCode);
				if (index >= 0) {
					mKeys.put(keyCode, 0);
					changed = 1;
					Log.i(TAG, mDevice.getName() + " - Key Up: " + keyCode);
				}
				return true;
			}
			return false;
		}

        /**
         * Callers pass event.isAltPressed() as pressed.
         */
        protected boolean isGameKey(int keyCode, boolean pressed) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_R2:
                case KeyEvent.KEYCODE_BUTTON_START:
                	return true;
                case KeyEvent.KEYCODE_BUTTON_1:
                case KeyEvent.KEYCODE_BUTTON_2:
                case KeyEvent.KEYCODE_BUTTON_3:
                case KeyEvent.KEYCODE_BUTTON_4:
                case KeyEvent.KEYCODE_BUTTON_5:
                	return true;
                case KeyEvent.KEYCODE_BACK:
                	// Back only counts as a game key while Alt is held
                	if(pressed)
                		return true;
                	break;
            }
            return false;
        }
		
        /**
         * Directions return the raw 0/1 held value for a single key.
         */
        protected int left()
        {
        	return mKeys.get(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        protected int right()
        {
        	return mKeys.get(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        protected int up()
        {
        	return mKeys.get(KeyEvent.KEYCODE_DPAD_UP);
        }
        protected int down()
        {
        	return mKeys.get(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        /**
         * Several keys are folded into one action. For example, BUTTON_A held while BUTTON_1 and
         * DPAD_CENTER were never pressed gives jump() = 1.
         */
        protected int jump()
        {
        	return ((mKeys.get(KeyEvent.KEYCODE_BUTTON_1) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_A) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_DPAD_CENTER) != 0)) ? 1 : 0;
        }
        protected int back()
        {
        	return ((mKeys.get(KeyEvent.KEYCODE_BUTTON_2) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_B) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BACK) != 0)) ? 1 : 0;
        }
        protected int grf()
        {
        	return ((mKeys.get(KeyEvent.KEYCODE_BUTTON_3) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_L1) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_L2) != 0)) ? 1 : 0;
        }
        protected int dash()
        {
        	return ((mKeys.get(KeyEvent.KEYCODE_BUTTON_4) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_R1) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_R2) != 0)) ? 1 : 0;
        }
        protected int pause()
        {
        	return ((mKeys.get(KeyEvent.KEYCODE_BUTTON_5) != 0) ||
        			(mKeys.get(KeyEvent.KEYCODE_BUTTON_START) != 0)) ? 1 : 0;
        }
        
        /**
         * Keys-only devices report 0 for all four stick values.
         */
        public void update()
        {
        	JetsetradioLib.updateInput(changed, left(), right(), up(), down(), jump(), back(), grf(), dash(), pause(), 0, 0, 0, 0);
        	changed = 0;
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private class InputDeviceState12 extends InputDeviceState {

		/**
		 * Stick values range from -127 to 127 after the dead zone. They keep their last value
		 * until the next motion event.
		 */
		private int mLX = 0;
		private int mLY = 0;
		private int mRX = 0;
		private int mRY = 0;
		
		public InputDeviceState12(InputDevice device) {
			super(device);
			// The axis count is only logged; which axes are read is fixed in onJoystickMotion.
			int numAxis = device.getMotionRanges().size();
			Log.i(TAG, "InputDeviceState12: numAxis " + numAxis);
		}
		
		// Applies a dead zone and scales the axis to -127..127
		private int updateAxis(float axisValue)
		{
			int ret = 0;
			float deadZone = 0.25f;
        	// Values inside ±0.25 read as 0, and others scale linearly with the cast truncating
        	// toward zero. For example, 0.2 gives 0, 0.5 gives 63 (63.5 truncated) and -1.0 gives
        	// -127.
        	if (axisValue < -deadZone || axisValue > deadZone) {
        		ret = (int)(127*axisValue);
        	}
        	return ret;
		}
		
		@Override
		public boolean onJoystickMotion(MotionEvent event) {

			// The left stick comes from AXIS_X/AXIS_Y and the right stick from AXIS_Z/AXIS_RZ.
			// changed is set on every move event, even when the scaled values are unchanged.
			mLX = updateAxis(event.getAxisValue(MotionEvent.AXIS_X));
			mLY = updateAxis(event.getAxisValue(MotionEvent.AXIS_Y));
			mRX = updateAxis(event.getAxisValue(MotionEvent.AXIS_Z));
			mRY = updateAxis(event.getAxisValue(MotionEvent.AXIS_RZ));
			changed = 1;
            
			return true;
		}
		
		@Override
		public void update()
		{
        	// Same report as the base class, with the four stored stick values in place of zeros.
        	JetsetradioLib.updateInput(changed, left(), right(), up(), down(), jump(), back(), grf(), dash(), pause(), mLX, mLY, mRX, mRY);
        	changed = 0;
		}
	}

}
