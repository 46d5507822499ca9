/*
 * Checks the audio thread and the video player. Engine answers decide whether a voice has samples.
 * Video intents are built by the game activity and replayed into VideoPlayerActivity, and the
 * player's listeners are fired by hand through the VideoView shadow.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends GameTest {

	/**
	 * Polls up to 400 times at 5 ms, about two seconds, then asserts, so a timeout fails with the
	 * state last seen.
	 */
	private static void waitFor(int channel, int playState) throws InterruptedException {
		for (int i = 0; i < 400 && JetsetradioAudio.mTracks[channel].getPlayState() != playState; i++) Thread.sleep(5);
		assertEquals(playState, JetsetradioAudio.mTracks[channel].getPlayState());
	}

	@Test
	public void audioThreadFeedsTheVoicesFromTheEngine() throws Exception {
		// Only voice 3 gets samples, so it should play while voice 4 stays stopped.
		ShadowJetsetradioLib.answers.put("audioFillStreamBuffer3", new short[] {1, 2, 3, 4});
		launch();
		waitFor(3, AudioTrack.PLAYSTATE_PLAYING);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, JetsetradioAudio.mTracks[4].getPlayState());

		JetsetradioAudio.PauseAudio();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, JetsetradioAudio.mTracks[3].getPlayState());
		// The pause still holds after 50 ms, so the audio thread does not restart a paused voice.
		Thread.sleep(50);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, JetsetradioAudio.mTracks[3].getPlayState());
		JetsetradioAudio.ResumeAudio();
		// With no more samples, voice 3 goes back to stopped.
		ShadowJetsetradioLib.answers.remove("audioFillStreamBuffer3");
		waitFor(3, AudioTrack.PLAYSTATE_STOPPED);
		JetsetradioAudio.StopThread();
		// Stopping the thread clears it and leaves the track uninitialised.
		assertNull(JetsetradioAudio.mStreamThread);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, JetsetradioAudio.mTracks[3].getState());
	}

	private ActivityController<VideoPlayerActivity> video(String name) throws Exception {
		launch();
		activity.playVideo(name);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The path is the base path, then DATA/VIDEOS/, then the name with .mp4.
		assertEquals(activity.getBasePath() + "DATA/VIDEOS/" + name + ".mp4", intent.getStringExtra("FILE"));
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
	}

	@Test
	public void videoPlaysWithTheEnginesSubtitlesAndEndsWithTheEngineTold() throws Exception {
		ShadowJetsetradioLib.answers.put("getSubtitle", "Hello!");
		ActivityController<VideoPlayerActivity> player = video("intro");
		VideoView view = (VideoView)player.get().findViewById(R.id.idVideoView);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals(activity.getBasePath() + "DATA/VIDEOS/intro.mp4", shadow.getVideoPath());
		// The intro video gets no media controller, while Awakening below does.
		assertNull(ReflectionHelpers.getField(view, "mMediaController"));
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The sleep gives the subtitle thread time to fetch the text, and idle runs the
		// main-looper work, after which the engine's subtitle is shown.
		Thread.sleep(250);
		idle();
		assertEquals("Hello!", ((TextView)player.get().findViewById(R.id.idTextView)).getText().toString());
		// Pause suspends the video and resume resumes it; neither tells the engine the video
		// ended.
		player.pause();
		assertEquals(ShadowVideoView.SUSPEND, shadow.getCurrentVideoState());
		player.resume();
		assertEquals(ShadowVideoView.RESUME, shadow.getCurrentVideoState());
		assertEquals(0, ShadowJetsetradioLib.count("videoEnd"));
		// Completion finishes the player and tells the engine once, and the subtitle thread ends
		// within a second.
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
		assertEquals(1, ShadowJetsetradioLib.count("videoEnd"));
		Thread subtitles = ReflectionHelpers.getField(player.get(), "mUpdateThread");
		subtitles.join(1000);
		assertFalse(subtitles.isAlive());
	}

	@Test
	public void videoEndsOnErrorAndAnEmptyNameStartsNothing() throws Exception {
		ActivityController<VideoPlayerActivity> player = video("Awakening");
		VideoView view = (VideoView)player.get().findViewById(R.id.idVideoView);
		assertNotNull(ReflectionHelpers.getField(view, "mMediaController"));
		// The error listener returns true and ends the video the same way completion does.
		assertTrue(shadowOf(view).getOnErrorListener().onError(null, 1, 0));
		assertTrue(player.get().isFinishing());
		assertEquals(1, ShadowJetsetradioLib.count("videoEnd"));
		// An empty name starts no activity and leaves the game running.
		activity.playVideo("");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
