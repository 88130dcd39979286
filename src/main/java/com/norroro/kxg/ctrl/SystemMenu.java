/*
 * Slide-out navigation menu. It launches screens from its buttons and lists the user's own babies
 * as tappable rows with notification badges. The caller sets isShowing before calling showMenu,
 * which uses that flag to set the margins and, while showing, to load the baby list and refresh
 * the follow and message badges. The baby list is built once, either straight from the local cache
 * or after an AsyncTask fetch that fills the cache. Clicks do nothing unless isShowing is true.
 */
package com.norroro.kxg.ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.act_04_create_baby;
import com.norroro.kxg.act_05_invite;
import com.norroro.kxg.act_07_personal_setting;
import com.norroro.kxg.act_08_more_option;
import com.norroro.kxg.act_09_message;
import com.norroro.kxg.act_11_baby_path;
import com.norroro.kxg.act_16_baby_list;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 系統Menu模塊
 * 
 */
public class SystemMenu extends ViewGroup implements View.OnClickListener
{
	private Context _context;
	private View _view;

	/**
	 * Set from outside; showMenu and both click handlers read it to decide whether to act.
	 */
	public boolean isShowing = false;

	private Noti _notiFollow;
	private Noti _notiMessage;

	private LinearLayout _babiesPlaceholder;
	private RelativeLayout _loadBabiesProgress;
	/**
	 * Stays null until initialMyBabies runs, so the list is built at most once per successful
	 * load. It maps a baby ID to its menu row.
	 */
	private HashMap<String, BabyListOnMenu> _babies = null;

