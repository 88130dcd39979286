/*
 * A search screen: the user types a key and taps the search button, and matching users and babies
 * appear in a list where tapping a row opens that user's or baby's profile. onClick checks the
 * key, empties the list, starts the footer spinner and runs AsyncSearch. AsyncSearch fills its own
 * list through SearchResult.SearchNick in the background and, only on success, swaps that list
 * into the shared adapter before it stops the spinner.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.SearchResult;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;

import java.util.ArrayList;

public class act_08_search extends act_00_base implements View.OnClickListener
{
	protected EditText _searchText;
	protected ImageView _searchButton;
	protected MoreItemList _resultList;
	/**
	 * The adapter's Data list is what the result list shows; onClick clears it, and a successful
	 * AsyncSearch replaces it with a new list.
	 */
	private SearchResult.SearchResultListAdapter _adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_08_search);
		
		_navigator = (NavigationBar)findViewById(R.id.act_08_navigator_3);
		_navigator.setTitleText("搜  索");
		setBackButtonOnNavigator();

		_searchText = (EditText)findViewById(R.id.act_08_search_text);
		_searchButton = (ImageView)findViewById(R.id.act_08_search_button);
		_searchButton.setOnClickListener(this);
		
		_resultList = (MoreItemList)findViewById(R.id.act_08_search_list);
		_adapter = new SearchResult.SearchResultListAdapter();
		_resultList.setAdapter(_adapter);
		_resultList.setOnItemClickListener(shortClickListener);
		// The footer is hidden and marked complete at the start, so no spinner shows until a
		// search runs.
		_resultList.setShowFooter(false);
		_resultList.setFooterRefreshComplete();
	}
	
	private AdapterView.OnItemClickListener shortClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{	
			// The item comes from the list's adapter; a null item or a type other than user or
			// baby does nothing.
			SearchResult s = (SearchResult)parent.getItemAtPosition(position);	
			// result type 0 is a user, 1 is a baby
			if (s == null) return;
			else if (s.ResultType == SearchResult.TYPE_USER)
				act_17_user_profile.GoThere(act_08_search.this, s.theUser);
			else if (s.ResultType == SearchResult.TYPE_BABY)
				act_12_baby_profile.GoThere(act_08_search.this, s.theBaby);
		}
	};

	public void onClick(View v)
	{
		String key = _searchText.getText().toString();
		// The block runs only when showValidationWarning returns true for the empty-input check.
		if (TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(key)))
		{
			// Old rows are cleared before the request, so a failed search leaves an empty list
			// rather than stale results.
			_adapter.Data.clear();
			_adapter.notifyDataSetChanged();
			_resultList.assertFooterRefreshBegin();
			new AsyncSearch(key).startAsync();
			MiscHelper.closeSoftKeyboard(_searchText.getWindowToken());
		}
	}
		
	private class AsyncSearch extends BaseAsyncTask
	{
		private ArrayList<SearchResult> _result;
		private String _key;
		
		public AsyncSearch(String key)
		{
			_isEnableControl = false;
			_key = key;
			// Each task gets a fresh list; SearchNick fills it in the background, and it is shown
			// only if the request succeeds.
			_result = new ArrayList<SearchResult>();
		}
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) 
		{
			return SearchResult.SearchNick(_result, _key);
		}
		
		@Override
		protected void onCancelled()
		{	
			_resultList.setFooterRefreshComplete();
		}
		
		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result)
		{
			if (result.isSuccess == true)
			{
				// The adapter now points at this task's list; on failure the server note is shown
				// and the list stays empty.
				_adapter.Data = null;
				_adapter.Data = _result;
				_adapter.notifyDataSetChanged();
			}
			else MiscHelper.showNews(result.ReceiveNote);			
			// The footer completes in both branches, and onCancelled does the same, so the spinner
			// stops however the task ends.
			_resultList.setFooterRefreshComplete();
		}	
	}
}
