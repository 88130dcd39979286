/*
 * One screen both creates a new baby profile and edits an existing one, and the "bid" extra picks
 * the mode. initialParameters loads the cached baby and the user's relation when an id is given.
 * onCreate then sets the title, the right button and the form fields to match. Dialogs shown by
 * the base class pass values back through getDateForDialog, setDateForDialog and
 * setRelationForDialog. saveListener checks the form and starts either AsyncCreateBaby, which
 * continues to the invite screen, or AsyncEditBaby, which returns a result to the caller.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.MoveItem;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Guidance;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.ImageHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.Date;

public class act_04_create_baby extends act_00_base implements View.OnClickListener{
  
  protected IMG_BabyPortrait _portrait;
  protected EditText _nick;
  protected RadioGroup _gender;
  protected TextView _birth;
  protected TextView _relation;
  /**
   * Shows the birthday's derived label text. It starts hidden and is filled once a birthday is
   * known.
   */
  protected MoveItem _birthMoveItem;
  
  /**
   * Local file name of a newly picked portrait, or "" when none has been picked.
   */
  private String _tempPortrait = "";
  /**
   * Built in initialParameters. In edit mode it holds the cached profile, and save copies the form
   * values into it.
   */
  private Baby _baby = null;
//------------------------------Activity Life Begin--------------------------------//
  public static void GoThere(Activity from, String babyID) {
    Intent i = new Intent(_Runtime.getAppContext(), act_04_create_baby.class);
    Bundle d = new Bundle();
    // An empty bundle is still attached, so initialParameters can call getExtras() without a null
    // check on intents built here.
    if (babyID == null || babyID.length() <= 0)
      from.startActivity(i.putExtras(d));
    else {
      d.putString("bid", babyID);
      from.startActivityForResult(i.putExtras(d), RESULT_EDIT_BABY);
    }
  }
  private void initialParameters() {
    _baby = new Baby();
    String bid = getIntent().getExtras().getString("bid");
    if (bid != null && bid.length() > 0) {
      _baby.BabyID = bid;
      // Edit mode fills the entity from the local cache. It also reads the current user's Relation
      // row for this baby so the relation field shows the existing value.
      _baby.ReadDataFromLocalCache();
      Relation r = new Relation();
      r.UserID = _Runtime.User.UserID;
      r.BabyID = bid;
      r.ReadDataFromLocalCache();
      _baby.MyRelation = r.UserRelation; 
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_04_create_baby);
    initialParameters();
    _navigator = (NavigationBar) findViewById(R.id.act_04_navigator);
    if (_baby.BabyID.length() == 0) {
      _navigator.setTitleText("创建您的宝宝");
      setSystemMenuOnNavigator();
      _navigator.setRightButtonText("下一步", saveListener);
    } else {
      _navigator.setTitleText("编辑宝宝资料");
      setBackButtonOnNavigator();
      _navigator.setRightButtonText("完成", saveListener);
    }

    findViewById(R.id.act_04_portrait).setOnClickListener(this);
    findViewById(R.id.act_04_baby_birth_line).setOnClickListener(this);
    findViewById(R.id.act_04_baby_relation_line).setOnClickListener(this);
    _portrait = (IMG_BabyPortrait) findViewById(R.id.act_04_portrait_img);
    _nick = (EditText) findViewById(R.id.act_04_nick);
    _gender = (RadioGroup) findViewById(R.id.act_04_gender);
    _birth = (TextView) findViewById(R.id.act_04_baby_birth);
    _relation = (TextView) findViewById(R.id.act_04_baby_relation);
    _birthMoveItem = (MoveItem) findViewById(R.id.act_04_move_item);
    _birthMoveItem.setHidden();
    
    _nick.setText(_baby.BabyNick);
    _Runtime.ImageLoader.setImage(_portrait, _baby.BabyPortrait);
    // Any gender other than MALE, including a new entity's default, selects the girl button.
    if (_baby.BabyGender == Constants.Gender.MALE)
      _gender.check(R.id.act_04_gender_boy);
    else
      _gender.check(R.id.act_04_gender_girl);
    // Only edit mode fills the birthday. In create mode _birth stays empty until the date dialog
    // sets it, and save relies on that emptiness to demand a birthday.
    if (_baby.BabyID.length() > 0) {
      _birth.setText(DateTimeHelper.getDateFormat(_baby.BabyBirth)) ;
      _birthMoveItem.setText(DateTimeHelper.getConstellation(_baby.BabyBirth)
      + "宝宝，属" + DateTimeHelper.getShuxiang(_baby.BabyBirth));
    }
    _relation.setText(_baby.MyRelation);
    
    Guidance.CheckGuidance(this, Guidance.GuidanceID_MENU);
  }
