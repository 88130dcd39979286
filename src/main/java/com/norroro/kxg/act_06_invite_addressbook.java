/*
 * Lists the device contacts that have at least one usable mobile number or email address, and lets
 * the user invite one of them. onCreate binds an empty adapter to the list and starts
 * AsyncGetAddressBook. That task reads the contacts on a background thread into its own list, and
 * copies them into the adapter's Data only in onPostExecute. Tapping a row's invite button stores
 * the row position in selectIndex and shows a managed dialog listing that contact's addresses.
 * Picking an email sends an invitation through the server in the background, and picking a mobile
 * number opens the SMS screen. selectIndex is shared by onClick, setAddressBookDialg and the
 * dialog's item listener, so it must be set before the dialog is shown.
 */
package com.norroro.kxg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.partner.IMG_PartnerPortrait;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_06_invite_addressbook extends act_00_base implements View.OnClickListener {
	protected AddressBookFriendAdapter _adapter;
	protected MoreItemList _list;
	
	/**
	 * Address holds mobile numbers and email addresses in one list, phones first and then emails,
	 * in the order the provider returns them.
	 */
	private class AddressBookFriend {
		public String Name="";
		public ArrayList<String> Address=new ArrayList<String>();
	}
	private class AddressBookFriendAdapter extends BaseAdapter {
		public ArrayList<AddressBookFriend> Data = new ArrayList<AddressBookFriend>();
		
		public AddressBookFriendAdapter() {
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
			// Every row reports id 0, so each row button carries its position in its tag instead.
			return 0;
		}
		
		class ViewHolder {
			IMG_PartnerPortrait portrait;
			TextView nick;
			Button inviteBtn;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Data is filled by AsyncGetAddressBook in onPostExecute, just before
			// notifyDataSetChanged.
			AddressBookFriend f = Data.get(position);
			ViewHolder v;
			
			if (convertView==null) {
				v = new ViewHolder();
				convertView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_partner_friend, null);
				v.portrait = (IMG_PartnerPortrait)convertView.findViewById(R.id.partner_friend_portrait);
				v.nick = (TextView)convertView.findViewById(R.id.partner_friend_nick);
				v.inviteBtn = (Button)convertView.findViewById(R.id.partner_friend_invite_btn);
				convertView.setTag(v);
			}
			else
				v = (ViewHolder)convertView.getTag();
			
			// Contacts carry no picture here, so every bound row, recycled or new, gets the
			// default portrait.
			v.portrait.setDefaultImage();
			
			v.nick.setText(f.Name);
			v.inviteBtn.setOnClickListener(act_06_invite_addressbook.this);
			// The position is stored as an Integer and read back in onClick through String.valueOf
			// and parseInt, so row 3 becomes "3" and then 3 again.
			v.inviteBtn.setTag(position);
			
			return convertView;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_06_invite_partner);
		
		_navigator = (NavigationBar)findViewById(R.id.act_06_navigator);
		_navigator.setTitleText("邀请通讯录亲友");
		setBackButtonOnNavigator();
		
		_list = (MoreItemList)findViewById(R.id.act_06_friends);
		_adapter = new AddressBookFriendAdapter();
		_list.setAdapter(_adapter);
		
		_Runtime.addTask(new AsyncGetAddressBook().execute());
		
	}
	
	/**
	 * -1 means no row is chosen; onClick sets it and the dialog code reads it.
	 */
	private int selectIndex=-1;
	@Override
	public void onClick(View v) {
		// A missing tag becomes the text "null", which parseInt turns into the fallback -1, so no
		// dialog opens.
		selectIndex = MiscHelper.parseInt(String.valueOf(v.getTag()), -1);
		
		if (selectIndex!=-1)
			showDialog(DIALOG_ADDRESS_BOOK);
			
	}
	
	/**
	 * showDialog builds this dialog once through onCreateDialog, and onPrepareDialog runs on every
	 * show, so the address list is reloaded for each chosen row.
	 */
	protected static final int DIALOG_ADDRESS_BOOK = 0X44;
	@Override
	protected Dialog onCreateDialog(int DialogID) {
		// The base class gets the first chance to build a dialog; this method builds one only when
		// the base returns null.
		Dialog retval = super.onCreateDialog(DialogID);
		if (retval==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			switch (DialogID) {
			case DIALOG_ADDRESS_BOOK:
				builder.setTitle("选择邀请方式")
					.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.setItems(new String[]{"lalala"}, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog ad = (AlertDialog)dialog;
									// which indexes the chosen friend's Address list, because that
									// list backs the dialog's adapter.
									final String addr=(String)ad.getListView().getAdapter().getItem(which);
									AddressBookFriend f = _adapter.Data.get(selectIndex);
									final String name=f.Name;
									dialog.dismiss();
									
									// Every stored address passed either isEmail or isMobile when
									// it was loaded, so exactly one branch normally applies, and
									// the email check is made first.
									if (TextHelper.isEmail(addr)) {
										
										new BaseAsyncTask()
										.setIsEnableControl(true)
										.setIsReportFailure(true)
										.setSuccessNote("邮件邀请发送成功")
										.setAsyncProcess(new SimpleAsyncListener() {

											@Override
											public NetworkHelper.ReceiveData SimpleAsyncProcess() {
												return ExternalInvitation.sendExternalInvitation("book", addr, name);
											}}).startAsync();
									}
									else if (TextHelper.isMobile(addr)) {
										// send sms
										
										act_06_send_sms.GoThere(act_06_invite_addressbook.this, name, addr);
									}
									
								}});
				retval = builder.create();
				setAddressBookDialg(retval);
				break;
			}
		}
		return retval;
		
	}

	@Override
	protected void onPrepareDialog(int DialogID, Dialog dialog) {
		super.onPrepareDialog(DialogID, dialog);
		switch (DialogID) {
		case DIALOG_ADDRESS_BOOK:
			setAddressBookDialg(dialog);
			break;
		}
	}
	
	private void setAddressBookDialg(Dialog d) {
		AlertDialog dialog = (AlertDialog)d;
		// A dialog restored with a recreated screen has no chosen row, and its list stays empty.
		if (selectIndex < 0 || selectIndex >= _adapter.Data.size()) {
			dialog.getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.item_dialog_menu, new ArrayList<String>()));
			return;
		}
		AddressBookFriend f = _adapter.Data.get(selectIndex);
		dialog.getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.item_dialog_menu, f.Address));
		
	}
	
	/**
	 * Returns true only when the whole address book was read; found is kept apart so the adapter
	 * is changed only on the UI thread.
	 */
	private class AsyncGetAddressBook extends AsyncTask<Void, Integer, Boolean> {
		private ArrayList<AddressBookFriend> found = new ArrayList<AddressBookFriend>();
		
		@Override
		protected void onPreExecute() {
			// The footer spinner stays up until onPostExecute or onCancelled clears it.
			_list.assertFooterRefreshBegin();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean retval=true;
			boolean canSort=false;
			
			// check sort key alt
			Cursor test = null;
			// Probes whether the contacts provider has a sort_key_alt column; the selection
			// matches at most a display name, so only the column names matter. Any failure falls
			// back to the provider's default order.
			try {
				test = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						null,
						"\"display_name\"=\"fuck\"",
						null,
						null);
				String [] names=test.getColumnNames();
				for (int i=0;i<names.length;++i)
					if (names[i].equals("sort_key_alt")) {
						canSort=true;
						MiscHelper.printLog("can sort address book order by sort_key_alt");
						break;
					}
			}
			catch (Exception et) {
				canSort=false;
				MiscHelper.printError("test sort address book", et);
			}
			finally {
				if (test!=null) test.close();
			}
			
			Cursor cur=null;
			try {
				cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						null,
						null,
						null,
						canSort?ContactsContract.Contacts.SORT_KEY_ALTERNATIVE:null);
				
				if (cur.moveToFirst()) {
					int IdIndex = cur.getColumnIndex(ContactsContract.Contacts._ID);
					int nameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
					do {
						// On cancel, reading stops and onCancelled runs instead of onPostExecute,
						// so found is never shown.
						if (isCancelled()) {
							retval=false;
							break;
						}
						
						String id = cur.getString(IdIndex);
						
						// build a friend object
						AddressBookFriend f = new AddressBookFriend();
						f.Name = cur.getString(nameIndex);
						
						// read information
						Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
								null,
								null);
						if (phone.moveToFirst()) {
							do {
								// phone number...
								String p=phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// A number such as "+8613800000000" is cut to "13800000000" before
								// the isMobile check; numbers that fail the check are dropped.
								if (p.startsWith("+86"))
									p=p.substring(3);
								if (TextHelper.isMobile(p))
									f.Address.add(p);
							}
							while (phone.moveToNext());
						}
						phone.close();
						
						// email
						Cursor email = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id,
								null,
								null);
						if (email.moveToFirst()) {
							do {
								String m=email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								if (TextHelper.isEmail(m))
									f.Address.add(m);
							}
							while (email.moveToNext());
						}
						email.close();
						
						// Contacts with no usable phone or email are left out of the list.
						if (f.Address.size()>0)
							found.add(f);
						
					}
					while (cur.moveToNext());
				}
			}
			catch (Exception e) {
				MiscHelper.printError("read address book", e);
				// Any exception discards everything read so far, because onPostExecute merges
				// found only on a true result.
				retval=false;
			}
			finally {
				if (cur!=null)
					cur.close();
			}
			return retval;
		}
		
		@Override
		protected void onCancelled() {
			_list.setShowFooter(false);
			_list.setFooterRefreshComplete();
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The task runs once per onCreate, so Data starts empty and this fills it.
				_adapter.Data.addAll(found);
				_adapter.notifyDataSetChanged();
			}
			else
				MiscHelper.showNews("读取通讯录失败");
			_list.setShowFooter(false);
			_list.setFooterRefreshComplete();
		}
	}
}
