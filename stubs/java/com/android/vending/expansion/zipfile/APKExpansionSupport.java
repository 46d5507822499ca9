/*
 * Opens only the main file and ignores patchVersion, whereas the library also adds the patch file.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the APK expansion zip library's APKExpansionSupport: opens the main expansion
 * file, main.&lt;version&gt;.&lt;package&gt;.obb in the context's obb dir.
 */
public class APKExpansionSupport {

	/** Returns null when there is no main expansion file of that version. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		File main = new File(ctx.getObbDir(), "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
		return main.isFile() ? new ZipResourceFile(main.getPath()) : null;
	}
}
