/*
 * Runs the launch screen. It binds the crash handler once the view is built, and on every resume
 * it checks for a network connection. With no connection it asks the user to open wireless
 * settings or quit. With a connection it starts AsyncInit, which loads the cached user and either
 * waits out a minimum splash time or signs in again. It then opens the login screen or the
 * post-login destination and finishes itself.
 */
package com.norroro.kxg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.norroro.kxg.util.CrashHandler;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_01_splash extends act_00_base {

	protected View _progress;
	
	/**
	 * Dialog ID for the no-network prompt; it must differ from the IDs the base class handles,
	 * because the base class is asked first.
	 */
	protected final static int DIALOG_NETWORK = 10;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_01_splash);
        _progress = findViewById(R.id.act_01_waiting);
        
        // 安装线程监视器
    	CrashHandler.getInstance().BindHandler();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // 确认有无网络连接
        if (!NetworkHelper.checkNetworkConnection()) {
        	showDialog(DIALOG_NETWORK);
        }
        else {
        	// 启动线程执行登录任务
        	new AsyncInit().startAsync();
        }
    }
    
	@Override
	protected void enableProgress(boolean enabled) {
		if (enabled) {
			_progress.setVisibility(View.VISIBLE);
		}
		else {
			// GONE rather than INVISIBLE, so the indicator also stops taking layout space.
			_progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int DialogID) {
		// 基类尝试处理共用窗口
		Dialog dialog = super.onCreateDialog(DialogID);
		if (dialog != null) return dialog;
		
		// 基类没有处理的话，再在这里处理
		AlertDialog.Builder builder = new AlertDialog.Builder(act_01_splash.this);
		// Managed dialogs are built once per ID and then reused by later showDialog calls, so the
		// builder only runs the first time.
		switch (DialogID) {
		case DIALOG_NETWORK:
			builder.setMessage("当前没有网络连接，是否进入设置界面？")
			       .setCancelable(false)
			       .setPositiveButton("进入", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}})
			       .setNegativeButton("退出开心果", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Vibrates before shutting down as feedback that the app is exiting.
							MiscHelper.Vibrate();
							_Runtime.shutdown(true);
						}});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private class AsyncInit extends BaseAsyncTask {

        @Override
        protected NetworkHelper.ReceiveData doInBackground(Void... params) {
        	// 至少等两秒钟
        	long now = System.currentTimeMillis();
        	_Runtime.User.ReadDataFromLocalCache();
        	NetworkHelper.ReceiveData result = null;
        	// 明确是第一次启动
        	if (_Runtime.User.UserID.length() == 0) {
        		while (System.currentTimeMillis() - now < 2000);
        	}
        	else {
            	result = _Runtime.User.Authenticate(false);
        	}
        	return result;
        }

        @Override
        protected void onPostExecute(NetworkHelper.ReceiveData result) {
        	enableControlsWhenAsync(true);
			if (result == null) {
				startActivity(new Intent(_Runtime.getAppContext(), act_02_login.class));
			}
        	else if (result.isSuccess) {
        		// 登录成功，进入应用首页
        		_Runtime.User.intentAfterLogin(act_01_splash.this);
			}
			else {
				// 显示错误信息
				MiscHelper.showNews(result.ReceiveNote);
				// 没有登录成功，转到登录页面
				startActivity(new Intent(_Runtime.getAppContext(), act_02_login.class));
			}
			// Every branch ends here, so the splash screen never stays on the back stack.
			act_01_splash.this.finish();
        }
	}

}
