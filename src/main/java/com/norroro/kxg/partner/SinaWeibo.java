/*
 * Wraps the Weibo SDK in static calls that first make sure a session exists. Each public call
 * hands its real work to authenticate as the success listener. That work runs at once when the
 * stored token is still in date, or after the sign-in dialog has saved a new one. The SDK's
 * callbacks are moved onto the UI thread with act.runOnUiThread before any listener runs. Results
 * come back as a raw reply string for friends, a true or false for posting, or just a signal that
 * _Runtime.User changed for the profile.
 */
package com.norroro.kxg.partner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.weibo.net.Weibo;
import com.norroro.kxg.R;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sina Weibo, all static. The session lives in _Runtime.User (SinaUID, SinaToken, SinaExpire,
 * SinaNick, SinaAvator). Every listener is called on the UI thread.
 * isValid also runs on background threads, so nothing here may need a Looper before the first
 * authenticate.
 */
public class SinaWeibo {
	private static final String AppKey = "YOUR_SINA_APP_KEY";
	
	
	public static boolean isValid() {
		// Valid only when the user id and token are both non-empty and the current time in seconds
		// is before the stored expiry. An expiry string that falls back to 0 is always in the
		// past.
		if (_Runtime.User.SinaUID.length() > 0 && _Runtime.User.SinaToken.length() > 0 && (int) (System.currentTimeMillis() / 1000) < MiscHelper.parseInt(_Runtime.User.SinaExpire, 0)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * l runs only on success; when the session is still valid it runs at once, before this returns.
	 */
	public static void authenticate(Activity act, MiscHelper.SomethingListener l) {
		authenticate(act, l, null);
	}
	
	
	/**
	 * As authenticate(act, l), plus onFailure(null) when the sign-in fails or is cancelled.
	 */
	private static void authenticate(final Activity act, final MiscHelper.SomethingListener l, final MiscHelper.SomethingListener onFailure) {
		// On this short path no dialog opens and no SDK call is made, and onFailure is never
		// called.
		if (isValid()) {
			if (l != null) {
				l.doSomething(null);
			}
			return;
		}
		
		Weibo.getInstance().authorize(act, AppKey, new Weibo.AuthListener() {

			@Override
			public void onComplete(String uid, String accessToken, long expiresIn) {
				// The hours are truncated: 86400 seconds logs 24, and 5400 seconds logs 1.
				MiscHelper.printLog("sina expire in " + String.valueOf(expiresIn / 3600) + " hours");
				// 过期时间,当前绝对时间(秒)加上过期秒数,以十进制字符串保存
				long expire = System.currentTimeMillis() / 1000 + expiresIn;
				_Runtime.User.SinaUID = uid;
				_Runtime.User.SinaToken = accessToken;
				// Clamped to Integer.MAX_VALUE because isValid compares the expiry as an int. For
				// example, expiresIn 86400 with the clock at 1000000 seconds stores "1086400".
				_Runtime.User.SinaExpire = String.valueOf(Math.min(expire, Integer.MAX_VALUE));
				// Saved before the listener is posted, so the success listener already sees a
				// valid session.
				_Runtime.User.Save();
				
				// The SDK may call back off the UI thread, so every listener here is posted to the
				// UI thread.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (l != null) {
							l.doSomething(null);
						}
					}
				});
			}

			@Override
			public void onError(String message) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An error shows a notice and a cancel stays silent, but both end in
						// onFailure.
						MiscHelper.showNews("无法连接新浪微博平台");
						if (onFailure != null) {
							onFailure.doSomething(null);
						}
					}
				});
			}

			@Override
			public void onCancel() {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (onFailure != null) {
							onFailure.doSomething(null);
						}
					}
				});
			}
			
		});
	}
	
	
	/**
	 * The Weibo session, carrying the token kept in _Runtime.User (it may have come from the server).
	 */
	private static Weibo getWeibo() {
		Weibo weibo = Weibo.getInstance();
		// Set on every call, so the shared SDK instance always carries the token _Runtime.User
		// holds at that moment.
		weibo.setAccessToken(_Runtime.User.SinaToken);
		return weibo;
	}
	
	
	/**
	 * Writes SinaNick and SinaAvator, then calls l. A failure is only logged.
	 */
	public static void getMyProfile(final Activity act, final MiscHelper.SomethingListener l) {
		// No onFailure is passed, so a failed or cancelled sign-in ends with no call to l.
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				// Runs on the UI thread, either straight from authenticate or from its posted
				// Runnable.
				getWeibo().getUser(_Runtime.User.SinaUID, new Weibo.RequestListener() {

					@Override
					public void onComplete(final String response) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject json = new JSONObject(response);
									// optString gives an empty string for a missing key. A reply
									// without these fields therefore blanks the stored nick and
									// avatar instead of failing.
									_Runtime.User.SinaNick = json.optString("screen_name");
									_Runtime.User.SinaAvator = json.optString("profile_image_url");
									_Runtime.User.Save();
								} catch (Exception e) {
									MiscHelper.printError("读取新浪微博用户资料失败", e);
									// Returning here skips l, so on a bad reply the caller hears
									// nothing.
									return;
								}
								
								if (l != null) {
									l.doSomething(null);
								}
							}
						});
					}

					@Override
					public void onError(int code, String message) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MiscHelper.printLog("读取新浪微博用户资料失败");
							}
						});
					}
					
				});
				
				// authenticate ignores this return value.
				return false;
			}
			
		});
	}
	
	
	public static class SinaFriend {
		public String UID = "";	// 新浪微博用户ID
		public String ScreenName = "";	// 昵称
		public String RemarkName = "";	// 备注名
		public String AvatorPath = "";	// 头像
	}
	
	
	/**
	 * Data is a public list read directly on every call, and getItemId gives 0 for every row.
	 */
	public static class SinaFriendAdapter extends BaseAdapter {
		public ArrayList<SinaFriend> Data = new ArrayList<SinaFriend>();
		
		private View.OnClickListener _inviteListener = null;

		public SinaFriendAdapter(View.OnClickListener listener) {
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
			final SinaFriend f = Data.get(position);
			ViewHolder v = null;
			
			if (convertView == null) {
				v = new ViewHolder();
				// Inflated with no parent, so the inflater does not apply the layout parameters of
				// the row's XML root.
				convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_partner_friend, null);
				
				v.portrait = (IMG_PartnerPortrait) convertView.findViewById(R.id.partner_friend_portrait);
				v.nick = (TextView) convertView.findViewById(R.id.partner_friend_nick);
				v.inviteBtn = (Button) convertView.findViewById(R.id.partner_friend_invite_btn);
				
				convertView.setTag(v);
			} else {
				v = (ViewHolder) convertView.getTag();
			}
			
			_Runtime.ImageLoader.setImage(v.portrait, f.AvatorPath, f.UID);
			// A non-empty remark name wins. ScreenName "a" with RemarkName "b" shows "b", while an
			// empty or null remark shows "a".
			if (f.RemarkName != null && f.RemarkName.length() > 0) {
				v.nick.setText(f.RemarkName);
			} else {
				v.nick.setText(f.ScreenName);
			}
			
			if (_inviteListener != null) {
				v.inviteBtn.setOnClickListener(_inviteListener);
				// The row's position rides on the button's tag, so the one shared listener can
				// read which friend was tapped from the view's tag. The tag is set again on every
				// bind because rows are recycled.
				v.inviteBtn.setTag(position);
			}
			
			return convertView;
		}
		
		/**
		 * Holds a row's child views and is stored as the row's tag, so findViewById runs only when
		 * a row is first inflated.
		 */
		class ViewHolder {
			IMG_PartnerPortrait portrait;
			TextView nick;
			Button inviteBtn;
		}
		
	}
	
	
	/**
	 * One page of the users I follow, Constants.PAGE_SIZE at a time from cursor (0 for the first
	 * page). onResult gets the reply body as a String (next_cursor, users[]); any failure, the
	 * sign-in included, calls onFailure with null.
	 */
	public static void getMyFriends(final Activity act, final int cursor, final MiscHelper.SomethingListener onResult, final MiscHelper.SomethingListener onFailure) {
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				// cursor is passed straight through. The caller reads the next page's cursor from
				// next_cursor in the reply.
				getWeibo().getFriends(_Runtime.User.SinaUID, cursor, Constants.PAGE_SIZE, new Weibo.RequestListener() {

					@Override
					public void onComplete(final String response) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (onResult != null) {
									onResult.doSomething(response);
								}
							}
						});
					}

					@Override
					public void onError(int code, String message) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MiscHelper.showNews("读取新浪微博好友列表失败");
								if (onFailure != null) {
									onFailure.doSomething(null);
								}
							}
						});
					}
					
				});
				
				return false;
			}
			
		}, onFailure);
	}
	
	
	/**
	 * Posts content, with the picture when image is not empty (its file name is looked up in the
	 * local cache). l, which may be null, gets true or false; a failed sign-in gives false too, so
	 * a progress dialog opened by the caller always closes.
	 */
	public static void addPost(final Activity act, final MiscHelper.SomethingListener l, final String content, final String image) {
		authenticate(act, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				String status = content;
				byte[] buff = null;
				
				// With no image, buff stays null and only the text is posted.
				if (image != null && image.length() > 0) {
					if (content == null || content.length() == 0) {
						// The status is sent either way, so a picture with no text still gets a
						// default status text.
						status = "分享图片";
					}
					
					try {
						// decodeFile returns null for a missing or unreadable file. The compress
						// call then throws and lands in the catch, which reports false.
						Bitmap b = BitmapFactory.decodeFile(FileHelper.getLocalPath(image));
						
						ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
						// The picture is re-encoded as JPEG at quality 100, whatever the cached
						// file's format.
						b.compress(Bitmap.CompressFormat.JPEG, 100, outSteam);
						buff = outSteam.toByteArray();
						outSteam.close();
					} catch (Exception e) {
						if (l != null) {
							l.doSomething(false);
						}
						// A picture failure ends here, before any request is made, and l has
						// already had false.
						return false;
					}
				}
				
				getWeibo().updateStatus(status, buff, new Weibo.RequestListener() {

					@Override
					public void onComplete(String response) {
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
					public void onError(int code, String message) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.doSomething(false);
								}
							}
						});
					}
					
				});
				
				return false;
			}
			
		}, new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object info) {
				// A sign-in failure becomes the same false that a failed post gives.
				if (l != null) {
					l.doSomething(false);
				}
				return false;
			}
			
		});
	}
	
}