	public SystemMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_context = context;

		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_system_menu, null);
		addView(_view);

		_view.findViewById(R.id.system_menu_btn_mybaby).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_create).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_follow).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_invite).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_notify).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_config).setOnClickListener(this);
		_view.findViewById(R.id.system_menu_btn_more).setOnClickListener(this);

		_babiesPlaceholder = (LinearLayout) _view.findViewById(R.id.system_menu_mybabies_placeholder);
		_loadBabiesProgress = (RelativeLayout) _view.findViewById(R.id.system_menu_mybabies_refresh);

		_notiFollow = (Noti) _view.findViewById(R.id.system_menu_follow_noti);
		_notiMessage = (Noti) _view.findViewById(R.id.system_menu_notify_noti);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		_view.layout(0, 0, right - left, bottom - top); // 布局的位置
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)); // 重要语句，要不然控件显示不会出来
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The badges are refreshed on every show. The baby list is loaded only while it is still null,
	 * and from the network only when no sync state has been saved under "babylist_my".
	 */
	public void showMenu()
	{
		changeLayoutWhenShow();

		if (isShowing)
		{
			if (_babies == null)
			{
				_babiesPlaceholder.setVisibility(VISIBLE);
				_loadBabiesProgress.setVisibility(VISIBLE);

				SyncState state = new SyncState("babylist_my");
				if (state.getSyncState().length() == 0)
					_Runtime.addTask(new AsyncGetBabyList().execute());
				else
					initialMyBabies();
			}

			_notiFollow.setNewNotification(_Runtime.MSG.FollowBabyMessage.size() > 0);
			_notiMessage.setNewNotification(_Runtime.MSG.getTotalMessageNumber() > 0);
		}
	}

	/**
	 * Needs FrameLayout.LayoutParams from the parent. While showing, the right margin is the
	 * screen width minus leave_width_dimen; for example, 480 pixels with a dimension of 80 gives a
	 * right margin of 400. When hidden, all margins are zero.
	 */
	private void changeLayoutWhenShow()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

		if (isShowing)
		{
			params.gravity = Gravity.LEFT;
			params.setMargins(0, 0, MiscHelper.CurrentWidthInPixel
					- _context.getResources().getDimensionPixelSize(R.dimen.leave_width_dimen), 0);
		}
		else
			params.setMargins(0, 0, 0, 0);

		setLayoutParams(params);
	}

	@Override
	public void onClick(View v)
	{
		// Activity act = (Activity)_context;
		if (isShowing)
		{
			// The context must be an Activity, because it is used to start screens and override
			// transitions.
			Activity act = (Activity)_context;

			switch (v.getId())
			{
				case R.id.system_menu_btn_mybaby:
					// The "my baby" header returns before the transition and clearActivity. Any
					// other id, including unmatched ones, reaches them.
					return;

				case R.id.system_menu_btn_create:
					act_04_create_baby.GoThere(act, null);
					break;

				case R.id.system_menu_btn_follow:
					act_16_baby_list.GoThere(act, _Runtime.User.UserID, "", false);
					break;

				case R.id.system_menu_btn_invite:
					act_05_invite.GoThere(act);
					break;

				case R.id.system_menu_btn_notify:
					act_09_message.GoThere(act, -1);
					break;

				case R.id.system_menu_btn_config:
					act.startActivity(new Intent(_Runtime.getAppContext(), act_07_personal_setting.class));
					break;

				case R.id.system_menu_btn_more:
					act.startActivity(new Intent(_Runtime.getAppContext(), act_08_more_option.class));
					break;
			}

			act.overridePendingTransition(R.anim.slide_in_right, R.anim.stand_there);
			_Runtime.clearActivity();
		}
	}

	/**
	 * Builds one row per baby in the local cache, tags each row with its Baby so babyListener can
	 * open it, and records the row in _babies. If two babies share an ID, both rows are added but
	 * the map keeps only the later one. An empty cache hides the whole placeholder, progress view
	 * included.
	 */
	private void initialMyBabies()
	{
		ArrayList<Baby> bb = new ArrayList<Baby>();
		// Items from an earlier build are removed first; the progress view stays as the first
		// child.
		_babiesPlaceholder.removeViews(1, _babiesPlaceholder.getChildCount() - 1);
		_babies = new HashMap<String, BabyListOnMenu>();

		Baby.GetMyBabiesFromLocalCache(bb);

		if (bb.isEmpty())
			_babiesPlaceholder.setVisibility(GONE);
		else
		{
			_babiesPlaceholder.setVisibility(VISIBLE);
			// The progress view is hidden only once there are rows to show.
			_loadBabiesProgress.setVisibility(GONE);

			for (Baby b : bb)
			{
				BabyListOnMenu item = new BabyListOnMenu();
				item.SELF = LayoutInflater.from(_context).inflate(R.layout.item_baby_list_on_menu, null);
				item.portrait = (IMG_BabyPortrait) item.SELF.findViewById(R.id.baby_list_on_menu_protrait);
				item.nick = (TextView) item.SELF.findViewById(R.id.baby_list_on_menu_nick);
				item.notification = (Noti) item.SELF.findViewById(R.id.baby_list_on_menu_noti);

				_babiesPlaceholder.addView(item.SELF);

				_Runtime.ImageLoader.setImage(item.portrait, b.BabyPortrait);
				item.nick.setText(b.BabyNick);
				item.notification.setNewNotification(_Runtime.MSG.MyBabyMessage.contains(b.BabyID));

				_babies.put(b.BabyID, item);
				item.SELF.setOnClickListener(babyListener);
				item.SELF.setTag(b);
			}
		}
	}

	private OnClickListener babyListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (isShowing)
			{
				Activity act = (Activity) _context;
				act_11_baby_path.GoThere(act, (Baby) v.getTag());

				act.overridePendingTransition(R.anim.slide_in_right, R.anim.stand_there);
				_Runtime.clearActivity();
			}
		}
	};

	/**
	 * Fetches babies the user owns or can edit, passing the saved sync date so the server can tell
	 * what changed.
	 */
	private class AsyncGetBabyList extends AsyncTask<Void, Integer, NetworkHelper.ReceiveData>
	{
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params)
		{
			SyncState state = new SyncState("babylist_my");
			String syncdate = state.getSyncState();

			return Baby.getBabyListByUser(_Runtime.User.UserID, new int[] { Constants.Permission.OWNER, Constants.Permission.EDITOR }, syncdate);
		}

		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result)
		{
			// onPostExecute runs on the UI thread, so it can rebuild the views directly. On
			// failure _babies stays null, so the next showMenu tries again.
			if (result.isSuccess)
			{
				Baby.processLocalCacheBabyList(result);

				initialMyBabies();
			}
			else
			{
				MiscHelper.showNews(result.ReceiveNote);
				_babiesPlaceholder.setVisibility(GONE);
			}
		}
	}

	/**
	 * Holds the views of one baby row so each row's badge can be reached through _babies.
	 */
	class BabyListOnMenu
	{
		View SELF;
		IMG_BabyPortrait portrait;
		TextView nick;
		Noti notification;
	}
}
