/*
 * Checks startup, the frame loop and touch forwarding. The data archive is built in the external
 * files directory before launch so the activity unpacks it. Engine calls are read back from the
 * shadow's call log.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class LaunchTest extends GameTest {

	/**
	 * Writes a zip whose arguments alternate entry name and UTF-8 text, creating the parent
	 * folders first.
	 */
	static File zip(File file, String... entriesAndTexts) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entriesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(entriesAndTexts[i]));
				out.write(entriesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return file;
	}

	@Test
	public void launchExtractsTheDataArchiveOnceAndShowsTheGameScreen() throws Exception {
		File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The second entry climbs out of the base folder and must not be written there.
		zip(new File(base, "JetSetRadioData.zip"), "DATA/STAGE/city.bin", "city", "../outside.bin", "out");
		launch();
		File extracted = new File(base, "DATA/STAGE/city.bin");
		assertEquals("city", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));
		// data.chk is written once the archive has been unpacked.
		assertTrue(new File(base, "data.chk").exists());
		assertFalse(new File(base.getParentFile(), "outside.bin").exists());
		assertTrue(view() != null && JetsetradioAudio.mStreamThread.isAlive());

		controller.pause().stop();
		JetsetradioAudio.StopThread();
		extracted.delete();
		// After a full stop and restart the deleted file is still missing, so the archive is not
		// unpacked a second time.
		launch();
		assertFalse(extracted.exists());
		assertTrue(view() != null);
	}

	@Test
	public void frameLoopInitialisesTheEngineOnceAndStepsEachFrame() throws Exception {
		launch();
		// Three frames, then a second size change. initIDs and init run once, with language 0 and
		// the first size, while step and finalTextureRender run once per frame.
		frames(3);
		view().onSurfaceChanged(null, 1024, 600);
		assertEquals(1, ShadowJetsetradioLib.count("initIDs"));
		assertTrue(ShadowJetsetradioLib.calls.contains("init(0, 800, 480)"));
		assertEquals(1, ShadowJetsetradioLib.count("init"));
		assertEquals(3, ShadowJetsetradioLib.count("step"));
		assertEquals(3, ShadowJetsetradioLib.count("finalTextureRender"));
	}

	@Test
	public void touchReachesTheEnginePerPointer() throws Exception {
		launch();
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1; ids[0].id = 0;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 300; at[1].y = 200;
		// Pointer index 1 goes down while pointer 0 is already down. With only one event, the
		// velocity tracker reports 0 for both.
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(1, ShadowJetsetradioLib.count("startSendingTouches"));
		// Pointer 0 reports move (2) and pointer 1 reports down (0).
		assertTrue(ShadowJetsetradioLib.calls.contains("sendTouch(0, 2, 10.0, 20.0, 0.0, 0.0)"));
		assertTrue(ShadowJetsetradioLib.calls.contains("sendTouch(1, 0, 300.0, 200.0, 0.0, 0.0)"));
		assertEquals(1, ShadowJetsetradioLib.count("endSendingTouches"));
	}
}
