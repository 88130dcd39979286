/*
 * Lists secondary options: search, suggestions, the update check, the website and clearing the
 * image cache. onCreate wires the rows to onClick and shows the installed version name read from
 * the package manager. The update row runs AsyncGetUpdate, which asks the server for the latest
 * version and then either opens the update dialog or reports that the app is current.
 */
package com.norroro.kxg;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.ds.VersionUpdate;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_08_more_option extends act_00_base implements android.view.View.OnClickListener
{
	protected TextView _versionText;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_08_more_option);
		
		_navigator = (NavigationBar)findViewById(R.id.act_08_navigator);
		_navigator.setTitleText("更    多");
		setSystemMenuOnNavigator();
		
		findViewById(R.id.act_08_search_line).setOnClickListener(this);
		findViewById(R.id.act_08_suggest_line).setOnClickListener(this);
		findViewById(R.id.act_08_version_line).setOnClickListener(this);
		findViewById(R.id.act_08_website_line).setOnClickListener(this);
		findViewById(R.id.act_08_contact_line).setOnClickListener(this);
		findViewById(R.id.act_08_clear_line).setOnClickListener(this);
		_versionText = (TextView)findViewById(R.id.act_08_current_version);
		
		// If the package lookup throws, the exception is swallowed and the version label keeps its
		// layout text.
		try
		{
			PackageManager manager = _Runtime.getAppContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(_Runtime.getAppContext().getPackageName(), 0);
			_versionText.setText("当前版本v"+info.versionName);
		}catch(Exception ex) {}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.act_08_search_line:
				startActivity(new Intent(_Runtime.getAppContext(), act_08_search.class)); break;
			case R.id.act_08_version_line:
				new AsyncGetUpdate().startAsync(); break;
			case R.id.act_08_clear_line:
				// Deletes the cached files, then recreates the cache folder through
				// assertCacheFolder. It then records the time of this clear under the "clearcache"
				// sync state, formatted by DateTimeHelper.
				FileHelper.deleteFile("", "clear cache");
				FileHelper.assertCacheFolder(this);
				MiscHelper.showNews("图片缓存清除完毕");
				SyncState state = new SyncState("clearcache");
				state.LastSyncDate = DateTimeHelper.getDateTimeFormat(DateTimeHelper.Now());
				state.setSyncState();
				break;
			case R.id.act_08_suggest_line:
				startActivity(new Intent(_Runtime.getAppContext(), act_08_suggest.class)); break;
			case R.id.act_08_website_line:
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.babyapp.example")));
			default: break;
		}
	}
	
	protected class AsyncGetUpdate extends BaseAsyncTask
	{
		protected NetworkHelper.ReceiveData doInBackground(Void... params)
		{ return VersionUpdate.GetUpdateVersion(); }
		protected void onSuccess(NetworkHelper.ReceiveData result)
		{ 
			// The choice reads getNewVersion() after GetUpdateVersion has run in the background;
			// HasNewVersion selects between the update dialog and the up-to-date notice.
			if(VersionUpdate.getNewVersion().HasNewVersion) act_08_more_option.this.showDialog(DIALOG_UPDATE);
			else MiscHelper.showNews("当前已是最新版本");
		}
	}
}
