/*
 * Base class for the Robolectric tests. Each test starts from a reset engine shadow. launch drives
 * an activity until its view and audio voices exist, and frames stands in for the GL thread. The
 * audio thread is stopped after every test so the next launch can start its own.
 */
package com.calvotor.jetsetradio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches the game as Android does and stops its audio thread after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	protected ActivityController<JetsetradioActivity> controller;
	protected JetsetradioActivity activity;

	@Before
	public void resetEngine() {
		ShadowJetsetradioLib.reset();
	}

	@After
	public void stopAudio() {
		JetsetradioAudio.StopThread();
	}

	/** Starts the launcher activity and waits for the game screen and the audio thread's voices. */
	protected JetsetradioActivity launch() throws InterruptedException {
		return launch(Robolectric.buildActivity(JetsetradioActivity.class).setup());
	}

	protected JetsetradioActivity launch(ActivityController<JetsetradioActivity> started) throws InterruptedException {
		controller = started;
		activity = controller.get();
		// Polls up to 1000 times at 5 ms, about five seconds, running the main looper each time.
		// It returns even if the view or the last voice never appears.
		for (int i = 0; i < 1000 && (view() == null
				|| JetsetradioAudio.mTracks[JetsetradioAudio.SOUND_VOICES - 1] == null); i++) {
			Thread.sleep(5);
			idle();
		}
		return activity;
	}

	protected JetsetradioView view() {
		return (JetsetradioView)activity.findViewById(R.id.idJetsetradioView);
	}

	/** Plays the GL thread's part: the surface and some frames. */
	protected void frames(int count) {
		// The first surface change starts the engine at 800x480; later changes do nothing, and
		// each onDrawFrame is one frame.
		view().onSurfaceCreated(null, null);
		view().onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < count; i++) view().onDrawFrame(null);
		idle();
	}

	protected static void idle() {
		// Runs the main looper's queued tasks, which is how posted UI work and broadcasts are
		// delivered in these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
