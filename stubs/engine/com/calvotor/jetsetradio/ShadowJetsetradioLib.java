/*
 * Runs none of the native engine, so frames draw nothing. Instead, each shadowed call is logged to
 * calls and gets back only what answers holds. storeSamsung, enableNoahApplifier, isSaving, the
 * graffiti sizes and audioFillStreamBuffer are not logged, so count gives 0 for them.
 */
package com.calvotor.jetsetradio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine (the libraries JetsetradioLib loads), as a Robolectric shadow.
 * It keeps what the Java side sent it in calls, one "name(args)" line a call, and answers zero,
 * false or null (as Robolectric does for the natives not written here) unless a test or the start
 * example has put an answer under the method's name: answers.put("storeSamsung", 1),
 * answers.put("audioFillStreamBuffer", new short[] {...}), answers.put("getGraffitiImage", new byte[] {...}).
 */
@Implements(JetsetradioLib.class)
public class ShadowJetsetradioLib {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
	/** The pixels of the last cameraFrame, null when it had none. */
	public static volatile ByteBuffer cameraPixels;

	public static void reset() {
		calls.clear();
		answers.clear();
		cameraPixels = null;
	}

	public static int count(String name) {
		int n = 0;
		synchronized (calls) {
			for (String c : calls) {
				if (c.startsWith(name + "(")) n++;
			}
		}
		return n;
	}

	private static void keep(String name, Object... args) {
		StringBuilder b = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			b.append(i == 0 ? "" : ", ").append(args[i]);
		}
		calls.add(b.append(')').toString());
	}

	private static int answer(String name) {
		Object a = answers.get(name);
		return a instanceof Integer ? (Integer) a : 0;
	}

	@Implementation protected static void initIDs(Object cls) { keep("initIDs", cls.getClass().getSimpleName()); }
	@Implementation protected static void init(int lang, int textureWidth, int textureHeight) { keep("init", lang, textureWidth, textureHeight); }
	@Implementation protected static int step() { keep("step"); return answer("step"); }
	@Implementation protected static void finalTextureRender(int error) { keep("finalTextureRender", error); }
	@Implementation protected static void updateInput(int changed, int left, int right, int up, int down, int jump, int back, int grf, int dash, int pause, int lx, int ly, int rx, int ry) {
		keep("updateInput", changed, left, right, up, down, jump, back, grf, dash, pause, lx, ly, rx, ry);
	}
	@Implementation protected static void sendTouch(int index, int event, float x, float y, float vx, float vy) { keep("sendTouch", index, event, x, y, vx, vy); }
	@Implementation protected static String getSubtitle(int frames) { keep("getSubtitle", frames); return (String) answers.get("getSubtitle"); }
	@Implementation protected static void startSendingTouches() { keep("startSendingTouches"); }
	@Implementation protected static void endSendingTouches() { keep("endSendingTouches"); }
	@Implementation protected static void sendTilt() { keep("sendTilt"); }
	@Implementation protected static void backPressed() { keep("backPressed"); }
	@Implementation protected static void cameraFrame(int width, int height, ByteBuffer buffer) {
		keep("cameraFrame", width, height, buffer == null ? "null" : buffer.capacity());
		cameraPixels = buffer;
	}
	@Implementation protected static int exit() { keep("exit"); return answer("exit"); }
	@Implementation protected static int storeSamsung() { return answer("storeSamsung"); }
	@Implementation protected static int enableNoahApplifier() { return answer("enableNoahApplifier"); }
	@Implementation protected static void batteryLow(int level) { keep("batteryLow", level); }
	@Implementation protected static void videoEnd() { keep("videoEnd"); }
	@Implementation protected static int isSaving() { return answer("isSaving"); }
	@Implementation protected static void onPause() { keep("onPause"); }
	@Implementation protected static void onResume() { keep("onResume"); }
	@Implementation protected static int getGraffitiWidth() { return answer("getGraffitiWidth"); }
	@Implementation protected static int getGraffitiHeight() { return answer("getGraffitiHeight"); }
	@Implementation protected static void getGraffitiImage(int flags, int controls, ByteBuffer buffer) {
		keep("getGraffitiImage", flags, controls);
		byte[] pixels = (byte[]) answers.get("getGraffitiImage");
		if (pixels != null) buffer.put(pixels, 0, Math.min(pixels.length, buffer.remaining()));
		buffer.rewind();
	}
	/** Gives every channel the samples put under "audioFillStreamBuffer", or under "audioFillStreamBuffer<channel>". */
	@Implementation protected static int audioFillStreamBuffer(int channel, short[] buffer, int size) {
		Object a = answers.get("audioFillStreamBuffer" + channel);
		short[] samples = (short[]) (a != null ? a : answers.get("audioFillStreamBuffer"));
		if (samples == null) return 0;
		int n = Math.min(samples.length, size);
		System.arraycopy(samples, 0, buffer, 0, n);
		return n;
	}
}
