/*
 * Shows the user's messages in four tabs (system, post, friend and mail) that share one
 * pull-to-refresh list. Checking a radio button moves the tab highlight, installs a new adapter
 * for that tab and starts AsyncRefresh. AsyncRefresh fetches into a copy of the adapter's list,
 * swaps it in on success and clears that tab's unread count. Clicks and long clicks store the row
 * in _tempIndex and open dialogs whose menus are built from that row; menu choices open profile,
 * post, gift or conversation screens. Background tasks answer relation requests and delete mail
 * threads. All of these read _lastCheck and _tempIndex, so both must match the adapter now
 * installed.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.Noti;
import com.norroro.kxg.ctrl.PullToRefreshList;
import com.norroro.kxg.ds.ContentMessage;
import com.norroro.kxg.ds.ContentMessage.ContentMessageAdapter;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Mail;
import com.norroro.kxg.ds.Mail.MailMessageAdapter;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.RelationMessage;
import com.norroro.kxg.ds.RelationMessage.RelationMessageAdapter;
import com.norroro.kxg.ds.SystemMessage;
import com.norroro.kxg.ds.SystemMessage.SystemMessageAdapter;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper.ReceiveData;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

/**
 * Handles the tab radio group, pull-to-refresh callbacks and list clicks for the message screen.
 */
