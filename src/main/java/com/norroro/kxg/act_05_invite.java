/*
 * Offers three ways to invite relatives and friends: the phone address book, Sina Weibo and QQ.
 * The address book row opens its invite screen at once. The Sina Weibo and QQ rows first call
 * their partner's authenticate, and the matching invite screen opens from the callback passed to
 * it.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

public class act_05_invite extends act_00_base implements View.OnClickListener{
//------------------------------Activity Life Begin--------------------------------//
  public static void GoThere(Activity from) {
    // Launches with the application context but starts from the calling activity, so no extras are
    // passed.
    from.startActivity(new Intent(_Runtime.getAppContext(), act_05_invite.class));
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_05_invite);
    _navigator = (NavigationBar)findViewById(R.id.act_05_navigator);
    _navigator.setTitleText("邀请亲友");
    setSystemMenuOnNavigator();
    
    findViewById(R.id.act_05_invite_address).setOnClickListener(this);
    findViewById(R.id.act_05_invite_sina).setOnClickListener(this);
    findViewById(R.id.act_05_invite_qq).setOnClickListener(this);
  }
  
//------------------------------Listeners Regions Begin--------------------------------//
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.act_05_invite_address:
        startActivity(new Intent(_Runtime.getAppContext(), act_06_invite_addressbook.class));
      break;
      case R.id.act_05_invite_sina:
        // The Weibo invite screen opens only when authenticate invokes this callback.
        SinaWeibo.authenticate(this,  new MiscHelper.SomethingListener() {
          @Override
          public boolean doSomething(Object o) {
            startActivity(new Intent(_Runtime.getAppContext(), act_06_invite_sina.class));
            return false;
          }
        });
      break;
      case R.id.act_05_invite_qq:
        // QQ goes through a shared instance from getInstance(), while Sina uses a static call.
        // Both follow the same callback pattern.
        TencentQQ.getInstance().authenticate(this,  new MiscHelper.SomethingListener() {
          @Override
          public boolean doSomething(Object o) {
            startActivity(new Intent(_Runtime.getAppContext(), act_06_invite_qq.class));
            return false;
          }
        });
      break;
    }
  }
//------------------------------Listeners Regions End------------------------------//
}
