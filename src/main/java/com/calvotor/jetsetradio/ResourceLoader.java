package com.calvotor.jetsetradio;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    
	/**
	 * Fixed path. getFilesDir is only logged, not used.
	 */
	private static String DATA_PATH = "/data/data/com.calvotor.jetsetradio/files/";
    
	static void unpackResources(Context context) throws FileNotFoundException, IOException {
    
		Log.v("File", "getFilesDir: " + context.getFilesDir().getAbsolutePath());
    	
    	// CUSTOM is created even when the asset folder has no entries.
    	File localDir = new File(DATA_PATH + "CUSTOM");
    	localDir.mkdirs();
    	
    	unpackFolder(context, "CUSTOM");

    	unpackFolder(context, "DATA");
	}

	// Recursively copies an asset folder into DATA_PATH, skipping files that already exist. A file
	// is written under a ".part" name and takes its own name once complete.
	static void unpackFolder(Context context, String folder) throws FileNotFoundException, IOException {
    	AssetManager am = context.getAssets();
    	String assets[] = am.list(folder);
    	
		for(int i = 0; i < assets.length; i++) {
			boolean isFolder = true;
			String path = folder + "/" + assets[i];
			// An entry whose listing is empty or throws is treated as a file.
			try {
				String children[] = am.list(path);
				if(children.length == 0) isFolder = false;
		    }
			catch (IOException ioe)	{
				isFolder = false;
			}
			if(isFolder) {
				File localDir = new File(DATA_PATH + path);
				localDir.mkdirs();
				unpackFolder(context, path);
			}
			else {
		    	File localFile = new File(DATA_PATH + path);
				// Existing copies are never overwritten, so changed assets do not replace files
				// unpacked earlier. A copy cut short stays a ".part" file and is made again.
				if(!localFile.exists()) {
			    	InputStream originFile = am.open(path);
			    	BufferedInputStream origin = new BufferedInputStream(originFile, 8192);
			    	int count;
			    	byte data[] = new byte[8192];
			    	File partFile = new File(DATA_PATH + path + ".part");
			    	FileOutputStream fos = new FileOutputStream(partFile);
			    	BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
			        	
			        Log.v("Assets:", path);

			    	// Copied in 8 KB chunks until end of stream.
			    	try {
				    	while ((count = origin.read(data)) != -1) {
				    		dest.write(data, 0, count);
						}
				    	dest.flush();
			    	} finally {
				    	dest.close();
				    	originFile.close();
			    	}
			    	partFile.renameTo(localFile);
			   }
			   else {
				   Log.v("File ", path + " already exists");
			   }
			}
		}
    }    
}