public class act_09_message extends act_00_base implements
		RadioGroup.OnCheckedChangeListener, MoreItemList.OnRefreshListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_CHANGE_RELATION = 0xea1c;
	protected static final int DIALOG_DELETE_MAIL = 0xea1b;
	protected static final int DIALOG_RELATION_MENU = 0xea1d;
	protected static final int DIALOG_SYSTEM_MENU = 0xea1e;
	protected static final int DIALOG_CONTENT_MENU = 0xea1f;

	/**
	 * Adapter for the current tab, replaced on every tab change; the code casts it to the tab's
	 * adapter type based on _lastCheck.
	 */
	private BaseAdapter _adapter = null;
	/**
	 * Index of the current tab (0 to 3), or -1 before the first tab is checked; it picks which
	 * adapter cast and which click behaviour applies.
	 */
	private int _lastCheck = -1;
	protected ImageView _itemBG;
	protected RadioGroup _radios;
	protected PullToRefreshList _list;
	protected Noti _notiSystem;
	protected Noti _notiPost;
	protected Noti _notiFriend;
	protected Noti _notiMail;

	/**
	 * Starts this screen with firstCheck stored as an extra, which onCreate reads to choose the
	 * first tab.
	 */
	public static void GoThere(Activity from, int firstCheck) {
		Intent i = new Intent(_Runtime.getAppContext(), act_09_message.class);
		Bundle d = new Bundle();
		d.putInt("firstCheck", firstCheck);

		from.startActivity(i.putExtras(d));
	}

	/** The tab to open: 0 system, 1 post, 2 friend, 3 mail; any other value opens the system tab. */
	private int _firstCheck = -1;

	private void initialParameters() {
		// A missing extra gives -1, which onCreate maps to the system tab.
		_firstCheck = getIntent().getIntExtra("firstCheck", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_09_message);

		initialParameters();
		this._navigator = (NavigationBar) findViewById(R.id.act_09_navigator);
		setSystemMenuOnNavigator();

		this._itemBG = (ImageView) findViewById(R.id.act_09_tab_bg);
		this._radios = (RadioGroup) findViewById(R.id.act_09_radio_group);
		// The listener is attached before the check at the end of onCreate, so that first check
		// fires onCheckedChanged and loads the first tab.
		_radios.setOnCheckedChangeListener(this);

		this._notiSystem = (Noti) findViewById(R.id.act_09_noti_system);
		this._notiPost = (Noti) findViewById(R.id.act_09_noti_post);
		this._notiFriend = (Noti) findViewById(R.id.act_09_noti_friend);
		this._notiMail = (Noti) findViewById(R.id.act_09_noti_mail);
		setNotification();

		this._list = (PullToRefreshList) findViewById(R.id.act_09_message_list);
		_list.setOnRefreshListener(this);
		_list.setOnItemClickListener(this);
		_list.setOnItemLongClickListener(this);

		int[] tabs = { R.id.act_09_radio_system, R.id.act_09_radio_post, R.id.act_09_radio_friend, R.id.act_09_radio_mail };
		// Picks the radio id for _firstCheck when it is 0 to 3; for example 2 checks the friend
		// tab and 7 or -1 checks the system tab.
		_radios.check(_firstCheck >= 0 && _firstCheck < tabs.length ? tabs[_firstCheck] : R.id.act_09_radio_system);
	}
	
	/**
	 * Copies the four unread counters from _Runtime.MSG onto the tab badges; it runs at startup
	 * and after each successful refresh zeroes one counter.
	 */
	private void setNotification() {
		_notiSystem.setNumber(_Runtime.MSG.SystemMessageCount);
		_notiPost.setNumber(_Runtime.MSG.ContentMessageCount);
		_notiFriend.setNumber(_Runtime.MSG.RelationMessageCount);
		_notiMail.setNumber(_Runtime.MSG.MailMessageCount);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.act_09_radio_system:
			_navigator.setTitleText("系统消息");
			// The tab index is set before the adapter is swapped and the refresh starts, because
			// AsyncRefresh and the click handlers read _lastCheck to cast _adapter.
			MoveTabItemToIndex(0);
			_adapter = new SystemMessage.SystemMessageAdapter();
			break;
		case R.id.act_09_radio_post:
			_navigator.setTitleText("成长记录消息");
			MoveTabItemToIndex(1);
			_adapter = new ContentMessage.ContentMessageAdapter();
			break;
		case R.id.act_09_radio_friend:
			_navigator.setTitleText("亲友消息");
			MoveTabItemToIndex(2);
			// Only the friend tab's adapter takes the accept and ignore button listeners.
			_adapter = new RelationMessage.RelationMessageAdapter(_acceptListener, _ignoreListener);
			break;
		case R.id.act_09_radio_mail:
			_navigator.setTitleText("私  信");
			MoveTabItemToIndex(3);
			_adapter = new Mail.MailMessageAdapter();
			break;
		// An unknown id returns before any adapter or refresh change.
		default:
			return;
		}

		_list.setAdapter(_adapter);
		_list.invalidateViews();
		// Each tab change reloads from an empty new adapter with isUpSide false, so the data is
		// not cleared again.
		OnRefresh(false);
	}

	@Override
	public void OnRefresh(boolean isUpSide) {
		// Does nothing while the inherited _isLoading flag is set.
		if (!_isLoading) {
			new AsyncRefresh(isUpSide).startAsync();
		}
	}

	/**
	 * Row shared between the click handlers, dialogs and async tasks: a list position for the
	 * menus and for mail deletion, but an index into the relation adapter's Data when set from an
	 * accept or ignore button tag.
	 */
	private int _tempIndex = -1;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Behaviour depends on the current tab, not on the row's type alone.
		switch (_lastCheck) {
		case 0: {
			Object systemItem = parent.getItemAtPosition(position);
			if (systemItem != null && systemItem instanceof SystemMessage) {
				SystemMessage m = (SystemMessage) systemItem;
				// Read-only system messages open no menu.
				if (m.MessageType != SystemMessage.TYPE_READ_ONLY) {
					_tempIndex = position;
					showDialog(DIALOG_SYSTEM_MENU);
				}
			}
			break;
		}

		case 1:
			Object contentItem = parent.getItemAtPosition(position);
			if (contentItem != null && contentItem instanceof ContentMessage) {
				_tempIndex = position;
				showDialog(DIALOG_CONTENT_MENU);
			}
			break;

		case 2:
			Object obj = parent.getItemAtPosition(position);
			if (obj != null && obj instanceof RelationMessage) {
				_tempIndex = position;
				showDialog(DIALOG_RELATION_MENU);
			}
			break;

		case 3: {
			// On the mail tab a Mail row opens the conversation with its sender, whose fields are
			// copied into a Friend; the header and footer rows open nothing.
			Object mailItem = parent.getItemAtPosition(position);
			if (mailItem instanceof Mail) {
				Mail m = (Mail) mailItem;
				Friend f = new Friend();
				f.UserID = m.FromUserID;
				f.UserNick = m.FromUserNick;
				f.UserPortrait = m.FromUserPortrait;
				act_09_private_mail.GoThere(this, f);
			}

			break;
		}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Only Mail rows on the mail tab react to a long press; returning true consumes it, so no
		// click follows.
		if (_lastCheck == 3) {
			Object obj = parent.getItemAtPosition(position);
			if (obj != null && obj instanceof Mail) {
				_tempIndex = position;
				showDialog(DIALOG_DELETE_MAIL);
				return true;
			}
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int DialogID) {
		// A dialog is built here only when the base class returns none for this id; unknown ids
		// return null.
		Dialog retval = super.onCreateDialog(DialogID);
		if (retval == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			switch (DialogID) {
			case DIALOG_DELETE_MAIL:
				builder.setMessage("确定要删除与此人所有的私信吗？")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										// The dialog is dismissed first; the delete then runs in
										// the background on the row saved in _tempIndex.
										new AsyncDeleteMail().startAsync();
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				retval = builder.create();
				break;

			case DIALOG_CHANGE_RELATION:
				builder.setMessage("去设置TA与宝宝的关系吧")
						.setCancelable(false)
						.setPositiveButton("好的",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										// Here _tempIndex is the adapter index set from the accept
										// button tag, so Data is read directly rather than through
										// the list.
										RelationMessageAdapter adpRelation = (RelationMessageAdapter) _adapter;
										RelationMessage m = adpRelation.Data
												.get(_tempIndex);
										Relation r = new Relation();
										r.BabyID = m.theBaby.BabyID;
										r.UserID = m.theUser.UserID;
										// Reader permission and a fixed relation label are given
										// as the starting values for the change-relation screen.
										r.UserPermission = Constants.Permission.READER;
										r.UserRelation = "亲友";

										act_18_change_relation.GoThere(act_09_message.this, r);
									}
								})
						.setNegativeButton("再说",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				retval = builder.create();
				break;

			case DIALOG_RELATION_MENU:
				builder.setTitle("请选择")
						.setItems(new String[] { "hahaha" },
								relationMenuListener)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				retval = builder.create();
				setRelationMenu(retval);
				break;

			case DIALOG_SYSTEM_MENU:
				builder.setTitle("请选择")
						.setItems(new String[] { "hahaha" }, systemMenuListener)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				retval = builder.create();
				setSystemMenu(retval);
				break;

			case DIALOG_CONTENT_MENU:
				// The title list is built from the post message saved in _tempIndex;
				// onPrepareDialog rebuilds it for later rows.
				ContentMessage mc = (ContentMessage)_list.getItemAtPosition(_tempIndex);
				builder.setTitle("请选择")
						.setItems(new String[] { "查看原贴", "查看" + mc.mainComment.UserNick }, contentMenuListener)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				retval = builder.create();
				break;
			}
		}
		return retval;
	}

	private DialogInterface.OnClickListener contentMenuListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Item 0 opens the parent post, when the message has one, and item 1 opens the comment
			// author's profile.
			ContentMessage mc = (ContentMessage)_list.getItemAtPosition(_tempIndex);
			
			if (which == 0 && mc.parentPost != null) {
				act_15_view_post.GoThere(act_09_message.this, mc.parentPost, Constants.Permission.READER);
			} else if (which == 1) {
				Friend f = new Friend();
				f.UserID = mc.mainComment.UserID;
				f.UserNick = mc.mainComment.UserNick;
				f.UserPortrait = mc.mainComment.UserPortrait;
				act_17_user_profile.GoThere(act_09_message.this, f);
			}
		}
	};
	
	private DialogInterface.OnClickListener systemMenuListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The chosen index maps to different targets by message type: for birthday messages 0
			// opens the baby and 1 opens the gift screen; for other types 0 opens the user and 1
			// opens the baby, except for invite-accept messages.
			SystemMessage m = (SystemMessage) _list.getItemAtPosition(_tempIndex);
			if (m.MessageType == SystemMessage.TYPE_BIRTHDAY) {
				if (which == 0) {
					act_12_baby_profile.GoThere(act_09_message.this, m.theBaby);
				} else if (which == 1) {
					act_10_new_gift.GoThere(act_09_message.this, m.theBaby.BabyID, m.theBaby.BabyNick, true);
				}
			} else {
				if (which == 0) {
					act_17_user_profile.GoThere(act_09_message.this, m.theUser);
				} else if (which == 1) {
					if (m.MessageType != SystemMessage.TYPE_INVITE_ACCEPT) {
						act_12_baby_profile.GoThere(act_09_message.this, m.theBaby);
					}
				}
			}
		}
	};

	private DialogInterface.OnClickListener relationMenuListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Item 0 always opens the user's profile; item 1 exists only in the invitation menu
			// and opens the baby's profile.
			RelationMessage m = (RelationMessage) _list
					.getItemAtPosition(_tempIndex);

			if (which == 0) {
				act_17_user_profile.GoThere(act_09_message.this, m.theUser);
			} else if (which == 1) {
				if (m.Type == RelationMessage.RelationMessageType.INVITATION) {
					act_12_baby_profile.GoThere(act_09_message.this, m.theBaby);
				}
			}
		}
	};

	/**
	 * showDialog reuses the Dialog built by onCreateDialog, so the relation, system and content
	 * menus are rebuilt here on every show to match the item at _tempIndex.
	 */
	@Override
	protected void onPrepareDialog(int DialogID, Dialog dialog) {
		super.onPrepareDialog(DialogID, dialog);
		switch (DialogID) {
		case DIALOG_RELATION_MENU:
			setRelationMenu(dialog);
			break;
		case DIALOG_SYSTEM_MENU:
			setSystemMenu(dialog);
			break;
		case DIALOG_CONTENT_MENU:
			ContentMessage mc = (ContentMessage) _list.getItemAtPosition(_tempIndex);
			((AlertDialog) dialog).getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
					new String[] { "查看原贴", "查看" + mc.mainComment.UserNick }));
			break;
		}
	}

	private View.OnClickListener _acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's tag is parsed as the row's index in the adapter's Data; -1 starts no
			// request.
			_tempIndex = MiscHelper.parseInt(String.valueOf(v.getTag()), -1);
			if (_tempIndex != -1) {
				new AsyncHandleInvitation(true).startAsync();
			}
		}
	};
	
	private View.OnClickListener _ignoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_tempIndex = MiscHelper.parseInt(String.valueOf(v.getTag()), -1);
			if (_tempIndex != -1) {
				new AsyncHandleInvitation(false).startAsync();
			}
		}
	};

	/**
	 * Chooses menu items by the literal message type of the row at _tempIndex; other types leave
	 * the list as it was built.
	 */
	private void setSystemMenu(Dialog d) {
		AlertDialog dialog = (AlertDialog) d;
		SystemMessage m = (SystemMessage) _list.getItemAtPosition(_tempIndex);

		switch (m.MessageType) {
		// Type 1 has the same two items as the birthday branch of systemMenuListener.
		case 1:
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theBaby.BabyNick, "赠送生日礼物" }));
			break;
		case 2:
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theUser.UserNick }));
			break;
		case 3:
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theUser.UserNick,
									"查看" + m.theBaby.BabyNick }));
			break;
		case 4:
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theUser.UserNick,
									"查看" + m.theBaby.BabyNick }));
			break;
		}
	}

	private void setRelationMenu(Dialog d) {
		AlertDialog dialog = (AlertDialog) d;
		RelationMessage m = (RelationMessage) _list.getItemAtPosition(_tempIndex);

		// Applications get a one-item menu with only the user; other types also offer the baby.
		if (m.Type == RelationMessage.RelationMessageType.APPLICATON) {
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theUser.UserNick }));
		} else {
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(this, R.layout.item_dialog_menu,
							new String[] { "查看" + m.theUser.UserNick,
									"查看" + m.theBaby.BabyNick }));
		}
	}

	private void MoveTabItemToIndex(int index) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _itemBG
				.getLayoutParams();
		// Places the highlight at 80 density-independent pixels per tab; for example, index 3 at
		// density 2.0 gives a left margin of 480 px.
		params.leftMargin = (int) (index * 80 * MiscHelper.CurrentDensity);
		_itemBG.setLayoutParams(params);

		// The first placement has no previous tab, so it jumps without animating.
		if (_lastCheck != -1) {
			// Each tab step is a quarter of the parent width. Moving from tab 0 to tab 2 gives
			// 0.5, so the highlight starts half the parent width to the left of its new margin and
			// slides right to it.
			float distance = (index - _lastCheck) * 0.25f;

			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -distance,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0);
			anim.setDuration(300);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			// The view's real position already comes from the new margin, so the animation is not
			// kept after it ends.
			anim.setFillAfter(false);
			_itemBG.startAnimation(anim);
		}

		_lastCheck = index;
	}

	private class AsyncHandleInvitation extends BaseAsyncTask {

		private RelationMessage m;
		private boolean isAccept;

		public AsyncHandleInvitation(boolean accept) {
			isAccept = accept;
		}

		@Override
		protected ReceiveData doInBackground(Void... params) {
			RelationMessageAdapter adpRelation = (RelationMessageAdapter) _adapter;
			// The message is read on the background thread from the current adapter at _tempIndex,
			// which the button listener set.
			m = adpRelation.Data.get(_tempIndex);
			return (m.Type == RelationMessage.RelationMessageType.INVITATION ? RelationMessage.HandleInternalInvitation(
					m.theBaby.BabyID, isAccept) : RelationMessage
					.HandleApplication(m.theUser.UserID, m.theBaby.BabyID,
							isAccept));
		}

		@Override
		protected void onSuccess(ReceiveData result) {
			// Status 1 marks an accepted request and 2 an ignored one; the adapter is refreshed to
			// redraw the row.
			m.AcceptStatus = isAccept ? 1 : 2;
			_adapter.notifyDataSetChanged();

			if (m.Type == RelationMessage.RelationMessageType.APPLICATON && isAccept) {
				// Only an accepted application prompts the user to set the new relation.
				showDialog(DIALOG_CHANGE_RELATION);
			}
		}
	};

	private class AsyncDeleteMail extends BaseAsyncTask {

		private Mail m;

		@Override
		protected ReceiveData doInBackground(Void... params) {
			// The Mail object is kept so onSuccess can remove that object, even if positions
			// change meanwhile.
			m = (Mail) _list.getItemAtPosition(_tempIndex);
			return m.DeleteMessage();
		}

		@Override
		protected void onSuccess(ReceiveData result) {
			MailMessageAdapter adpMail = (MailMessageAdapter) _adapter;
			adpMail.Data.remove(m);
			adpMail.notifyDataSetChanged();
		}
	}

	private class AsyncRefresh extends BaseAsyncTask {

		private boolean _isup;
		/**
		 * Working copy of the adapter's list, filled in the background and swapped into the
		 * adapter on success.
		 */
		private ArrayList<Object> temp = null;

		public AsyncRefresh(boolean isUpside) {
			_isup = isUpside;
			// The constructor runs on the calling thread. A pull from the top first empties the
			// current tab's data and redraws, so the fetch starts from an empty list.
			if (_isup && _adapter != null) {
				switch (_lastCheck) {
				case 0:
					((SystemMessageAdapter) _adapter).Data.clear();
					break;
				case 1:
					((ContentMessageAdapter) _adapter).Data.clear();
					break;
				case 2:
					((RelationMessageAdapter) _adapter).Data.clear();
					break;
				case 3:
					((MailMessageAdapter) _adapter).Data.clear();
					break;
				}
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			enableControlsWhenAsync(false);
			_list.assertRefreshBegin(_isup);
		}

		@Override
		protected ReceiveData doInBackground(Void... params) {
			ReceiveData data = null;
			switch (_lastCheck) {
			// The background work gets a clone of the adapter's list, so the list the adapter
			// shows is not touched on this thread.
			case 0:
				temp = (ArrayList<Object>) ((SystemMessageAdapter) _adapter).Data
						.clone();
				data = SystemMessage.GetMessage(temp);
				break;
			case 1:
				temp = (ArrayList<Object>) ((ContentMessageAdapter) _adapter).Data
						.clone();
				data = ContentMessage.GetMessage(temp);
				break;
			case 2:
				temp = (ArrayList<Object>) ((RelationMessageAdapter) _adapter).Data
						.clone();
				data = RelationMessage.GetRelationMessage(temp);
				break;
			case 3:
				temp = (ArrayList<Object>) ((MailMessageAdapter) _adapter).Data
						.clone();
				data = Mail.GetMessage(temp);
				break;
			}
			return data;
		}

		@Override
		protected void onCancelled() {
			_list.setRefreshComplete(_isup);
			enableControlsWhenAsync(true);
		}

		@Override
		protected void onPostExecute(ReceiveData result) {
			if (result != null) {
				if (result.isSuccess) {
					switch (_lastCheck) {
					case 0:
						// On success the tab's unread counter is zeroed, and the adapter gets
						// another clone of temp in place of its old list.
						_Runtime.MSG.SystemMessageCount = 0;
						SystemMessageAdapter adpSystem = (SystemMessageAdapter) _adapter;
						adpSystem.Data = null;
						adpSystem.Data = (ArrayList) temp.clone();
						break;
					case 1:
						_Runtime.MSG.ContentMessageCount = 0;
						ContentMessageAdapter adpContent = (ContentMessageAdapter) _adapter;
						adpContent.Data = null;
						adpContent.Data = (ArrayList) temp.clone();
						break;
					case 2:
						_Runtime.MSG.RelationMessageCount = 0;
						RelationMessageAdapter adpRelation = (RelationMessageAdapter) _adapter;
						adpRelation.Data = null;
						adpRelation.Data = (ArrayList) temp.clone();
						break;
					case 3:
						_Runtime.MSG.MailMessageCount = 0;
						MailMessageAdapter adpMail = (MailMessageAdapter) _adapter;
						adpMail.Data = null;
						adpMail.Data = (ArrayList) temp.clone();
						break;
					}
					temp = null;

					_adapter.notifyDataSetChanged();
					if (!_isup) {
						// For a load from the bottom, the footer is shown only when intParams
						// equals 15.
						_list.setShowFooter(result.intParams == 15 ? true : false);
					}
					
					setNotification();
					_navigator.NotificationIcon.setNumber(_Runtime.MSG.getTotalNotificationNumber());
				} else {
					// A failed result shows its ReceiveNote; a null result changes no data.
					MiscHelper.showNews(result.ReceiveNote);
				}
			}

			// The refresh indicator and controls are restored on every outcome, as they also are
			// in onCancelled.
			_list.setRefreshComplete(_isup);
			enableControlsWhenAsync(true);
		}
	}
}
