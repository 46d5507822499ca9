/*
 * Checks how the activity handles pause, resume, focus, the banner and more-games services, links,
 * quitting, and the language and path queries. Engine answers are put in the shadow's answers map
 * before the step that reads them. Results are read from the shadow's call counts and from the
 * platform shadows.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.applifier.android.discovery.ApplifierView;
import com.bda.controller.Controller;

import java.security.Permission;
import java.util.Locale;

import jp.noahapps.sdk.Noah;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LifecycleTest extends GameTest {

	@Test
	public void pauseWaitsWhileSavingAndResumeUndoesIt() throws Exception {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		launch();
		// While isSaving answers 1, pause must wait; the thread below clears the answer after 200
		// ms.
		ShadowJetsetradioLib.answers.put("isSaving", 1);
		new Thread(() -> {
			try { Thread.sleep(200); } catch (InterruptedException e) { }
			ShadowJetsetradioLib.answers.remove("isSaving");
		}).start();
		long start = System.nanoTime();
		controller.pause();
		// Pause must have blocked for more than 150 ms, which shows it waited for the save.
		assertTrue(System.nanoTime() - start > 150_000_000L);
		assertEquals(View.INVISIBLE, view().getVisibility());
		assertTrue(ShadowJetsetradioLib.calls.contains("onPause()") && JetsetradioAudio.mAudioPaused);
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Battery broadcasts sent while paused do not reach the engine.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle();
		assertEquals(0, ShadowJetsetradioLib.count("batteryLow"));

		controller.resume();
		// Two onResume calls: one from the launch and one from this resume.
		assertEquals(2, ShadowJetsetradioLib.count("onResume"));
		assertEquals(View.VISIBLE, view().getVisibility());
		assertFalse(JetsetradioAudio.mAudioPaused);
		assertTrue(shadowOf(sensors).hasListener(activity) && ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void leavingBeforeTheGameIsReadyLetsTheWakeLockGoUntilResume() throws Exception {
		// The activity is paused before launch waits for the view, so the game is not ready when
		// it leaves.
		launch(Robolectric.buildActivity(JetsetradioActivity.class).create().start().resume().pause());
		assertTrue(view() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// After this resume the engine has seen onResume only once in all.
		assertEquals(1, ShadowJetsetradioLib.count("onResume"));
	}

	@Test
	public void focusStopsAndRestartsRendering() throws Exception {
		launch();
		// Losing focus hides the view and stops frames. Regaining it shows the view and calls the
		// engine's onResume again.
		activity.onWindowFocusChanged(false);
		assertEquals(View.INVISIBLE, view().getVisibility());
		assertFalse(activity.ReadyForRender());
		activity.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, view().getVisibility());
		assertEquals(2, ShadowJetsetradioLib.count("onResume"));
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseBannerConnectsWithRetriesAndShowsTheBannerView() throws Exception {
		// The Japanese locale and this answer turn the banner service on, and the counters are
		// zeroed before use.
		ShadowJetsetradioLib.answers.put("enableNoahApplifier", 1);
		Noah.connects = Noah.commits = 0;
		launch();
		assertEquals(1, Noah.connects);
		// With no onConnect during ten frames, the connect count rises from 1 to 5.
		frames(10);
		assertEquals(5, Noah.connects);
		activity.onConnect(900);
		// Each commit callback is counted, four in all.
		for (int i = 0; i < 4; i++) activity.onCommit(901, null);
		assertEquals(4, Noah.commits);
		activity.showBanner(1);
		View banner = new View(activity);
		// The banner view given for the connected id 900 becomes the first child of the banner
		// layout.
		activity.onBannerView(900, banner);
		assertEquals(banner, ((LinearLayout)activity.findViewById(R.id.idBannerView)).getChildAt(0));
	}

	@Test
	public void moreGamesNeedsTheInternetAndShowsTheFeaturedGames() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next frame shows the connection-required toast. With Wi-Fi,
		// it shows the loading toast and the games view is attached.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.moreGames();
		frames(1);
		assertEquals("Internet connection required.", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.moreGames();
		frames(1);
		assertEquals("Loading, please wait.", ShadowToast.getTextOfLatestToast());
		// applifierView is a static field, read here by reflection.
		ApplifierView games = ReflectionHelpers.getStaticField(JetsetradioActivity.class, "applifierView");
		assertNotNull(games.getParent());
		// Losing and then regaining focus removes the games view and clears the static field.
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		assertNull(games.getParent());
		assertNull(ReflectionHelpers.getStaticField(JetsetradioActivity.class, "applifierView"));
	}

	@Test
	public void viewUrlOpensIt() throws Exception {
		launch();
		activity.viewURL("http://localhost/game");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost/game"), view.getData());
	}

	@Test
	public void quitShutsTheGameDownAndExits() throws Exception {
		launch();
		Controller moga = ReflectionHelpers.getField(activity, "mogaController");
		activity.quitGame();
		assertTrue(activity.isFinishing());
		// This manager allows every permission but turns System.exit into a SecurityException
		// carrying the status. That lets the test survive the exit that pause makes after
		// quitGame.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			controller.pause();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		// After the exit, the pad object has been exited once, the audio thread is gone and the
		// engine's exit has run once.
		assertEquals(1, moga.exits);
		assertNull(JetsetradioAudio.mStreamThread);
		assertEquals(1, ShadowJetsetradioLib.count("exit"));
	}

	@Test
	public void engineQueries() throws Exception {
		// Each pair is a locale code and the expected getLanguage value; Italian and English both
		// give 0.
		String[][] languages = { {"es", "1"}, {"ja", "2"}, {"fr", "4"}, {"de", "5"}, {"it", "0"}, {"en", "0"} };
		Locale before = Locale.getDefault();
		for (String[] l : languages) {
			Locale.setDefault(new Locale(l[0]));
			// Each launch starts a new activity and audio thread, so the thread is stopped before
			// the next launch.
			launch();
			assertEquals(l[0], Integer.parseInt(l[1]), activity.getLanguage());
			JetsetradioAudio.StopThread();
		}
		Locale.setDefault(before);
		// The base path is the external files directory with a trailing slash.
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", activity.getBasePath());
	}
}
