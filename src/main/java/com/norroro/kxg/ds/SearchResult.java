/*
 * Runs a nickname search on the server, turns each result into either a user or a baby entry, and
 * shows the entries in a list with a separate row layout for each kind. SearchNick replaces the
 * caller's list only on success and keeps just user and baby results. That filter keeps every
 * ResultType within the two view types the adapter declares. getView picks the layout by
 * ResultType and delegates to a setter that either creates the row's view holder or reuses the
 * existing one.
 */
package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper.ReceiveData;
import com.norroro.kxg.util.NetworkHelper.SendData;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索结果。
 *
 */
public class SearchResult {

	public static final int TYPE_USER = 0;// 用户
	public static final int TYPE_BABY = 1;// BABY

	public int ResultType = -1;
	public Baby theBaby = null;
	public Friend theUser = null;

	// ////////////////////////////////////////////////////////////////////////

	private static SearchResult FillEntityFromNetworkReceive(JSONObject m) {
		SearchResult r = new SearchResult();
		// The type arrives as text and -1 is passed as the fallback; -1 matches neither constant,
		// so such a result keeps both entity fields null.
		r.ResultType = MiscHelper.parseInt(m.optString("type"), -1);
		if (r.ResultType == TYPE_USER) {
			r.theUser = Friend.FillEntityFromNetworkReceive(m);
		} else if (r.ResultType == TYPE_BABY) {
			r.theBaby = Baby.FillDataByNetworkReceived(m);
		}
		return r;
	}

	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 按昵称查找。
	 * 
	 * @param ret
	 * @param skey
	 * @return
	 */
	public static ReceiveData SearchNick(ArrayList<SearchResult> ret,
			String skey) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "search";
		send.OtherParams.put("nick_key", skey);
		ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		if (retval.isSuccess) {
			// The list is cleared only on success, so a failed request leaves the previous results
			// in place.
			ret.clear();
			JSONArray a = retval.ReceiveJSON.optJSONArray("results");
			if (a != null) {
				int len = a.length();
				for (int i = 0; i < len; i++) {
					JSONObject json = a.optJSONObject(i);
					if (json != null) {
						// Only users and babies are listed; the adapter has no row for any other
						// type.
						SearchResult r = FillEntityFromNetworkReceive(json);
						if (r.ResultType == TYPE_USER || r.ResultType == TYPE_BABY)
							ret.add(r);
					}
				}
			}
		}
		return retval;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////

	public static class SearchResultListAdapter extends BaseAdapter {

		public ArrayList<SearchResult> Data = new ArrayList<SearchResult>();

		@Override
		public int getViewTypeCount() {
			// There are two view types, one per layout. getItemViewType returns ResultType
			// directly, so each listed value must be 0 or 1, which SearchNick ensures.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return Data.get(position).ResultType;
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
		public View getView(int position, View convertView, ViewGroup parent) {

			SearchResult r = Data.get(position);
			if (r.ResultType == TYPE_USER) {
				// The list view recycles rows by view type, so a non-null convertView here was
				// inflated from this same layout and already carries the matching holder.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(_Runtime
							.getAppContext());
					convertView = inflater
							.inflate(R.layout.item_search_user_list, null);
					// isCreate tells the setter whether to build and attach a new holder or to
					// read the one already stored in the tag.
					this.setUserView(r, convertView, position, true);
				} else {
					this.setUserView(r, convertView, position, false);
				}
			} else if (r.ResultType == TYPE_BABY) {
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(_Runtime
							.getAppContext());
					convertView = inflater
							.inflate(R.layout.item_search_baby_list, null);
					this.setBabyView(r, convertView, position, true);
				} else {
					this.setBabyView(r, convertView, position, false);
				}
			}

			return convertView;
		}

		private void setUserView(SearchResult r, View v, int position,
				boolean isCreate) {
			UserViewHolder holder;
			if (isCreate) {
				holder = new UserViewHolder();
				holder.portrait = (IMG_UserPortrait) v
						.findViewById(R.id.item_search_user_portrait);
				holder.nick = (TextView) v
						.findViewById(R.id.item_search_user_nick);
				v.setTag(holder);
			} else {
				holder = (UserViewHolder) v.getTag();
			}
			_Runtime.ImageLoader.setImage(holder.portrait, r.theUser.UserPortrait);
			holder.nick.setText(r.theUser.UserNick);
		}

		private void setBabyView(SearchResult r, View v, int position,
				boolean isCreate) {
			BabyViewHolder holder;
			if (isCreate) {
				holder = new BabyViewHolder();
				holder.portrait = (IMG_BabyPortrait) v
						.findViewById(R.id.item_search_baby_portrait);
				holder.nick = (TextView) v
						.findViewById(R.id.item_search_baby_nick);
				v.setTag(holder);
			} else {
				holder = (BabyViewHolder) v.getTag();
			}
			_Runtime.ImageLoader.setImage(holder.portrait, r.theBaby.BabyPortrait);
			holder.nick.setText(r.theBaby.BabyNick);
		}

		class UserViewHolder {
			IMG_UserPortrait portrait;
			TextView nick;
		}

		class BabyViewHolder {
			IMG_BabyPortrait portrait;
			TextView nick;
		}

	}// adapter

}
