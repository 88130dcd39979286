/*
 * Tracks the installed app version and the latest version reported by the server, each as a lazily
 * created shared instance. GetUpdateVersion fills the server-side instance and sets HasNewVersion
 * when its version code is higher. downloadNewVersion and installNewVersion then act on that
 * instance's PackagePath. AsyncGetUpdateAfterLogin runs the check off the main thread after login.
 */
package com.norroro.kxg.ds;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.norroro.kxg.act_00_base;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.io.File;

public final class VersionUpdate {
	private static VersionUpdate _currentVersion = null;
	private static VersionUpdate _newVersion = null;
	
	public int VersionCode = 0;
	public String VersionName = "";
	public String VersionDescription = "";
	public String PackagePath = "";
	
	public boolean HasNewVersion = false;
	
	/**
	 * Reads the version once from PackageManager and caches it. If that fails, VersionCode stays
	 * 0, which stops GetUpdateVersion from ever reporting a new version.
	 */
	public static VersionUpdate getCurrentVersion(){
		if(_currentVersion == null){
			_currentVersion = new VersionUpdate();
			try{
				PackageManager mgr = _Runtime.getAppContext().getPackageManager();
				PackageInfo info = mgr.getPackageInfo(_Runtime.getAppContext().getPackageName(), 0);
				
				_currentVersion.VersionCode = info.versionCode;
				_currentVersion.VersionName = info.versionName;
			}catch(Exception ex){
				MiscHelper.printError("package", ex);
			}
		}
		return _currentVersion;
	}
	
	public static VersionUpdate getNewVersion(){
		if(_newVersion == null){
			_newVersion = new VersionUpdate();
		}
		return _newVersion;
	}
	
	public static NetworkHelper.ReceiveData GetUpdateVersion(){
		NetworkHelper.SendData send = _Runtime.NET.new SendData();
		send.SendCode = "updver";
		send.OtherParams.put("platform", 0);
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		if(retval.isSuccess){
			VersionUpdate newver = VersionUpdate.getNewVersion();
			newver.VersionCode = retval.ReceiveJSON.optInt("version_code");
			newver.VersionName = retval.ReceiveJSON.optString("version_name");
			newver.VersionDescription = retval.ReceiveJSON.optString("version_description");
			newver.PackagePath = retval.ReceiveJSON.optString("package_path");
			
			// Both codes must be positive before they are compared. For example, server 12 against
			// installed 11 sets the flag, while 0 on either side leaves it unchanged. The flag is
			// only ever set to true here.
			if(newver.VersionCode > 0 && VersionUpdate.getCurrentVersion().VersionCode > 0){
				if(newver.VersionCode > VersionUpdate.getCurrentVersion().VersionCode){
					newver.HasNewVersion = true;
				}
			}
		}
		
		return retval;
	}
	
	public static boolean downloadNewVersion(MiscHelper.SomethingListener l){
		// PackagePath from the last successful check is passed as both arguments, and the
		// downloader's result is returned as is.
		return _Runtime.NET.downloadFile(
				VersionUpdate.getNewVersion().PackagePath, 
				VersionUpdate.getNewVersion().PackagePath,
				l
		);
	}
	
	public static void installNewVersion(act_00_base act){
		// The runtime is shut down before the package installer is opened for the locally stored
		// file.
		_Runtime.shutdown(false);
			
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(FileHelper.getLocalPath(VersionUpdate.getNewVersion().PackagePath))),
				"application/vnd.android.package-archive"); 
		act.startActivity(i);
	}
	
	/**
	 * The boolean result is always false and is ignored; callers read the outcome through
	 * getNewVersion.
	 */
	public static class AsyncGetUpdateAfterLogin extends AsyncTask<Void,Integer,Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			VersionUpdate.GetUpdateVersion();
			return false;
		}
	}
}
