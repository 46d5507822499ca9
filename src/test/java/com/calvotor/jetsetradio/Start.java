/*
 * Runs one launch under Robolectric and prints a report of it. The archive copy happens before
 * launch() so that the file is already in place when the activity starts. The progress bar is read
 * from the activity's initProgress field. Engine activity comes from the static log that
 * ShadowJetsetradioLib keeps across the whole run, read after frames(60) has stepped the game.
 */
package com.calvotor.jetsetradio;

import android.os.Environment;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start example, not part of the test suite: mvn -q test -Dtest=Start [-Darchive=data.zip].
 * Copies the archive where a player puts it, launches the launcher activity as Android does,
 * plays the GL thread's part and prints what happened.
 */
public class Start extends GameTest {

	@Test
	public void start() throws Exception {
		String archive = System.getProperty("archive");
		// An unset or empty archive property skips the copy and leaves whatever external storage
		// already holds.
		if (archive != null && !archive.isEmpty()) {
			File dest = new File(Environment.getExternalStorageDirectory(), "jetsetradio/JetSetRadioData.zip");
			// mkdirs creates the jetsetradio folder when it is missing. REPLACE_EXISTING lets a
			// later run overwrite an earlier copy; without it, Files.copy would throw
			// FileAlreadyExistsException.
			dest.getParentFile().mkdirs();
			Files.copy(new File(archive).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("archive: " + archive + " copied to " + dest);
		}
		launch();
		// Reads the activity's initProgress field by reflection, so renaming that field makes
		// ReflectionHelpers throw here rather than fail to compile.
		ProgressBar progress = ReflectionHelpers.getField(activity, "initProgress");
		System.out.println("screen: init, loading progress bar " + (progress.getId() == R.id.idInitProgress ? "shown" : "missing"));
		System.out.println("loading progress: " + progress.getProgress() + "/" + progress.getMax());
		File base = new File(activity.getBasePath());
		System.out.println("files in the base path " + base + ":");
		// try-with-resources closes the stream, which releases the directory handles that
		// Files.walk holds open while it walks.
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(base.toPath())) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + base.toPath().relativize(f)));
		}
		System.out.println("screen: main, game view " + (view() != null ? "JetsetradioView shown" : "missing")
				+ ", audio thread " + (JetsetradioAudio.mStreamThread != null ? "running" : "stopped"));
		frames(60);
		// The run must have logged at least four engine calls; with fewer, subList(0, 4) throws
		// IndexOutOfBoundsException.
		System.out.println("engine: " + ShadowJetsetradioLib.calls.subList(0, 4) + " ...");
		// count matches the "name(" prefix, so count("init") includes a line like "init(0, 512,
		// 512)" but leaves out "initIDs(...)".
		System.out.println("engine: init " + ShadowJetsetradioLib.count("init") + "x, frames stepped "
				+ ShadowJetsetradioLib.count("step") + ", rendered " + ShadowJetsetradioLib.count("finalTextureRender"));
	}
}
