/*
 * Checks that gamepad, joystick, attached pad, gyroscope, back key and battery input reach the
 * engine. Keys and stick motions are given a fake input device so the activity sees the source it
 * checks. nextInput reads the updateInput call that the next frame makes, or null when none is
 * made. The fourteen values are compared as a whole, so any change in their order breaks these
 * tests.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class InputTest extends GameTest {

	/**
	 * Device id shared by the key and stick events so they count as one pad.
	 */
	static final int PAD = 5;

	/**
	 * Attaches a device with the given sources to the event, since the activity reads the source
	 * from the event's device.
	 */
	private <T extends InputEvent> T from(int sources, T event) {
		InputDevice device = InputDeviceBuilder.newBuilder().setId(event.getDeviceId()).setSources(sources).build();
		((ShadowInputEvent)Shadow.extract(event)).setDevice(device);
		return event;
	}

	private boolean key(int action, int code, int repeat, int meta) {
		return activity.dispatchKeyEvent(from(InputDevice.SOURCE_GAMEPAD, new KeyEvent(0, 0, action, code, repeat, meta, PAD, 0)));
	}

	private boolean stick(float x, float z) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords() };
		c[0].setAxisValue(MotionEvent.AXIS_X, x);
		c[0].setAxisValue(MotionEvent.AXIS_Z, z);
		// One pointer with only the X and Z axes set, coming from a joystick.
		return activity.dispatchGenericMotionEvent(from(InputDevice.SOURCE_JOYSTICK,
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0)));
	}

	/** The input the next frame hands the engine. */
	private String nextInput() {
		// Clearing first keeps calls from earlier frames or from the launch out of the search.
		ShadowJetsetradioLib.calls.clear();
		frames(1);
		for (String call : ShadowJetsetradioLib.calls) if (call.startsWith("updateInput")) return call;
		return null;
	}

	@Test
	public void gamepadKeysAndSticksReachTheEngine() throws Exception {
		launch();
		// No pad counts as connected until the first pad input arrives.
		assertEquals(0, activity.padConnected());
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0));
		assertTrue(stick(0.5f, -1f));
		// Axes are scaled by 127 and truncated: X 0.5 gives 63 and Z -1 gives -127.
		assertEquals("updateInput(1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 63, 0, -127, 0)", nextInput());
		assertEquals(1, activity.padConnected());
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0));
		// The first value stays 1 for one frame after A is released and reads 0 on the frame after
		// that.
		assertEquals("updateInput(1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, -127, 0)", nextInput());
		assertEquals("updateInput(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, -127, 0)", nextInput());
	}

	@Test
	public void gamepadRules() throws Exception {
		launch();
		// Repeats, and releases of keys never pressed, still return true, so they are consumed.
		assertTrue("a repeat is consumed", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 1, 0));
		assertTrue("a release never pressed is consumed", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, 0, 0));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0);
		// A plain BACK from the pad leaves all fourteen values at zero.
		assertEquals("updateInput(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)", nextInput());
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON));
		assertTrue(stick(0.25f, 0.26f));
		// X 0.25 reads 0 while Z 0.26 gives 33 (0.26 times 127, truncated), so the cut-off reaches
		// at least 0.25.
		assertEquals("updateInput(1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 33, 0)", nextInput());
	}

	@Test
	public void keyboardGetsNoPadState() throws Exception {
		launch();
		activity.dispatchKeyEvent(from(InputDevice.SOURCE_KEYBOARD, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 9, 0)));
		// A keyboard source produces no pad state, so the frame sends no updateInput call.
		assertEquals(null, nextInput());
		assertEquals(0, activity.padConnected());
	}

	@Test
	public void mogaPadReachesTheEngineWhenAttached() throws Exception {
		launch();
		Controller moga = ReflectionHelpers.getField(activity, "mogaController");
		// The pad object is resumed once during launch and paused once on pause.
		assertEquals(1, moga.resumes);
		// Until the pad reports a connection, the frame sends no pad input.
		assertEquals(null, nextInput());
		moga.setState(Controller.STATE_CONNECTION, Controller.ACTION_CONNECTED);
		moga.setKeyCode(Controller.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
		moga.setKeyCode(Controller.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
		moga.setAxisValue(MotionEvent.AXIS_X, -1f);
		moga.setAxisValue(MotionEvent.AXIS_RZ, 0.5f);
		// X -1 gives -127 in the eleventh slot and RZ 0.5 gives 63 in the last slot.
		assertEquals("updateInput(1, 0, 0, 1, 0, 1, 0, 0, 0, 0, -127, 0, 0, 63)", nextInput());
		assertEquals(1, activity.padConnected());
		controller.pause();
		assertEquals(1, moga.pauses);
	}

	@Test
	public void tiltPastTheThresholdReachesTheEngine() throws Exception {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyro);
		launch();
		// Values of 1.5 and -1.5 on the first two axes and 9 on the third send no tilt. -1.6 on
		// the second axis sends one, so the threshold there lies between 1.5 and 1.6.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {1.5f, -1.5f, 9f}).build());
		assertEquals(0, ShadowJetsetradioLib.count("sendTilt"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0f, -1.6f, 0f}).build());
		assertEquals(1, ShadowJetsetradioLib.count("sendTilt"));
	}

	@Test
	public void backKeyReachesTheEngineAndTheGameStays() throws Exception {
		launch();
		// These events are built without a device; the activity hands BACK to the engine once and
		// keeps running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, ShadowJetsetradioLib.count("backPressed"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void batteryBroadcastsReachTheEngine() throws Exception {
		launch();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		idle();
		// Order matters here: low sends 1 and okay sends 0, and both are delivered by idle.
		assertTrue(ShadowJetsetradioLib.calls.toString(), ShadowJetsetradioLib.calls.toString().contains("batteryLow(1), batteryLow(0)"));
	}
}
