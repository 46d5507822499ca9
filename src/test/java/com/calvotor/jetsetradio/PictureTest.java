/*
 * Checks each path a picture takes into the engine: the camera, a gallery pick, the pen editor and
 * graffiti sharing. A test ContentProvider stands in for the media store under its authority and
 * serves one picture file. The pixels the engine receives are read back from the shadow as 16-bit
 * values. Each test launches the game first and declares a camera so capture intents can start.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.spensdk.SCanvasView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

public class PictureTest extends GameTest {

	/**
	 * Content URI of the single picture. insert always returns it, so capture and share intents
	 * carry it.
	 */
	static final Uri PICTURE = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

	/** Android's media provider: one picture file, its row and its stream. */
	public static class Media extends ContentProvider {
		/**
		 * The file that every query, stream and write uses; tests point it at the picture they
		 * make.
		 */
		static File picture;
		/**
		 * deletes counts delete calls so a cancelled capture can be checked.
		 */
		static int orientation, deletes;
		static boolean noPath;
		@Override public boolean onCreate() { return true; }
		/**
		 * A one-column projection is taken as a path query; any other projection gets the
		 * orientation and size.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(projection.length == 1 ? new Object[] {noPath ? null : picture.getPath()} : new Object[] {orientation, picture.length()});
			return c;
		}
		@Override public Uri insert(Uri uri, ContentValues values) { return PICTURE; }
		@Override public int delete(Uri uri, String selection, String[] args) { deletes++; return 1; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the same file in the requested mode, so anything the activity writes lands in
			// picture.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Before
	public void media() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// These counters and flags are static, so each test resets them.
		Media.deletes = 0;
		Media.noPath = false;
		launch();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/** A 200x100 picture, red on the left half and blue on the right, turned by orientation. */
	private static void picture(File file, int orientation) throws Exception {
		// The left 100 columns are red and the right 100 blue, and the bitmap is saved as PNG.
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Media.picture = file;
		Media.orientation = orientation;
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static short pixel(int index) {
		// The engine's buffer read as native-order 16-bit pixels, two bytes each.
		ShortBuffer pixels = ShadowJetsetradioLib.cameraPixels.order(ByteOrder.nativeOrder()).asShortBuffer();
		return pixels.get(index);
	}

	@Test
	public void photoIsTurnedScaledAndHandedToTheEngine() throws Exception {
		picture(new File(activity.getCacheDir(), "photo.png"), 90);
		activity.startCamera(50, 50);
		frames(1);
		Intent capture = next();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		assertEquals(PICTURE, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// The 90-degree turn makes the 200x100 picture 100x200. Scaling its shorter side to 50
		// gives 50x100, and at two bytes a pixel that is 10000 bytes.
		assertTrue(ShadowJetsetradioLib.calls.contains("cameraFrame(50, 100, 10000)"));
		// The first pixel comes from the red half and the last from the blue half, so the turn and
		// scale kept both.
		assertEquals((short)0xF800, pixel(0));
		assertEquals((short)0x001F, pixel(50 * 100 - 1));
	}

	@Test
	public void cancelledOrMissingCameraTellsTheEngineThereIsNoPicture() throws Exception {
		activity.startCamera(50, 50);
		frames(1);
		// A cancelled capture deletes the inserted row and sends the empty frame.
		shadowOf(activity).receiveResult(next(), Activity.RESULT_CANCELED, null);
		assertEquals(1, Media.deletes);
		assertTrue(ShadowJetsetradioLib.calls.contains("cameraFrame(0, 0, null)"));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		activity.startCamera(50, 50);
		frames(1);
		// Without a camera no intent starts, yet the engine is still told there is no picture,
		// which makes two cameraFrame calls in all.
		assertNull(next());
		assertEquals(2, ShadowJetsetradioLib.count("cameraFrame"));
	}

	/** The engine asks for a gallery picture and the user picks one; returns the pick intent. */
	private Intent pickFromGallery() throws Exception {
		picture(new File(activity.getCacheDir(), "picked.png"), 0);
		activity.startGallery(40, 40);
		frames(1);
		Intent pick = next();
		// The result carries PICTURE, which the provider answers with the picture's path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICTURE));
		return pick;
	}

	@Test
	public void galleryPickGoesTheSameWay() throws Exception {
		Intent pick = pickFromGallery();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// 200x100 with no turn and 40 asked for gives 80x40, and 80 times 40 times 2 is 6400
		// bytes.
		assertTrue(ShadowJetsetradioLib.calls.contains("cameraFrame(80, 40, 6400)"));
		assertEquals((short)0xF800, pixel(0));
		// With no path in the query, the pick still ends in one more cameraFrame call.
		Media.noPath = true;
		pickFromGallery();
		assertEquals(2, ShadowJetsetradioLib.count("cameraFrame"));
	}

	private static void stroke(View canvas, int x0, int x1, int y) {
		long t = SystemClock.uptimeMillis();
		// Down, a move to the midpoint, then up; a stroke from x 10 to 60 at y 10 passes through
		// (30, 10).
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void sPenEditsThePictureOnASamsungDevice() throws Exception {
		// With this manufacturer and storeSamsung answering 1, the pick goes to SPenActivity
		// instead of the engine.
		ShadowBuild.setManufacturer("samsung");
		ShadowJetsetradioLib.answers.put("storeSamsung", 1);
		pickFromGallery();
		Intent editor = next();
		assertEquals(SPenActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(0, ShadowJetsetradioLib.count("cameraFrame"));

		ActivityController<SPenActivity> spen = Robolectric.buildActivity(SPenActivity.class, editor).setup();
		idle();
		SCanvasView canvas = (SCanvasView)spen.get().findViewById(R.id.canvas_view);
		Button pen = (Button)spen.get().findViewById(R.id.settingBtn), eraser = (Button)spen.get().findViewById(R.id.eraseBtn);
		Button undo = (Button)spen.get().findViewById(R.id.undoBtn), redo = (Button)spen.get().findViewById(R.id.redoBtn);
		// There is nothing to undo or redo yet, and the pen button starts in the selected colour,
		// cyan.
		assertFalse(undo.isEnabled() || redo.isEnabled());
		assertEquals(Color.CYAN, pen.getCurrentTextColor());
		pen.performClick();
		// Clicking the pen shows the settings view, which is the container's second child.
		assertEquals(View.VISIBLE, ((ViewGroup)spen.get().findViewById(R.id.canvas_container)).getChildAt(1).getVisibility());

		stroke(canvas, 10, 60, 10);
		// The stroke paints black over the red half, undo takes it back, and after that only redo
		// is enabled.
		assertEquals(Color.BLACK, canvas.getBitmap(false).getPixel(30, 10));
		assertTrue(undo.isEnabled());
		undo.performClick();
		assertEquals(Color.RED, canvas.getBitmap(false).getPixel(30, 10));
		assertTrue(redo.isEnabled() && !undo.isEnabled());
		redo.performClick();
		// The eraser, once selected and shown in cyan, wipes the redone stroke back to red.
		eraser.performClick();
		assertEquals(Color.CYAN, eraser.getCurrentTextColor());
		stroke(canvas, 10, 60, 10);
		assertEquals(Color.RED, canvas.getBitmap(false).getPixel(30, 10));

		// Done finishes the editor, hands the picture to the engine once and clears spenBitmap.
		spen.get().findViewById(R.id.doneBtn).performClick();
		assertTrue(spen.get().isFinishing());
		assertEquals(1, ShadowJetsetradioLib.count("cameraFrame"));
		assertNull(activity.spenBitmap);
	}

	@Test
	public void graffitiIsStampedSavedAndShared() throws Exception {
		// A 16x16 graffiti at four bytes a pixel, every byte 0xFF; the stamp is an 8x8 green PNG
		// in the CUSTOM folder.
		byte[] white = new byte[16 * 16 * 4];
		java.util.Arrays.fill(white, (byte)0xFF);
		ShadowJetsetradioLib.answers.put("getGraffitiImage", white);
		ShadowJetsetradioLib.answers.put("getGraffitiWidth", 16);
		ShadowJetsetradioLib.answers.put("getGraffitiHeight", 16);
		Bitmap note = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		note.eraseColor(Color.GREEN);
		new File(activity.getBasePath() + "CUSTOM").mkdirs();
		try (FileOutputStream out = new FileOutputStream(activity.getBasePath() + "CUSTOM/samsung_note.png")) {
			note.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The shared JPEG is written through the provider into this file so it can be decoded
		// below.
		Media.picture = new File(activity.getCacheDir(), "shared.jpg");
		activity.shareImage();
		frames(1);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The SEND intent inside the chooser streams PICTURE.
		assertEquals(PICTURE, send.getParcelableExtra(Intent.EXTRA_STREAM));
		Bitmap saved = BitmapFactory.decodeFile(Media.picture.getPath());
		// Near the top-left the picture stays white, while the low red at (13, 13) shows that the
		// green stamp covers that corner.
		assertTrue(Color.red(saved.getPixel(2, 2)) > 200 && Color.red(saved.getPixel(13, 13)) < 100);

		// A graffiti width of 0 makes shareImage start nothing.
		ShadowJetsetradioLib.answers.put("getGraffitiWidth", 0);
		activity.shareImage();
		frames(1);
		assertNull(next());
	}
}
