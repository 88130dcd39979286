/*
 * Picks a cache folder under external storage and stores it in _Runtime.LocalCachePath, falling
 * back to the app's files directory when the folder cannot be created. The other methods map file
 * names into that folder by keeping only the last path segment, so assertCacheFolder must run
 * before them.
 */
package com.norroro.kxg.util;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class FileHelper {
	
	private static final String CacheFolderName = "/kxgCache";
	/**
	 * Does nothing when a path is already set and still exists. Trailing slashes are cut so that
	 * joining with the folder name yields a single separator.
	 */
	public static void assertCacheFolder(Activity act)
	{
		if (_Runtime.LocalCachePath.length() <= 0 || !new File(_Runtime.LocalCachePath).exists())
		{
			String sdcardpath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (sdcardpath.endsWith("/"))
			{
				sdcardpath = sdcardpath.substring(0, sdcardpath.length()-1);
			}
				
			File f = new File(sdcardpath + CacheFolderName);
			if (!f.exists()) 
			{ 						
				if (!f.mkdirs())
				{
					String apppath = act.getApplication().getFilesDir().getAbsolutePath();
					if (apppath.endsWith("/"))
					{
						apppath = apppath.substring(0, apppath.length()-1);
					}
					_Runtime.LocalCachePath = apppath;
				}
				else
				{
					_Runtime.LocalCachePath = sdcardpath + CacheFolderName;
				}
			}
			else
			{
				_Runtime.LocalCachePath = sdcardpath + CacheFolderName;
			}
		}
	}
	
	public static String getLocalPath(String filename)
	{
		// Keeps the part from the last slash on, so "a/b.jpg" becomes the cache path plus
		// "/b.jpg". A bare name gets a slash added.
		int i = filename.lastIndexOf("/");
		if (i == -1)
		{
			return (_Runtime.LocalCachePath + "/" + filename);
		}
		else
		{
			return (_Runtime.LocalCachePath + filename.substring(i));
		}
	}
	
	/**
	 * Returns a bare name with a "t_" prefix, not a path inside the cache folder.
	 */
	public static String getTempPath(String filename)
	{
		int i = filename.lastIndexOf("/");
		if (i == -1)
		{
			return ("t_" + filename);
		}
		else
		{
			return ("t_" + filename.substring(i+1));
		}
	}
	
	public static boolean existFile(String fn)
	{
		String path = getLocalPath(fn);
		File f = new File(path);
		return f.exists();
	}
	
	public static void renameFile(String fn, String new_fn)
	{
		File f = new File(getLocalPath(fn));
		if (f.exists())
		{
			f.renameTo(new File(getLocalPath(new_fn)));
		}
	}
	
	public static void deleteFile(String fn, String where)
	{
		File f = new File(getLocalPath(fn));
		delete(f, where);
	}
	
	/**
	 * Children are deleted first so that a directory is empty before its own delete. Each result
	 * is logged with the given reason.
	 */
	private static void delete(File f, String where)
	{
		if (f.exists())
		{
			if (f.isDirectory())
			{
				File fs[] = f.listFiles();
				for (File child : fs)
				{
					delete(child, where);
				}
			}
			MiscHelper.printLog("delete because " + where + " : " + f.getName() + " - " + String.valueOf(f.delete()));
		}
	}
}
