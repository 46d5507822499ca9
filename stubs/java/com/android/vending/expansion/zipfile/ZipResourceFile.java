/*
 * Each entry carries only its name here, unlike the library's ZipEntryRO, which also holds offsets
 * and sizes. There is also just one archive, with no patch files added.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK expansion zip library's ZipResourceFile, on java.util.zip: lists the
 * entries of one zip archive and opens them by name.
 */
public class ZipResourceFile {

	public static final class ZipEntryRO {
		public final String mFileName;

		ZipEntryRO(String fileName) {
			mFileName = fileName;
		}
	}

	private final ZipFile mZip;

	public ZipResourceFile(String zipFileName) throws IOException {
		mZip = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = mZip.entries(); e.hasMoreElements();) {
			entries.add(new ZipEntryRO(e.nextElement().getName()));
		}
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	/** Returns null when the archive has no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZip.getEntry(assetPath);
		return entry == null ? null : mZip.getInputStream(entry);
	}
}
