/*
 * Lets the user pick a milestone for a baby and hands the choice to the new-post screen. Four type
 * rows form an accordion in which the row at lastExpandOrder is open. Opening another row gives
 * the row below it a top margin of typeHeight, clears the margin below the old row, slides the
 * rows in between into place and swaps the small arrows. Rows 0 to 2 hold tag buttons built in
 * onCreate, each tagged with a milestone id. Tapping a tag, or tapping row 3, starts the post
 * screen with that id (0 for row 3) and finishes this one.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Milestone;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util._Runtime;

public class act_13_choose_milestone extends act_00_base {

	protected ImageView[] _arrows;
	protected RelativeLayout[] _types;
	private String _babyID = "";
	
	public static void GoThere( Activity from, String BabyID )
	{
		Intent i = new Intent( _Runtime.getAppContext() , act_13_choose_milestone.class );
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

		this.setContentView(R.layout.act_13_choose_milestone);
		
		initialParameters();
		
		_navigator = (NavigationBar)findViewById( R.id.act_13_navigator );
		_navigator.setTitleText( "选择里程碑类型" );
		setBackButtonOnNavigator();
		
		// typeListener treats a row's tag as its index in this array, and setTopMargin addresses
		// rows by the same index, so each row's tag in the layout must equal its position here.
		_types = new RelativeLayout[4];
		_types[0] = (RelativeLayout)findViewById( R.id.act_13_milestone_type_a );
		_types[1] = (RelativeLayout)findViewById( R.id.act_13_milestone_type_b );
		_types[2] = (RelativeLayout)findViewById( R.id.act_13_milestone_type_c );
		_types[3] = (RelativeLayout)findViewById( R.id.act_13_milestone_type_d );
		_types[0].setOnClickListener( typeListener );
		_types[1].setOnClickListener( typeListener );
		_types[2].setOnClickListener( typeListener );
		_types[3].setOnClickListener( typeListener );
		
		// Only rows 0 to 2 have arrows, since row 3 opens the post screen instead of expanding;
		// all three start transparent.
		_arrows = new ImageView[3];
		_arrows[0] = (ImageView)findViewById( R.id.act_13_type_arrow_a );
		_arrows[1] = (ImageView)findViewById( R.id.act_13_type_arrow_b );
		_arrows[2] = (ImageView)findViewById( R.id.act_13_type_arrow_c );
		_arrows[0].setAlpha( 0 );
		_arrows[1].setAlpha( 0 );
		_arrows[2].setAlpha( 0 );
		
		// Uses typeHeight, which its field initializer has already set before onCreate runs.
		this.initAnim();
		
		TableRow _tr_a_0 = (TableRow)findViewById( R.id.act_13_milestone_a_line_0 );
		// Each button's tag carries its milestone id: 100–106 for row a, 200–205 for row b,
		// 300–305 for row c.
		_tr_a_0.addView( getButtonByMilestoneID( 100 ));
		_tr_a_0.addView( getButtonByMilestoneID( 101 ));
		_tr_a_0.addView( getButtonByMilestoneID( 102 ));
		_tr_a_0.addView( getButtonByMilestoneID( 103 ));
		TableRow _tr_a_1 = (TableRow)findViewById( R.id.act_13_milestone_a_line_1 );
		_tr_a_1.addView( getButtonByMilestoneID( 104 ));
		_tr_a_1.addView( getButtonByMilestoneID( 105 ));
		_tr_a_1.addView( getButtonByMilestoneID( 106 ));
		TableRow _tr_b_0 = (TableRow)findViewById( R.id.act_13_milestone_b_line_0 );
		_tr_b_0.addView( getButtonByMilestoneID( 200 ));
		_tr_b_0.addView( getButtonByMilestoneID( 201 ));
		_tr_b_0.addView( getButtonByMilestoneID( 202 ));
		TableRow _tr_b_1 = (TableRow)findViewById( R.id.act_13_milestone_b_line_1 );
		_tr_b_1.addView( getButtonByMilestoneID( 203 ));
		_tr_b_1.addView( getButtonByMilestoneID( 204 ));
		_tr_b_1.addView( getButtonByMilestoneID( 205 ));
		TableRow _tr_c_0 = (TableRow)findViewById( R.id.act_13_milestone_c_line_0 );
		_tr_c_0.addView( getButtonByMilestoneID( 300 ));
		_tr_c_0.addView( getButtonByMilestoneID( 301 ));
		_tr_c_0.addView( getButtonByMilestoneID( 302 ));
		TableRow _tr_c_1 = (TableRow)findViewById( R.id.act_13_milestone_c_line_1 );
		_tr_c_1.addView( getButtonByMilestoneID( 303 ));
		_tr_c_1.addView( getButtonByMilestoneID( 304 ));
		_tr_c_1.addView( getButtonByMilestoneID( 305 ));
	}
	
	private View getButtonByMilestoneID( int mid )
	{
		// Inflated with no parent, so the TableRow assigns the layout params when the view is
		// added.
		View v = LayoutInflater.from( this ).inflate( R.layout.ctrl_milestone_tag, null );
		Button btn = (Button)v.findViewById( R.id.ctrl_milestone_tag_button );
		btn.setText( Milestone.getText( mid ) );
		// Stored as an Integer; tagListener turns it back into an int through String.valueOf.
		btn.setTag( mid );
		btn.setOnClickListener( tagListener );
		return v;
	}

	/**
	 * Read while the activity object is being constructed, so the application context must already
	 * be available then; it serves as both the opening margin and the slide distance.
	 */
	private int typeHeight = _Runtime.getAppContext().getResources().getDimensionPixelSize( R.dimen.milestone_type_height );
	int lastExpandOrder = 3; //默认最后一个Type_D是展开的
	/**
	 * Gives row order a top margin of typeHeight or none. Callers pass index+1, which is 4 for the
	 * last row, and the guard skips that index. For example, opening row 1 while row 3 is open
	 * calls setTopMargin(2, true) and setTopMargin(4, false), and the second call does nothing.
	 */
	private void setTopMargin( int order, boolean increase )
	{
		if (order<=3)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)_types[order].getLayoutParams();
			if (increase)
			{
				params.topMargin = typeHeight;
			}
			else
			{
				params.topMargin = 0;
			}
			_types[order].setLayoutParams( params );
		}
	}

	private TranslateAnimation downAnim = null;
	private TranslateAnimation upAnim = null;
	private AlphaAnimation fadeInAnim = null;
	private AlphaAnimation fadeOutAnim = null;
	private int duration = 150; //动画时间
	
	/**
	 * Each slide starts typeHeight pixels away and ends at offset 0, because the margins have
	 * already changed when it plays; fillAfter is false since the new layout is the resting
	 * position.
	 */
	private void initAnim()
	{
		downAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.ABSOLUTE, -typeHeight,
				Animation.RELATIVE_TO_SELF, 0.0f );
		downAnim.setInterpolator( new LinearInterpolator() );
		downAnim.setDuration( duration );
		downAnim.setFillAfter( false );
		
		upAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, typeHeight,
				Animation.RELATIVE_TO_SELF, 0.0f );
		upAnim.setInterpolator( new LinearInterpolator() );
		upAnim.setDuration( duration );
		upAnim.setFillAfter( false );
		
		fadeInAnim = new AlphaAnimation( 0.0f, 1.0f );
		fadeInAnim.setInterpolator( new AccelerateDecelerateInterpolator() );
		fadeInAnim.setDuration( duration );
		fadeInAnim.setFillAfter( false );
		
		fadeOutAnim = new AlphaAnimation( 1.0f, 0.0f );
		fadeOutAnim.setInterpolator( new AccelerateDecelerateInterpolator() );
		fadeOutAnim.setDuration( duration );
		fadeOutAnim.setFillAfter( false );
	}
	
	private View.OnClickListener typeListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			// Row tags are read as indexes 0–3.
			int order = MiscHelper.parseInt( String.valueOf( v.getTag() ), 0 );

			if (order==3)
			{
				//类型D直接进入发布
				act_10_new_post.GoThere( act_13_choose_milestone.this, _babyID, Constants.ContentType.Milestone, 0 );
				act_13_choose_milestone.this.finish();
			}
			else if (order!=lastExpandOrder)
			{
				//修改边距
				setTopMargin( order+1, true );
				// Clears the margin that opened the previous row; paired with the line above, it
				// keeps a single gap in the column.
				setTopMargin( lastExpandOrder+1, false );
				_types[0].getParent().requestLayout();
				//播放动画
				if (order<lastExpandOrder)
				{
					// Opening a row above the open one moves rows order+1 to lastExpandOrder down;
					// for example, going from 3 to 1 slides rows 2 and 3 down by typeHeight.
					for( int i=order+1; i<=lastExpandOrder; i++ )
					{
						_types[i].startAnimation( downAnim );
					}
				}
				else if (order>lastExpandOrder)
				{
					// Opening a row below the open one moves rows lastExpandOrder+1 to order up;
					// for example, going from 0 to 2 slides rows 1 and 2 up while row 3 keeps its
					// place.
					for( int i=lastExpandOrder+1; i<=order; i++ )
					{
						_types[i].startAnimation( upAnim );
					}
				}
				//小三角形显示
				_arrows[order].setAlpha( 255 );
				_arrows[order].startAnimation( fadeInAnim );
				// Row 3 has no arrow, so nothing fades out when the default open row is first
				// left.
				if (lastExpandOrder < 3)
				{
					_arrows[lastExpandOrder].setAlpha( 0 );
					_arrows[lastExpandOrder].startAnimation( fadeOutAnim );
				}
				
				// Remembered so the next tap knows which margin and arrow to undo; tapping the
				// already open row does nothing.
				lastExpandOrder = order;
			}
		}		
	};

	private View.OnClickListener tagListener = new View.OnClickListener(){
		public void onClick(View v) {
			int tag = MiscHelper.parseInt( String.valueOf( v.getTag() ), 0 );
			act_10_new_post.GoThere( act_13_choose_milestone.this, _babyID, Constants.ContentType.Milestone, tag );
			act_13_choose_milestone.this.finish();
		}		
	};
}
