package com.norroro.kxg.ds;

import android.os.AsyncTask;

import com.norroro.kxg.util.NetworkHelper.ReceiveData;
import com.norroro.kxg.util.NetworkHelper.SendData;
import com.norroro.kxg.util._Runtime;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MessageCenter {

	public int SystemMessageCount = 0;
	public int ContentMessageCount = 0;
	public int RelationMessageCount = 0;
	public int MailMessageCount = 0;
	
	public HashSet<String> MyBabyMessage = new HashSet<String>();
	public HashSet<String> FollowBabyMessage = new HashSet<String>();
	
	
	public int getTotalNotificationNumber(){
		
		return SystemMessageCount + ContentMessageCount + RelationMessageCount + MailMessageCount + MyBabyMessage.size() + FollowBabyMessage.size();
	}
	
	public int getTotalMessageNumber(){
		
		return SystemMessageCount + ContentMessageCount + RelationMessageCount + MailMessageCount;
	}
	
	public void startTimer(){
		
		if(timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new AsyncGetMessage().execute();
				}
			}, 0, 5 * 60 * 1000);
		}
	}
	
	public void cancelTimer(){
		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		SystemMessageCount = 0;
		ContentMessageCount = 0;
		RelationMessageCount = 0;
		MailMessageCount = 0;
		
		MyBabyMessage.clear();
		FollowBabyMessage.clear();
	}
	
	private Timer timer = null;

	private class AsyncGetMessage extends AsyncTask<Void, Integer, ReceiveData>{

		@Override
		protected ReceiveData doInBackground(Void... params) {
			
			SendData sd = _Runtime.NET.new SendData();
			sd.SendCode = "msgnum";
			SyncState ss = new SyncState("babylist_my");
			sd.LastSyncDate = ss.getSyncState();
			
			ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
			
			return retval;
		}
		
		@Override
		protected void onPostExecute(ReceiveData result) {
			
			if(result.isSuccess)
			{
				SystemMessageCount = result.ReceiveJSON.optInt("system");
				ContentMessageCount = result.ReceiveJSON.optInt("content");
				RelationMessageCount = result.ReceiveJSON.optInt("relation");
				MailMessageCount = result.ReceiveJSON.optInt("mail");
				
				String mybbid = result.ReceiveJSON.optString("my_baby");
				if(mybbid != null && mybbid.length() > 0)
				{
					String ids[] = mybbid.split(",");
					for(String id : ids)
					{
						MyBabyMessage.add(id);
					}
				}
				
				String fobbid = result.ReceiveJSON.optString("follow_baby");
				if(fobbid != null && fobbid.length() > 0)
				{
					String ids[] = fobbid.split(",");
					for(String id : ids)
					{
						FollowBabyMessage.add(id);
					}
				}
				
				Baby.processLocalCacheBabyList(result);		//我的宝宝的信息 更新
			}
		}
		
	}
}
