/*
 * Shows eight moment types for a baby and opens the new-post screen for the tapped one, passing
 * its position a to h as 0 to 7. The first seven cases pass Constants.ContentType.Moment as the
 * content type, and case h passes the literal 2. Every click handled here ends with finish, so the
 * chooser closes after starting the post screen.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util._Runtime;

public class act_14_choose_moment extends act_00_base implements View.OnClickListener {
	
	private String _babyID = "";
	
	/**
	 * Launched for a result with RESULT_CONTENT, carrying the baby id under "bid", which
	 * initialParameters reads back.
	 */
	public static void GoThere( Activity from, String BabyID )
	{
		Intent i = new Intent( _Runtime.getAppContext() , act_14_choose_moment.class );
		Bundle d = new Bundle();
		d.putString( "bid", BabyID );
		from.startActivityForResult( i.putExtras( d ), RESULT_CONTENT );
	}
	
	private void initialParameters(){
		_babyID = getIntent().getExtras().getString("bid");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView( R.layout.act_14_choose_moment);
		
		initialParameters();
		
		_navigator = (NavigationBar)findViewById( R.id.act_14_navigator );
		_navigator.setTitleText( "选择精彩时刻" );
		setBackButtonOnNavigator();
		
		// All eight views share this activity as their listener, and onClick tells them apart by
		// view id.
		findViewById( R.id.act_14_moment_type_a ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_b ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_c ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_d ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_e ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_f ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_g ).setOnClickListener( this );
		findViewById( R.id.act_14_moment_type_h ).setOnClickListener( this );
	}

	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.act_14_moment_type_a:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 0 );
				break;
			case R.id.act_14_moment_type_b:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 1 );
				break;
			case R.id.act_14_moment_type_c:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 2 );
				break;
			case R.id.act_14_moment_type_d:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 3 );
				break;
			case R.id.act_14_moment_type_e:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 4 );
				break;
			case R.id.act_14_moment_type_f:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 5 );
				break;
			case R.id.act_14_moment_type_g:
				act_10_new_post.GoThere( this, _babyID, Constants.ContentType.Moment, 6 );
				break;
			case R.id.act_14_moment_type_h:
				act_10_new_post.GoThere( this, _babyID, 2, 7 );
				break;
			default:
				break;
		}
		// Runs after every click, including the default branch, which none of the registered views
		// reach.
		finish();
	}
}
