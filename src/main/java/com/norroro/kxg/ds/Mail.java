package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.NetworkHelper.SendData;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mail{
	
	public static final int TYPE_FROM_ME = 0;
	public static final int TYPE_TO_ME = 1;

	public int Type = TYPE_FROM_ME;
	
	public String MailID = "";
	public String ToUserID = "";
	public String FromUserNick = "";
	public String FromUserPortrait = "";
	public int TotalMailNumber = 0;
	
	public String FromUserID = "";
	
	public String MailContent = "";
	public Date SendDate = DateTimeHelper.Now();

	public NetworkHelper.ReceiveData SendMail(){
		
		SendData sd = _Runtime.NET.new SendData();
		sd.SendCode = "milsnd";
		sd.OtherParams.put("to_user_id", ToUserID);
		sd.OtherParams.put("mail_content", MailContent);
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
		
		if(retval.isSuccess)
		{
			this.MailID = retval.ReceiveJSON.optString("mail_id");
		}
		
		return retval;
	}

	public static NetworkHelper.ReceiveData GetMailByUser(ArrayList<Mail> em, String targetuid){
		
		SendData sd = _Runtime.NET.new SendData();
		sd.SendCode = "milrtv";
		sd.OtherParams.put("query_user_id", targetuid);
		sd.OtherParams.put("request_size", String.valueOf(15));
		if(!em.isEmpty())
		{
			sd.OtherParams.put("old_seq_id", em.get(0).MailID);
		}
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
		
		if(retval.isSuccess)
		{
			JSONArray ja = retval.ReceiveJSON.optJSONArray("mails");
			if(ja != null)
			{
				for(int i = 0, s = ja.length();i < s;i++)
				{
					JSONObject jobj = ja.optJSONObject(i);
					if(jobj != null)
					{
						em.add(0, FillDataByNetworkReceive(jobj));
						retval.intParams++;
					}
				}
			}
		}
		
		return retval;
	}

	
	public NetworkHelper.ReceiveData DeleteMessage(){
		
		SendData sd = _Runtime.NET.new SendData();
		sd.SendCode = "msgmdl";
		sd.OtherParams.put("from_user_id", FromUserID);
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
		
		return retval;
	}

	
	public static NetworkHelper.ReceiveData GetMessage(ArrayList<Object> msg){
		
		SendData sd = _Runtime.NET.new SendData();
		sd.SendCode = "msgmil";
		sd.OtherParams.put("request_size", String.valueOf(15));
		if(!msg.isEmpty())
		{
			Mail m = (Mail)msg.get(msg.size() - 1);
			sd.OtherParams.put("old_seq_id", m.FromUserID);
		}
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
		
		if(retval.isSuccess)
		{
			JSONArray ja = retval.ReceiveJSON.optJSONArray("mails");
			if(ja != null)
			{
				for(int i = 0, s = ja.length();i < s;i++)
				{
					JSONObject jobj = ja.optJSONObject(i);
					if(jobj != null)
					{
						msg.add(FillDataByNetworkReceive(jobj));
						retval.intParams++;
					}
				}
			}
		}
		
		return retval;
	}
	
	public static NetworkHelper.ReceiveData GetMailUserList(ArrayList<Friend> friends){
		
		SendData sd = _Runtime.NET.new SendData();
		sd.SendCode = "murlst";
		
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(sd, null);
		
		if(retval.isSuccess)
		{
			friends.clear();
			JSONArray ja = retval.ReceiveJSON.optJSONArray("users");
			if(ja != null)
			{
				for(int i = 0, s = ja.length();i < s;i++)
				{
					JSONObject jobj = ja.optJSONObject(i);
					if(jobj != null)
					{
						friends.add(Friend.FillEntityFromNetworkReceive(jobj));
					}
				}
			}
		}
		
		return retval;
	}
	
	private static Mail FillDataByNetworkReceive(JSONObject json){
		Mail mail = new Mail();
		mail.MailID = json.optString("mail_id");
		mail.ToUserID = json.optString("to_user_id");
		mail.FromUserID = json.optString("from_user_id");
		mail.MailContent = json.optString("mail_content");
		mail.SendDate = DateTimeHelper.parseDateTime(json.optString("send_date"));

		if(mail.FromUserID.equals(_Runtime.User.UserID))
		{
			mail.Type = TYPE_FROM_ME;
		}
		else
		{
			mail.Type = TYPE_TO_ME;
		}
		
		mail.FromUserNick = json.optString("from_user_nick");
		mail.FromUserPortrait = json.optString("from_user_portrait");
		mail.TotalMailNumber = json.optInt("total_mail_number");
		
		return mail;
	}
	
	public static class MailListAdapter extends BaseAdapter{
		
		public ArrayList<Mail> Data = new ArrayList<Mail>();
		
		public void setTargetUser(Friend targetUser){
			user = targetUser;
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
		public int getItemViewType(int position) {
			return Data.get(position).Type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			Mail m = Data.get(position);
			
			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				if(m.Type == Mail.TYPE_FROM_ME)
				{
					convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_mail_list_from, null);
				}
				else
				{
					convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_mail_list_to, null);
				}
				holder.portrait = (IMG_UserPortrait) convertView.findViewById(R.id.mailitem_accounthead);
				holder.date = (TextView) convertView.findViewById(R.id.mailitem_date);
				holder.content = (TextView) convertView.findViewById(R.id.mailitem_content);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(m.Type == Mail.TYPE_FROM_ME)
			{
				_Runtime.ImageLoader.setImage(holder.portrait, self.UserPortrait);
			}
			else
			{
				_Runtime.ImageLoader.setImage(holder.portrait, user.UserPortrait);
			}
			holder.date.setText(DateTimeHelper.getTimeDescription(m.SendDate));
			holder.content.setText(m.MailContent);
			
			return convertView;
		}
		

		private Friend self = new Friend();
		private Friend user;
		
		class ViewHolder{
			IMG_UserPortrait portrait;
			TextView date;
			TextView content;
		}

		public MailListAdapter(){
			self.UserID = _Runtime.User.UserID;
			self.ReadDataFromLocalCache();
		}
		
	}

	public static class MailMessageAdapter extends BaseAdapter{
		public ArrayList<Mail> Data = new ArrayList<Mail>();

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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Mail m = Data.get(position);
			
			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_mail_message, null);
				holder.portrait = (IMG_UserPortrait) convertView.findViewById(R.id.mailitem_accounthead);
				holder.nick = (TextView) convertView.findViewById(R.id.mailitem_user_nick);
				holder.date = (TextView) convertView.findViewById(R.id.mailitem_date);
				holder.content = (TextView) convertView.findViewById(R.id.mailitem_content);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			_Runtime.ImageLoader.setImage(holder.portrait, m.FromUserPortrait);
			holder.nick.setText(m.FromUserNick + "  [" + m.TotalMailNumber + "]");
			holder.date.setText(DateTimeHelper.getTimeDescription(m.SendDate));
			holder.content.setText(m.MailContent);
			
			return convertView;
		}
		
		class ViewHolder{
			IMG_UserPortrait portrait;
			TextView nick;
			TextView date;
			TextView content;
		}
		
	}
	
	public static class MailUserListAdapter extends BaseAdapter{
		public ArrayList<Friend> Data = new ArrayList<Friend>();
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Friend f = Data.get(position);
			
			ViewHolder holder = null;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_mail_user_list, null);
				holder.portrait = (IMG_UserPortrait) convertView.findViewById(R.id.item_mail_user_portrait);
				holder.nick = (TextView) convertView.findViewById(R.id.item_mail_user_nick);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			_Runtime.ImageLoader.setImage(holder.portrait, f.UserPortrait);
			holder.nick.setText(f.UserNick);
			
			return convertView;
		}
		
		class ViewHolder{
			IMG_UserPortrait portrait;
			TextView nick;
		}
		
	}
	
}