//------------------------------Listeners Regions Begin--------------------------------//
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.act_04_portrait:
        // These dialogs are built by act_00_base.
        showDialog(DIALOG_IMAGE);
      break;
      case R.id.act_04_baby_birth_line:
        showDialog(DIALOG_DATE);
      break;
      case R.id.act_04_baby_relation_line:
        showDialog(DIALOG_RELATION);
      break;
    }
  }
  
  private View.OnClickListener saveListener = new View.OnClickListener() {   
    @Override
    public void onClick(View v) {
      if (TextHelper.showValidationWarning(TextHelper.inputNickNameValidate(_nick.getText().toString()))) {
        // A valid nickname is not enough. An empty birthday text blocks saving with a prompt.
        if (_birth.getText().length() == 0) {
          MiscHelper.showNews("亲，还没输入宝宝的生日哦");
        } else {
          _baby.BabyNick = _nick.getText().toString();
          _baby.BabyGender = _gender.getCheckedRadioButtonId() == R.id.act_04_gender_boy ? Constants.Gender.MALE : Constants.Gender.FEMALE;
          // The birthday is parsed back from the displayed text, which was written by
          // getDateFormat or the date dialog.
          _baby.BabyBirth = DateTimeHelper.parseDate(_birth.getText().toString());
          String new_relation = _relation.getText().toString();
          // In create mode the relation and any picked portrait are stored on the entity before
          // CreateBaby runs.
          if (_baby.BabyID.length() == 0) {
            _baby.MyRelation = new_relation;
            _baby.BabyPortrait = _tempPortrait;
            new AsyncCreateBaby().startAsync();
          } else
            new AsyncEditBaby(new_relation.equals(_baby.MyRelation)?"":new_relation).startAsync();
          MiscHelper.closeSoftKeyboard(_nick.getWindowToken());
        }
      }
    }
  };
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      // Any successful result with a request code other than 333 is passed on to the crop step.
      // Code 333 is handled as the final portrait.
      if (requestCode != 333)
        ImageHelper.StartPortraitCropActivity(this, requestCode, data);
      else {
        // The portrait always goes to the same local name. If processing fails the name is reset
        // to "", which also drops an earlier successful pick.
        _tempPortrait = "baby_head.png";
        if (ImageHelper.processPortraitSelectResult(data, _tempPortrait, true))
          _portrait.setPicture(new BitmapDrawable(_Runtime.getAppContext().getResources(), BitmapFactory.decodeFile(FileHelper.getLocalPath(_tempPortrait))));
        else
          _tempPortrait = "";
      }
    }
  }
  
//------------------------------Listeners Regions End--------------------------------//
  
//------------------------------Override Methods Begin--------------------------------//
  @Override
  protected Date getDateForDialog() {
    return DateTimeHelper.parseDate(_birth.getText().toString());
  }
  @Override
  protected void setDateForDialog(String date) {
    _birth.setText(date);
    // The chosen date string is parsed again so the label under the birthday stays in step with
    // it.
    Date dt = DateTimeHelper.parseDate(date);
    _birthMoveItem.setText(DateTimeHelper.getConstellation(dt)
    + "宝宝，属" + DateTimeHelper.getShuxiang(dt));
  }
  @Override
  protected void setRelationForDialog(String relation) {
    _relation.setText(relation);
  }
  
//------------------------------Override Methods End--------------------------------//
//----------------------------------Async Tasks Begin---------------------------

  private class AsyncCreateBaby extends BaseAsyncTask {
    @Override
    protected NetworkHelper.ReceiveData doInBackground(Void... params) {
      return _baby.CreateBaby();
    }

    @Override
    protected void onSuccess(NetworkHelper.ReceiveData result) {
      // After creation the wizard continues to the invite screen, and finish() keeps back from
      // returning to the filled form.
      startActivity(new Intent(_Runtime.getAppContext(), act_05_invite.class));
      finish();
    }
  }
  private class AsyncEditBaby extends BaseAsyncTask {
    String rel;
    public AsyncEditBaby(String relation) { 
      super();
      rel = relation;
    }
    @Override
    protected NetworkHelper.ReceiveData doInBackground(Void... params) {
      // _tempPortrait is "" unless a new portrait was picked while editing.
      return _baby.EditBaby(_tempPortrait, rel);
    }

    @Override
    protected void onSuccess(NetworkHelper.ReceiveData result) {
      MiscHelper.showNews("编辑宝宝资料成功");
      // Edit mode returns to the caller that used request code RESULT_EDIT_BABY.
      setResultAndReturnBack();
    }
  }
//----------------------------------Async Tasks End------------------------------
}
