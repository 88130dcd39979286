/*
 * Signs the user in to the QQ open platform and makes the app's QQ Graph calls with the resulting
 * token. authenticate calls back at once when the token, openid and refresh time stored in
 * _Runtime.User are still good. Otherwise it opens the TAuthView sign-in screen and registers a
 * receiver for its result broadcast. The receiver stores the token, looks up the openid, adds a
 * follow, runs the pending listener and then unregisters itself. getMyProfile, getMyFriends and
 * addPost build their requests only inside authenticate's listener, so they always read a stored
 * token and openid, and they post results back to the caller's UI thread.
 */
package com.norroro.kxg.partner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.AsyncHttpPostRunner;
import com.tencent.tauth.http.AsyncHttpRequestRunner;
import com.tencent.tauth.http.Callback;
import com.norroro.kxg.R;
import com.norroro.kxg.act_00_base;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class TencentQQ {
	/**
	 * Sent as client_id to the sign-in screen and as oauth_consumer_key on every Graph request.
	 */
	private static final String AppID = "YOUR_QQ_APP_ID";
	private static final String AUTH_PERMISSION = "com.norroro.kxg.permission.QQ_AUTH";
	
	private static TencentQQ _instance = null;
	/**
	 * These three fields describe the one pending login: authenticate sets them and
	 * unregisterReceiver clears them.
	 */
	private AuthReceiver _receiver = null;
	private Activity _act = null;
	private MiscHelper.SomethingListener _listener = null;
	
	
	public static TencentQQ getInstance() {
		if (_instance == null) {
			_instance = new TencentQQ();
		}
		return _instance;
	}
	
	
	/**
	 * On a valid session the listener runs synchronously on the caller's thread with null.
	 * Otherwise it runs later on the UI thread, and only after the openid lookup succeeds. On an
	 * error broadcast or a failed lookup it never runs, so callers cannot wait on it to learn of
	 * failures.
	 */
	public void authenticate(Activity act, MiscHelper.SomethingListener l) {
		if (isSessionValid()) {
			if (l != null) {
				l.doSomething(null);
			}
		} else {
			// A login still pending gives up its receiver before this one takes its place.
			unregisterReceiver();
			_act = act;
			_listener = l;
			Intent intent = new Intent(act, TAuthView.class);
	        intent.putExtra("client_id", AppID);
	        // The scope must cover every Graph call made below: get_user_info, get_idollist,
	        // add_idol, add_t and add_pic_t.
	        intent.putExtra("scope", "get_user_info,get_info,get_idollist,add_idol,add_t,add_pic_t,add_share");
	        intent.putExtra("target", "_self");
	        
	        _act.startActivity(intent);
	        
	        _receiver = new AuthReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.tencent.auth.BROWSER");
	        // Only senders holding the app's own signature permission, such as the sign-in screen
	        // in this app, reach the receiver.
	        _act.registerReceiver(_receiver, filter, AUTH_PERMISSION, null);
		}
	}
	
	
	/**
	 * Unregisters only when both the receiver and the activity are present, but always clears all
	 * three fields. A later login therefore starts fresh, and callbacks that arrive late find _act
	 * null and skip their UI work.
	 */
	private void unregisterReceiver() {
		if (_receiver != null && _act != null) {
			_act.unregisterReceiver(_receiver);
		}
		_act = null;
		_receiver = null;
		_listener = null;
	}
	
	
	/**
	 * Handles the sign-in result broadcast, which carries either access_token with expires_in, or
	 * error.
	 */
	private class AuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			
			// An error takes precedence even if a token is also present. If neither extra is
			// present, nothing happens and the receiver stays registered.
			if (error_ret != null) {
				MiscHelper.showNews("无法连接腾讯QQ平台");
				unregisterReceiver();
			
			} else if (access_token != null) {
				// A missing or unparsable expires_in gives 0. The stored time then lies three days
				// in the past, so isSessionValid returns false on the next check. Example:
				// expires_in "604800" (7 days) stores now+604800−259200 = now+345600, so a new
				// login is needed after 4 days.
				int second = MiscHelper.parseInt(expires_in, 0);
				MiscHelper.printLog("qq expire in " + String.valueOf(second / 3600) + " hours");
				_Runtime.User.QQToken = access_token;
				_Runtime.User.QQExpire = String.valueOf((int) (System.currentTimeMillis() / 1000) + second - 60 * 60 * 24 * 3);	// 过期时间,在当前绝对时间加上过期秒数后,再减去3天,就是要刷新的时间点
				_Runtime.User.Save();
				
				if (_act != null) {
					// The progress dialog shown here is dismissed in both openid callbacks.
					_act.showDialog(act_00_base.DIALOG_PROGRESS);
				}
				// Both callbacks post to _act's UI thread and do nothing if _act has been cleared
				// in the meantime.
				TencentOpenAPI.openid(access_token, new Callback() {

					@Override
					public void onSuccess(final Object obj) {
						if (_act != null) {
							_act.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Checked again because _act can be cleared between posting
									// the Runnable and running it.
									if (_act != null) {
										_act.dismissDialog(act_00_base.DIALOG_PROGRESS);
									}
									// The openid is saved before addFollow and the listener,
									// because both read QQUID.
									_Runtime.User.QQUID = ((OpenId) obj).getOpenId();
									_Runtime.User.Save();
									
									addFollow();
									
									if (_listener != null) {
										_listener.doSomething(null);
									}
									
									// Runs after the listener call, since unregisterReceiver
									// clears _listener.
									unregisterReceiver();
								}
								
							});
						}
					}

					@Override
					public void onFail(int ret, String msg) {
						if (_act != null) {
							_act.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (_act != null) {
										_act.dismissDialog(act_00_base.DIALOG_PROGRESS);
									}
									MiscHelper.showNews("无法连接腾讯QQ平台");
									unregisterReceiver();
								}
								
							});
						}
					}
					
				});
			}
		}
		
	}
	
	
	/**
	 * All three must hold. An empty token or openid fails, and an unparsable QQExpire becomes 0,
	 * which always fails. QQToken and QQUID are dereferenced, so they must be non-null, with an
	 * empty string meaning absent.
	 */
	public boolean isSessionValid() {
		if (_Runtime.User.QQToken.length() > 0 && _Runtime.User.QQUID.length() > 0 && (int) (System.currentTimeMillis() / 1000) < MiscHelper.parseInt(_Runtime.User.QQExpire, 0)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Posts an add_idol request for a fixed account name, using the stored token and openid, with
	 * no callback of its own.
	 */
	private void addFollow() {
		Bundle params = new Bundle();
        params.putString("format", "json");
        params.putString("name", "babyapp_official");
        params.putString("access_token", _Runtime.User.QQToken);
        params.putString("oauth_consumer_key", AppID);
        params.putString("openid", _Runtime.User.QQUID);
        
        AsyncHttpPostRunner runner = new AsyncHttpPostRunner();
        runner.request("https://graph.qq.com/relation/add_idol", params, new TencentListener(null));
	}
	
	
	/**
	 * On success this stores the nickname and the figureurl_2 avatar, then calls l with null. On
	 * failure it only logs and never calls l.
	 */
	public void getMyProfile(final Activity act, final MiscHelper.SomethingListener l) {
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				// The token and openid are read when the listener runs, which is after
				// authenticate has stored them.
				String url = String.format("https://graph.qq.com/user/get_user_info?access_token=%s&oauth_consumer_key=%s&openid=%s&format=json", _Runtime.User.QQToken, AppID, _Runtime.User.QQUID);
				AsyncHttpRequestRunner runner = new AsyncHttpRequestRunner();
				runner.request(url, null, new TencentListener(new Callback() {

					@Override
					public void onSuccess(final Object obj) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The success object is treated as a JSONObject. optString yields
								// an empty string for a missing key rather than throwing.
								JSONObject json = (JSONObject) obj;
								_Runtime.User.QQNick = json.optString("nickname");
								_Runtime.User.QQAvator = json.optString("figureurl_2");
								_Runtime.User.Save();
								
								if (l != null) {
									l.doSomething(null);
								}
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MiscHelper.printLog("读取腾讯QQ用户资料失败");
							}
						});
					}
					
				}));
				
				return false;
			}
			
		});
	}
	
	
	/**
	 * One row of the friend list. All fields start as empty strings.
	 */
	public static class QQWeiboFriend {
		public String Name = "";	// 腾讯微博用户名
		public String OpenID = "";	// openid
		public String Nick = "";	// 昵称
		public String Portrait = "";	// 头像
	}
	
	
	/**
	 * Data is filled by the caller; getCount, getItem and getView read it directly.
	 */
	public static class QQWeiboFriendAdapter extends BaseAdapter {
		public ArrayList<QQWeiboFriend> Data = new ArrayList<QQWeiboFriend>();
		
		private View.OnClickListener _inviteListener = null;

		public QQWeiboFriendAdapter(View.OnClickListener listener) {
			_inviteListener = listener;
		}
		
		@Override
		public int getCount() {
			return Data.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final QQWeiboFriend f = Data.get(position);
			ViewHolder v = null;
			
			// Rows are recycled: a new view is inflated only when none is passed in, and the
			// holder saved in its tag skips repeated findViewById calls.
			if (convertView == null) {
				v = new ViewHolder();
				convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_partner_friend, null);
				
				v.portrait = (IMG_PartnerPortrait) convertView.findViewById(R.id.partner_friend_portrait);
				v.nick = (TextView) convertView.findViewById(R.id.partner_friend_nick);
				v.inviteBtn = (Button) convertView.findViewById(R.id.partner_friend_invite_btn);
				
				convertView.setTag(v);
			} else {
				v = (ViewHolder) convertView.getTag();
			}
			
			_Runtime.ImageLoader.setImage(v.portrait, f.Portrait, f.OpenID);
			// Falls back to the account name when the nickname is null or empty.
			if (f.Nick != null && f.Nick.length() > 0) {
				v.nick.setText(f.Nick);
			} else {
				v.nick.setText(f.Name);
			}
			
			// The row position is stored as the button's tag so the single shared click listener
			// can read which row's button was tapped.
			if (_inviteListener != null) {
				v.inviteBtn.setOnClickListener(_inviteListener);
				v.inviteBtn.setTag(position);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			IMG_PartnerPortrait portrait;
			TextView nick;
			Button inviteBtn;
		}
		
	}
	
	
	/**
	 * Requests one page of the idol list, with reqnum set to Constants.PAGE_SIZE and startindex
	 * set to startIndex. On success l receives the raw response object; on failure it receives
	 * null after a toast, so null marks failure.
	 */
	public void getMyFriends(final Activity act, final int startIndex, final MiscHelper.SomethingListener l) {
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				String url = String.format("https://graph.qq.com/relation/get_idollist?access_token=%s&oauth_consumer_key=%s&openid=%s&format=json&reqnum=%s&startindex=%s", _Runtime.User.QQToken, AppID, _Runtime.User.QQUID, String.valueOf(Constants.PAGE_SIZE), String.valueOf(startIndex));
				AsyncHttpRequestRunner runner = new AsyncHttpRequestRunner();
				runner.request(url, null, new TencentListener(new Callback() {

					@Override
					public void onSuccess(final Object obj) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.doSomething(obj);
								}
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MiscHelper.showNews("读取腾讯微博好友列表失败");
								if (l != null) {
									l.doSomething(null);
								}
							}
						});
					}
					
				}));
				
				return false;
			}
			
		});
	}
	
	
	/**
	 * Reports the outcome to l as Boolean true or false. syncflag is "0" when isQQZone is set and
	 * "1" otherwise.
	 */
	public void addPost(final Activity act, final MiscHelper.SomethingListener l, final String content, final String image, final boolean isQQZone) {
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				Bundle params = new Bundle();
		        params.putString("format", "json");
		        params.putString("access_token", _Runtime.User.QQToken);
		        params.putString("oauth_consumer_key", AppID);
		        params.putString("openid", _Runtime.User.QQUID);
		        params.putString("syncflag", isQQZone ? "0" : "1");
		        
		        String url = null;
				
		        // Without an image the text goes to add_t unchanged. With an image it goes to
		        // add_pic_t, and an empty text is replaced by a default caption.
		        if (image == null || image.length() == 0) {
		        	url = "https://graph.qq.com/t/add_t";
		        	params.putString("content", content);
				} else {
					url = "https://graph.qq.com/t/add_pic_t";
					if (content == null || content.length() == 0) {
						params.putString("content", "分享图片");
					} else {
						params.putString("content", content);
					}
					
					byte[] buff = null;
					try {
						// decodeFile returns null for an unreadable file. The compress call then
						// throws and lands in the catch, which reports false and sends no request.
						Bitmap b = BitmapFactory.decodeFile(FileHelper.getLocalPath(image));
						
						ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
						// The image is re-encoded as JPEG at quality 100 and sent as the pic byte
						// array.
						b.compress(Bitmap.CompressFormat.JPEG, 100, outSteam);
						buff = outSteam.toByteArray();
						outSteam.close();
					} catch (Exception e) {
						if (l != null) {
							l.doSomething(false);
						}
						return false;
					}
					
					params.putByteArray("pic", buff);
				}
				
				AsyncHttpPostRunner runner = new AsyncHttpPostRunner();
		        // Both callbacks post to act's UI thread before calling l.
		        runner.request(url, params, new TencentListener(new Callback() {

					@Override
					public void onSuccess(Object obj) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.doSomething(true);
								}
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.doSomething(false);
								}
							}
						});
					}
					
				}));
				
				return false;
			}
			
		});
	}
	
}
