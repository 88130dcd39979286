/*
 * Shows the invitations the user has received from relatives and friends since registering, and
 * lets them accept or ignore each one before moving on to baby creation. refresh() starts
 * AsyncGetInvitations, whose result rebuilds the adapter's Data list from the "users" array of the
 * reply. Each accept or ignore click reads the sender id from the clicked view's tag and starts
 * AsyncHandleInvitation. On success, that task changes the status of the matching entry in place
 * and redraws the list. The list's pull-to-refresh and the first load in onCreate both go through
 * refresh().
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class act_03_wizard_invitation extends act_00_base{
  
  protected MoreItemList _list;
  protected ExternalInvitation.ExternalInvitationAdapter _adapter;
//------------------------------Activity Life Begin--------------------------------//
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_03_wizard_my_invite);

    _navigator = (NavigationBar) findViewById(R.id.act_03_navigator2);
    _navigator.setTitleText("收到的亲友邀请");
    // Moving on opens baby creation with no baby id, so that screen runs in create mode. finish()
    // keeps this wizard step off the back stack.
    _navigator.setRightButtonText("下一步", new View.OnClickListener() {
      public void onClick(View v) {
        act_04_create_baby.GoThere(act_03_wizard_invitation.this, null);
        finish();
      }
    });
    
    _list = (MoreItemList)findViewById(R.id.act_03_invitation);
    // The adapter receives both shared listeners, so every row's accept and ignore buttons go
    // through the two handlers below.
    _adapter = new ExternalInvitation.ExternalInvitationAdapter(acceptListener, ignoreListener);
    _list.setAdapter(_adapter);
    _list.setOnRefreshListener(new MoreItemList.OnRefreshListener() {      
      @Override
      public void OnRefresh(boolean isUpSide) {
        refresh();
      }
    });
    refresh();
  }
  
//------------------------------Listeners Regions Begin--------------------------------//
  private View.OnClickListener acceptListener = new View.OnClickListener() {    
    @Override
    public void onClick(View v) {
      // The id comes from the view's tag through String.valueOf, so a view with no tag yields the
      // string "null", which matches no invitation.
      String fromUserID = String.valueOf(v.getTag());
      new AsyncHandleInvitation(fromUserID, true).startAsync();
    }
  };
  
  private View.OnClickListener ignoreListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String fromUserID = String.valueOf(v.getTag());
      new AsyncHandleInvitation(fromUserID, false).startAsync();
    }
  };
//------------------------------Listeners Regions End------------------------------//
//------------------------------Private Assist Methods Begin---------------------//
  private void refresh() {
    // If a load is already running, only the footer spinner is ended, so a second pull does not
    // start a parallel fetch.
    if (isLoading())
      _list.setFooterRefreshComplete();
    else {
      new AsyncGetInvitations().startAsync();
      _list.assertFooterRefreshBegin();
    }
  }
//----------------------------------Async Tasks Begin---------------------------
  private class AsyncGetInvitations extends BaseAsyncTask {
    public AsyncGetInvitations() { 
      super();
      // Clears the base task's _isEnableControl flag for the fetch; AsyncHandleInvitation keeps
      // the default.
      _isEnableControl = false;
    }
    @Override
    protected NetworkHelper.ReceiveData doInBackground(Void... params) {
      return ExternalInvitation.getExternalInvitationAfterRegister();
    }

    @Override
    protected void onCancelled() {
      // A cancelled fetch must still end the footer refresh, or the list would stay in its loading
      // state.
      _list.setFooterRefreshComplete();
    }
    
    @Override
    protected void onPostExecute(NetworkHelper.ReceiveData result) {
      if (result.isSuccess) {
        JSONArray array = result.ReceiveJSON.optJSONArray("users");
        // Old entries are cleared only when the reply carries a "users" array. A successful reply
        // without one leaves the current list untouched.
        if (array != null) {
          _adapter.Data.clear();
          int count = array.length();
          for (int i=0; i<count; ++i) {
            JSONObject o = array.optJSONObject(i);
            // Null array elements are skipped, so Data can end up shorter than the array.
            if (o != null) {
              ExternalInvitation inv = ExternalInvitation.FillEntityFromNetworkReceive(o);
              _adapter.Data.add(inv);
            }
          }
          _adapter.notifyDataSetChanged();
        }
        // The footer is hidden after every successful reply, even an empty one.
        _list.setShowFooter(false);
      } else 
        MiscHelper.showNews(result.ReceiveNote);
      
      _list.setFooterRefreshComplete();
    }
  }
  
  private class AsyncHandleInvitation extends BaseAsyncTask {
    private String uid;
    private boolean isAccept;
    public AsyncHandleInvitation(String userid, boolean accept) { 
      super();
      uid = userid;
      isAccept = accept;
    }
    @Override
    protected NetworkHelper.ReceiveData doInBackground(Void... params) {
      return ExternalInvitation.HandleExternalInvitation(uid, isAccept);
    }
    @Override
    protected void onSuccess(NetworkHelper.ReceiveData result) {
      // Only the first invitation whose FromUserID equals uid is updated. If a refresh has since
      // removed it, nothing changes.
      for(ExternalInvitation i : _adapter.Data){
        if (i.FromUserID.equals(uid)) {
          i.AcceptStatus = isAccept ? Constants.AcceptFlag.FLAG_ACCEPT : Constants.AcceptFlag.FLAG_IGNORE;
          _adapter.notifyDataSetChanged();
          break;
        }
      }
    }
  }
//----------------------------------Async Tasks End------------------------------
}
