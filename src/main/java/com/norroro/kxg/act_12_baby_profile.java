/*
 * Displays one baby's profile and lets the current user follow it, unfollow it or accept an
 * invitation to it. setBabyProfile first draws the Baby that GoThere parcelled in. AsyncRefresh
 * then fetches the profile by id, replaces _baby and draws again. The single action button takes
 * its label and enabled state from MyPermission and VisitorType, and onClick dispatches on the
 * same two fields to one of three background tasks. Each task's success handler edits _baby in
 * place and calls setBabyProfile, while the refresh, unfollow and invite handlers set the path
 * button's visibility themselves.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_BabyBackground;
import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.StatisticItem;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.RelationMessage;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_12_baby_profile extends act_00_base implements View.OnClickListener {

	protected IMG_BabyBackground _background;
	protected ProgressBar _progress;
	protected IMG_BabyPortrait _portrait;
	protected TextView _nick;
	protected TextView _age;
	protected ImageView _gender;
	protected Button _applyButton;
	protected View _enterPathButton;
	protected StatisticItem _numberPost; //留言数
	protected StatisticItem _numberMilestone; //里程碑数
	protected StatisticItem _numberMoment; //精彩时刻数
	protected StatisticItem _numberGift; //礼物数
	
	private Baby _baby;
	
	/**
	 * Passes the Baby under the "baby" key, which initialParameters reads back, so the two keys
	 * must stay in step.
	 */
	public static void GoThere( Activity from, Baby b )
	{
		Intent i = new Intent( _Runtime.getAppContext(), act_12_baby_profile.class );
		Bundle d = new Bundle();
		d.putParcelable( "baby" , b );
		from.startActivity( i.putExtras( d ) );
	}
	
	private void initialParameters(){
		// Holds the caller's possibly outdated copy until AsyncRefresh replaces it.
		_baby = getIntent().getExtras().getParcelable("baby");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_12_baby_profile);
		
		initialParameters();
		
		_navigator = (NavigationBar)findViewById( R.id.act_12_navigator );
		_navigator.setTitleText( "宝宝资料" );
		setBackButtonOnNavigator();
		setFriendsMenuOnNavigator( _baby );//_baby不是最新数据
		
		_background = (IMG_BabyBackground)findViewById( R.id.act_12_baby_background );
		_progress = (ProgressBar)findViewById( R.id.act_12_progress );
		_portrait = (IMG_BabyPortrait)findViewById( R.id.act_12_baby_portrait );
		_nick = (TextView)findViewById( R.id.act_12_baby_nick );
		_age = (TextView)findViewById( R.id.act_12_baby_age );
		_gender = (ImageView)findViewById( R.id.act_12_baby_gender );
		_applyButton = (Button)findViewById( R.id.act_12_apply_button );
		_applyButton.setOnClickListener( this );
		_enterPathButton = findViewById( R.id.act_12_enter_path_button );
		_enterPathButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// Visitors get no path screen even if the button is showing; everyone else gets
				// the current _baby, whether refreshed yet or not.
				if (_baby.MyPermission != Constants.Permission.VISITOR)
				{
					act_11_baby_path.GoThere( act_12_baby_profile.this , _baby );
				}
			}
		});
		_numberPost = (StatisticItem)findViewById( R.id.act_12_number_post );
		_numberMilestone = (StatisticItem)findViewById( R.id.act_12_number_milestone );
		_numberMoment = (StatisticItem)findViewById( R.id.act_12_number_moment );
		_numberGift = (StatisticItem)findViewById( R.id.act_12_number_gift );

		// Starts hidden and is shown only once a refresh or an accepted invitation confirms a
		// non-visitor permission, because the intent copy may be stale.
		_enterPathButton.setVisibility( View.GONE );
		
		// Draws the caller's copy first so the screen is filled while the refresh is in flight.
		setBabyProfile();
		
		new AsyncRefresh().startAsync();
	}
	
	/**
	 * Redraws background, portrait, text, gender, counts and the action button from the current
	 * _baby; called once on create and again after each successful task.
	 */
	private void setBabyProfile()
	{
		// A non-empty remote background path wins; a null or empty path falls back to a bundled
		// picture chosen by BgLocalID.
		if (_baby.BgImagePath!=null && _baby.BgImagePath.length()>0)
		{
			_Runtime.ImageLoader.setImage( _background, _baby.BgImagePath );
		}
		else
		{
			_background.setPictureResource( Baby.getBackgroundResourceID( _baby.BgLocalID ));
		}
		_Runtime.ImageLoader.setImage( _portrait, _baby.BabyPortrait );
		_nick.setText( _baby.BabyNick );
		_age.setText( DateTimeHelper.getAgeDescription( _baby.BabyBirth ) );
		// Any value other than MALE, including an unset one, shows the girl icon.
		if (_baby.BabyGender==Constants.Gender.MALE)
		{
			_gender.setImageResource( R.drawable.gender_boy );
		}
		else
		{
			_gender.setImageResource( R.drawable.gender_girl );
		}
		_numberPost.setNumber( _baby.PostCount );
		_numberMilestone.setNumber( _baby.MilestoneCount );
		_numberMoment.setNumber( _baby.MomentCount );
		_numberGift.setNumber( _baby.GiftCount );
		// A permission value outside these four cases leaves the button as the previous call set
		// it.
		switch (_baby.MyPermission)
		{
			case Constants.Permission.OWNER:
				_applyButton.setEnabled( false );//不可按
				_applyButton.setVisibility( View.GONE );//不可见
				break;
			case Constants.Permission.EDITOR:
			case Constants.Permission.READER:
				_applyButton.setVisibility( View.VISIBLE );
				_applyButton.setEnabled( true );
				_applyButton.setText( "取消关注" );
				break;
			case Constants.Permission.VISITOR:
				_applyButton.setVisibility( View.VISIBLE );
				// Only NONE and INVITING leave the button clickable; APPLYING shows a disabled
				// pending label, and any other flag keeps the earlier text and enabled state.
				if (_baby.VisitorType == Constants.VisitorFlag.NONE)
				{
					_applyButton.setEnabled( true );
					_applyButton.setText( "申请关注" );
				}
				else if (_baby.VisitorType == Constants.VisitorFlag.APPLYING)
				{
					_applyButton.setEnabled( false );
					_applyButton.setText( "已申请关注" );
				}
				else if (_baby.VisitorType == Constants.VisitorFlag.INVITING)
				{
					_applyButton.setEnabled( true );
					_applyButton.setText( "同意关注" );
				}
				break;
		}
	}

	/**
	 * Mirrors the branches of setBabyProfile: EDITOR or READER unfollows, a VISITOR with NONE
	 * applies and one with INVITING accepts; OWNER and APPLYING do nothing, matching their hidden
	 * or disabled button.
	 */
	public void onClick(View v) {
		if (_baby.MyPermission == Constants.Permission.EDITOR || _baby.MyPermission == Constants.Permission.READER)
		{
			//取消关注
			new AsyncCancelFollow().startAsync();
		}
		else if (_baby.MyPermission == Constants.Permission.VISITOR)
		{
			if (_baby.VisitorType==Constants.VisitorFlag.NONE)
			{
				//申请关注
				new AsyncApplyBaby().startAsync();
			}
			else if (_baby.VisitorType == Constants.VisitorFlag.INVITING)
			{
				//同意关注
				new AsyncHandleInvite().startAsync();
			}
		}
	}
	
	/**
	 * Loads the latest profile for _baby's id and redraws; the spinner is shown before the load
	 * and hidden afterwards, also when the task is cancelled.
	 */
	private class AsyncRefresh extends BaseAsyncTask{

		protected void onPreExecute() {
			_progress.setVisibility( ProgressBar.VISIBLE );
		}
		
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return Baby.GetBabyProfile( _baby.BabyID );
		}

		protected void onCancelled() {
			_progress.setVisibility( ProgressBar.GONE );
		}

		protected void onPostExecute(NetworkHelper.ReceiveData result) {
			if (result.isSuccess)
			{
				// Writes the old id back onto the newly parsed Baby, so later tasks keep
				// addressing the same baby whatever the response contains.
				String bid = _baby.BabyID;
				_baby = Baby.FillDataByNetworkReceived( result.ReceiveJSON );
				_baby.BabyID = bid;
				//更新显示
				setBabyProfile();
				// A refresh can reveal the path button here but never hides it.
				if (_baby.MyPermission != Constants.Permission.VISITOR)
				{
					_enterPathButton.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				// On failure the older _baby stays on screen and the server's note is shown.
				MiscHelper.showNews( result.ReceiveNote );
			}
			_progress.setVisibility( ProgressBar.GONE );
		}
		
	}

	/**
	 * Sends a follow request; on success the state turns to APPLYING locally without a refetch,
	 * which redraws the button disabled with the pending label.
	 */
	private class AsyncApplyBaby extends BaseAsyncTask{

		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return Relation.ApplyBaby( _baby.BabyID );
		}

		protected void onSuccess(NetworkHelper.ReceiveData result) {
			MiscHelper.showNews( "申请关注成功" );
			_baby.VisitorType = Constants.VisitorFlag.APPLYING;
			setBabyProfile();
		}
	}

	private class AsyncCancelFollow extends BaseAsyncTask{

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return Relation.CancelFollowBaby( _baby.BabyID );
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			MiscHelper.showNews( "取消关注成功" );

			// Drops the cached relation between the logged-in user and this baby, and the baby's
			// own cached data, before demoting locally.
			Relation r = new Relation();
			r.UserID = _Runtime.User.UserID;
			r.BabyID = _baby.BabyID;
			r.DeleteDataInLocalCache();
			_baby.DeleteDataFromLocalCache();
			
			// VisitorType is left as it was, so the redrawn button follows whatever flag the baby
			// already had.
			_baby.MyPermission = Constants.Permission.VISITOR;
			setBabyProfile();
			_enterPathButton.setVisibility( View.GONE );
		}
		
	}
	
	/**
	 * Accepts an internal invitation for this baby, then grants READER locally and opens the path
	 * screen straight away.
	 */
	private class AsyncHandleInvite extends BaseAsyncTask{

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			//answer YES
			return RelationMessage.HandleInternalInvitation( _baby.BabyID, true );
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			_baby.MyPermission = Constants.Permission.READER;
			_baby.MyRelation = "亲友";
			// Clearing the flag means a later unfollow redraws the button as the apply button, not
			// the accept button.
			_baby.VisitorType = Constants.VisitorFlag.NONE;
			setBabyProfile();
			_enterPathButton.setVisibility( View.VISIBLE );
			act_11_baby_path.GoThere( act_12_baby_profile.this , _baby );
		}
		
	}
}
