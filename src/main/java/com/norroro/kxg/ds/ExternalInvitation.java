/*
 * Wraps the server requests for external invitations and a list adapter that shows received ones.
 * sendExternalInvitation sends a partner code, address and name.
 * getExternalInvitationAfterRegister sends only its send code, and HandleExternalInvitation
 * answers the invitation from a given user ID. Each request returns the raw ReceiveData without
 * parsing it. FillEntityFromNetworkReceive builds an entry from one JSON object, and the adapter
 * shows that entry either with accept and ignore buttons or with its settled status.
 */
package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExternalInvitation {
	public String FromUserID="";
	public String FromUserNick="";
	public String FromUserPortrait="";
	/**
	 * Holds -1 only until the entry is filled from JSON. FillEntityFromNetworkReceive uses optInt,
	 * which yields 0 when accept_status is missing.
	 */
	public int AcceptStatus=-1;
	
	public static NetworkHelper.ReceiveData sendExternalInvitation(String partnercode,String address,String toname)
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode="extinv";
			send.OtherParams.put("partner_code", partnercode);
			send.OtherParams.put("address", address);
			send.OtherParams.put("to_name", toname);
			return _Runtime.NET.SendRequest(send,null);
		}
	}
	public static NetworkHelper.ReceiveData getExternalInvitationAfterRegister()
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode = "getinv";
			return _Runtime.NET.SendRequest(send, null);
		}
	}
	public static NetworkHelper.ReceiveData HandleExternalInvitation(String fromuserid,boolean accept)
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode = "haninv";
			send.OtherParams.put("from_user_id", fromuserid);
			// The flag goes out as the text "true" or "false", not as a JSON boolean.
			send.OtherParams.put("is_accept", String.valueOf(accept));
			return _Runtime.NET.SendRequest(send, null);
		}
	}
	
	public static ExternalInvitation FillEntityFromNetworkReceive(JSONObject o)
	{
		ExternalInvitation retval=new ExternalInvitation();
		retval.FromUserID=o.optString("user_id");
		retval.FromUserNick=o.optString("user_nick");
		retval.FromUserPortrait=o.optString("user_portrait");
		// The number is compared against Constants.AcceptFlag values in getView to choose between
		// buttons and a status label.
		retval.AcceptStatus=o.optInt("accept_status");
		return retval;
	}
	
	public static class ExternalInvitationAdapter extends BaseAdapter {
		public ArrayList<ExternalInvitation> Data = new ArrayList<ExternalInvitation>();
		class ViewHolder {
			IMG_UserPortrait portrait;
			TextView nick;
			LinearLayout buttons;
			Button acceptBtn;
			Button ignoreBtn;
			TextView status;
		}
		
		/**
		 * The two listeners are shared by every row. Each clicked button carries the sender's user
		 * ID in its tag, which is how a listener tells rows apart.
		 */
		public ExternalInvitationAdapter(View.OnClickListener acc,View.OnClickListener ign)
		{
			super();
			_acceptListener=acc;
			_ignoreListener=ign;
		}
		public View.OnClickListener _acceptListener;
		public View.OnClickListener _ignoreListener;
		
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
		public View getView(int position, View c, ViewGroup arg2) {
			ExternalInvitation i = Data.get(position);
			ViewHolder v;
			if (c == null) {
				v = new ViewHolder();

				c = LayoutInflater.from(_Runtime.getAppContext()).inflate(
						R.layout.item_external_invitation, null);
				v.portrait=(IMG_UserPortrait)c.findViewById(R.id.item_received_invitation_portrait);
				v.nick=(TextView)c.findViewById(R.id.item_received_invitation_nick);
				v.buttons=(LinearLayout)c.findViewById(R.id.item_received_invitation_buttons);
				v.acceptBtn=(Button)c.findViewById(R.id.item_received_invitation_accept);
				v.ignoreBtn=(Button)c.findViewById(R.id.item_received_invitation_ignore);
				v.status=(TextView)c.findViewById(R.id.item_received_invitation_status);
				c.setTag(v);
			} else {
				v = (ViewHolder) c.getTag();
			}
			_Runtime.ImageLoader.setImage(v.portrait,i.FromUserPortrait);
			v.nick.setText(i.FromUserNick);
			// Only FLAG_NONE shows the buttons. Listeners and tags are set again on each call, so
			// a recycled row never keeps the previous entry's user ID.
			if (i.AcceptStatus==Constants.AcceptFlag.FLAG_NONE)
			{
				v.status.setVisibility(View.GONE);
				v.buttons.setVisibility(View.VISIBLE);
				v.acceptBtn.setOnClickListener(_acceptListener);
				v.acceptBtn.setTag(i.FromUserID);
				v.ignoreBtn.setOnClickListener(_ignoreListener);
				v.ignoreBtn.setTag(i.FromUserID);
			}
			else 
			{
				// Hiding the button bar here matters for recycled rows, which may still have it
				// visible from an earlier pending invitation.
				v.status.setVisibility(View.VISIBLE);
				v.buttons.setVisibility(View.GONE);
				// Any status other than FLAG_NONE and FLAG_ACCEPT, including unexpected values,
				// shows the ignored label.
				if (i.AcceptStatus==Constants.AcceptFlag.FLAG_ACCEPT)
					v.status.setText("已接受");
				else
					v.status.setText("已忽略");
			}
			return c;
		}

	}
}
