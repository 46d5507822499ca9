/*
 * Gives the native side a handle-based interface to read and seek in files packed as app assets.
 * OpenFile returns a positive ID, or 0 on failure. The read, seek, size and close calls look up
 * that ID in a table that stores each file's name, length and open stream. Unknown IDs return -1.
 */
package com.calvotor.jetsetradio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class JetsetradioData
{
	private enum DataType {
		ASSETS,
		DOWNLOAD
	    }
	private class FileInfo {
		public String name;
		public InputStream stream;
		public long size;
		}

	private DataType type = DataType.ASSETS;
	/**
	 * IDs start at 1 and are never reused, so 0 can signal failure.
	 */
	private int lastId = 0;
	private Hashtable<Integer,FileInfo> files;

	public JetsetradioData()
	{
		files = new Hashtable<Integer,FileInfo>();
	}
	
	/**
	 * Asset streams cannot move backwards, so rewinding closes the stream and reopens it from the
	 * start. On failure the stream is set to null. A backward SEEK_CUR rewinds and skips forward.
	 */
	private void reset(FileInfo f)
	{
		try {
			if(f.stream != null) f.stream.close();
			if (type == DataType.ASSETS) {
				f.stream = JetsetradioActivity.instance.getAssets().open(f.name);
			}
		} catch (IOException e) {
			f.stream = null;
		}
	}
	
	/**
	 * openFd throws for assets stored compressed in the package; such files, like missing ones,
	 * return 0.
	 */
	public int OpenFile(String str)
	{
		int id = 0;
		if (type == DataType.ASSETS) {
			try {
				AssetManager am = JetsetradioActivity.instance.getAssets();
				AssetFileDescriptor fd = am.openFd(str);
				if(fd != null) {
					FileInfo file = new FileInfo();
					file.name = str;
					file.size = fd.getLength();
					file.stream = fd.createInputStream();
					id = ++lastId;
					files.put(id, file);
				}
			} catch (IOException e) {
			}
		}
		
		return id;
	}
	
	public void CloseFile(int f)
	{
		FileInfo file = files.get(f);
		if(file != null)
		{
			try {
				file.stream.close();
			} catch (IOException e) {
			}
		}
		files.remove(f);
	}
	
	/**
	 * Returns the stream's count, -1 for end of stream or an unknown ID, and 0 when an IOException
	 * is caught.
	 */
	public int ReadFile(int f, byte data[], int size)
	{
		int read = 0;
		FileInfo file = files.get(f);
		if(file == null)
		{
			read = -1;
		}
		else
		{
			try {
				read = file.stream.read(data, 0, size);
			} catch (IOException e) {
			}
		}
		
		return read;
	}
	
	/**
	 * The org values follow C's SEEK_SET/SEEK_CUR/SEEK_END. Each case moves by skipping forward
	 * from a freshly opened stream or from the current position.
	 */
	public int SeekFile(int f, int pos, int org)
	{
		int ret = -1;
		FileInfo file = files.get(f);
		if(file != null)
		{
			switch(org)
			{
			case 0: // SEEK_SET
				try {
					reset(file);
					file.stream.skip(pos);
					ret = 0;
				} catch (IOException e) {
				}
				break;
			case 1: // SEEK_CUR
				try {
					if (pos < 0) {
						// The current position is taken as size minus available bytes. With size
						// 1000 and 700 available, cur is 300, so pos -100 rewinds and skips 200.
						long cur = file.size - file.stream.available();
						reset(file);
						pos += cur;
					}
					file.stream.skip(pos);
					ret = 0;
				} catch (IOException e) {
				}
				break;
			case 2: // SEEK_END
				try {
					reset(file);
					// pos is the distance back from the end: with size 1000 and pos 100, the
					// stream ends at 900.
					file.stream.skip(file.size - pos);
					ret = 0;
				} catch (IOException e) {
				}
				break;
			// An unknown origin reports success without moving.
			default:
				ret = 0;
				break;
			}
		}
		
		return ret;
	}
	
	public int GetFileSize(int f)
	{
		FileInfo file = files.get(f);
		// The asset length is cast to int.
		return file == null ? -1 : (int)(file.size);
	}
}
