/*
 * Shows a pull-to-refresh list of babies for a given user, either that user's own babies or the
 * ones they follow. GoThere packs the user ID, nickname and flag into intent extras. onCreate
 * reads them back, picks the title and navigator button, builds the adapter and starts the first
 * load. OnRefresh starts AsyncGetBabyList, whose result is merged into the adapter's Data and then
 * ends the refresh indicator. Tapping a row opens a profile or a path screen depending on the
 * baby's permission.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.PullToRefreshList;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_16_baby_list extends act_00_base implements MoreItemList.OnRefreshListener {
	private boolean _isOwnAndEdit;
	private String _userID;
	private String _userNick;

	/**
	 * The extra keys "uid", "unk" and "his" must match those read in initialParameters.
	 */
	public static void GoThere(Activity from, String userid, String usernick, boolean ownandedit) {
		Intent i = new Intent(_Runtime.getAppContext(), act_16_baby_list.class);
		Bundle d = new Bundle();
		d.putString("uid", userid);
		d.putString("unk", usernick);
		d.putBoolean("his", ownandedit);
		from.startActivity(i.putExtras(d));
	}

	private void initialParameters() {
		_userID = getIntent().getExtras().getString("uid");
		_userNick = getIntent().getExtras().getString("unk");
		_isOwnAndEdit = getIntent().getExtras().getBoolean("his");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_16_baby_list);

		initialParameters();

		_navigator = (NavigationBar) findViewById(R.id.act_16_navigator);

		String title;
		if (_isOwnAndEdit)
			title = "的宝宝";
		else
			title = "关注的宝宝";

		// Viewing your own list gives a "我" prefix and the system menu, while another user's list
		// gets their nickname and a back button.
		if (_userID.equals(_Runtime.User.UserID)) {
			title = "我" + title;
			setSystemMenuOnNavigator();
		} else {
			title = _userNick + title;
			setBackButtonOnNavigator();
		}

		_navigator.setTitleText(title);

		_list = (PullToRefreshList) findViewById(R.id.act_16_babies);
		_adapter = new Baby.BabyListAdapter(_userID.equals(_Runtime.User.UserID));
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(shortClickListener);
		_list.setOnRefreshListener(this);

		// The first load passes false, so no rows are cleared before it.
		OnRefresh(false);
	}

	private Baby.BabyListAdapter _adapter;
	protected PullToRefreshList _list;

	@Override
	public void OnRefresh(boolean isUpSide) {
		// While a load is running, a new pull only closes its indicator, so requests never
		// overlap.
		if (!isLoading()) {
			if (isUpSide) {
				// A pull from the top empties the rows first, so the reply replaces the list
				// instead of being appended to it.
				_adapter.Data.clear();
				_adapter.notifyDataSetChanged();
			}

			new AsyncGetBabyList(isUpSide).setIsEnableControl(false).startAsync();

			_list.assertRefreshBegin(isUpSide);
		} else
			_list.setRefreshComplete(isUpSide);
	}

	private class AsyncGetBabyList extends act_00_base.BaseAsyncTask {
		public AsyncGetBabyList(boolean isup) {
			super();
			_isup = isup;
		}

		private boolean _isup;

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// The own-and-edit flag requests type codes 0 and 1, and otherwise only code 2.
			int[] types;
			if (_isOwnAndEdit)
				types = new int[] { 0, 1 };
			else
				types = new int[] { 2 };

			return Baby.getBabyListByUser(_userID, types, null);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task still has to end the refresh indicator it started.
			_list.setRefreshComplete(_isup);
		}

		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result) {
			if (result.isSuccess) {
				Baby.processBabyListByReceived(_adapter.Data, result);
				_adapter.notifyDataSetChanged();

				_list.setShowFooter(false);
			} else
				MiscHelper.showNews(result.ReceiveNote);

			_list.setRefreshComplete(_isup);
		}
	}

	private AdapterView.OnItemClickListener shortClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Baby b = (Baby) parent.getItemAtPosition(position);

			if (b != null) {
				// Visitors get the profile screen, and any other permission opens the path screen.
				if (b.MyPermission == Constants.Permission.VISITOR)
					act_12_baby_profile.GoThere(act_16_baby_list.this, b);
				else
					act_11_baby_path.GoThere(act_16_baby_list.this, b);
			}
		}
	};
}
