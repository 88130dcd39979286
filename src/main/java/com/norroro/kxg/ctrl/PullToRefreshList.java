/*
 * A list that reveals a header above its first row when the user drags down from the top, and asks
 * _refreshListener to reload once the drag passes the header's full height. Touches go through
 * onTouch into SinglePointProcess, which moves currentRefreshState between done, pull, release and
 * refreshing; setHeaderContent turns each state into header padding, arrow rotation and status
 * text. assertRefreshBegin and setRefreshComplete let callers start or end the top refresh
 * directly, and pass bottom refreshes to the footer handling.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.R;

public class PullToRefreshList extends MoreItemList implements View.OnTouchListener {

	private static final int REFRESH_RELEASE = 0;
	private static final int REFRESH_PULL = 1;
	private static final int animDuration = 250;

	private int currentRefreshState = REFRESH_DONE;
	private boolean isBack = false;
	private boolean isTracking = false;
	private int startYPosition = 0;
	private int HeaderRefreshHeight = 0;
	
	protected View _header;
	protected ImageView _headerDropdown;
	protected ProgressBar _headerProgress;
	protected TextView _headerText;
	
	private RotateAnimation anim = null;
	private RotateAnimation animReverse = null;
	
	public PullToRefreshList(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initAnim and addHeader must run before setHeaderContent, which needs the header, its
		// height and the arrow animations; in the done state it hides the header.
		initAnim();
		addHeader();
		setHeaderContent(0);
		setOnTouchListener(this);
	}
	
	/**
	 * Two rows, not zero, count as empty because the adapter wrapped by addHeaderView also counts
	 * rows such as the header added here.
	 */
	@Override
	public boolean isEmpty() {
		return getAdapter().getCount() == 2;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		// Multi-finger events skip the pull logic but still reach the list's own handling, so
		// scrolling keeps working.
		if(event.getPointerCount() == 1)				
			SinglePointProcess(event);
		return v.onTouchEvent(event);
	}
	
	public void assertRefreshBegin(boolean isUpSide){
		if(isUpSide){
			if(currentRefreshState != REFRESH_NOW){			
				currentRefreshState = REFRESH_NOW;
				setHeaderContent(0);
			}
		}else{
			assertFooterRefreshBegin();
		}
	}
	
	public void setRefreshComplete(boolean isUpSide){
		if(isUpSide){
			currentRefreshState = REFRESH_DONE;
			isTracking = false;
			setHeaderContent(0);
		}else{
			setFooterRefreshComplete();
		}
		
	}
	
	private void SinglePointProcess(MotionEvent event){
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			// Tracking starts only when the first row is showing; ACTION_MOVE repeats this check
			// so a drag that scrolls to the top mid-gesture can still pull.
			if ((getFirstVisiblePosition() == 0) && (!isTracking)) {
				startYPosition = (int) event.getY(); 
				isTracking = true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:{
			if(currentRefreshState != REFRESH_NOW){
				// Letting go before the header is fully out snaps it back; letting go past it
				// starts a refresh and reports true for the top side.
				if(currentRefreshState == REFRESH_PULL){
					currentRefreshState = REFRESH_DONE;
					setHeaderContent(0);
					
					if(isTracking)
						isTracking = false;
				}else if(currentRefreshState == REFRESH_RELEASE){
					currentRefreshState = REFRESH_NOW;
					setHeaderContent(0);
					
		        	if(_refreshListener != null)
		        		_refreshListener.OnRefresh(true);
				}else if(currentRefreshState == REFRESH_DONE){
					if(isTracking)
						isTracking = false;
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			int tempYPosition = (int) event.getY();
			if ((getFirstVisiblePosition() == 0) && (!isTracking)) {
				startYPosition = tempYPosition; 
				isTracking = true;
			}
			if (currentRefreshState != REFRESH_NOW && isTracking) {
				if (currentRefreshState == REFRESH_RELEASE) {
					// With HeaderRefreshHeight 60 and a start at y 100, a move to y 130 falls back
					// to pull, y 100 or less resets to done, and y 190 sets 30 px of top padding
					// so the header follows the finger.
					if (tempYPosition - startYPosition < HeaderRefreshHeight && tempYPosition - startYPosition > 0) {
						currentRefreshState = REFRESH_PULL;
						setHeaderContent(tempYPosition - startYPosition);
					} else if (tempYPosition - startYPosition <= 0) {
						currentRefreshState = REFRESH_DONE;
						setHeaderContent(0);
					} else {
						_header.setPadding(0, tempYPosition - startYPosition - HeaderRefreshHeight, 0, 0);
					}
				} else if (currentRefreshState == REFRESH_PULL) {
					if (tempYPosition - startYPosition >= HeaderRefreshHeight) {
						currentRefreshState = REFRESH_RELEASE;
						// isBack makes the next return to pull play the reverse rotation, turning
						// the arrow back.
						isBack = true;
						setHeaderContent(tempYPosition - startYPosition);
					} else if (tempYPosition - startYPosition <= 0) {
						currentRefreshState = REFRESH_DONE;
						setHeaderContent(0);
					} else {
						_header.setPadding(0, tempYPosition - startYPosition - HeaderRefreshHeight, 0, 0);
					}
				} else if (currentRefreshState == REFRESH_DONE&& (tempYPosition - startYPosition) > 10) {
					currentRefreshState = REFRESH_PULL;
					setHeaderContent(tempYPosition - startYPosition);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	private void addHeader(){
		_header = LayoutInflater.from(_context).inflate( R.layout.ctrl_list_header, this, false);
		_headerProgress = (ProgressBar) _header.findViewById(R.id.list_header_progress);
		_headerDropdown = (ImageView) _header.findViewById(R.id.list_header_dropdown);
		_headerText = (TextView) _header.findViewById(R.id.list_header_text);
		measureView(_header);		
		// The header is measured before it is attached so its height is known; that height is how
		// far it is hidden above the list.
		HeaderRefreshHeight = _header.getMeasuredHeight();
		addHeaderView(_header);
	}
	
	private void setHeaderContent(int height) {
		switch (currentRefreshState) {
		case REFRESH_RELEASE:
			_headerProgress.setVisibility(View.GONE);
			_headerDropdown.setVisibility(View.VISIBLE);
			_headerDropdown.clearAnimation();
			_headerDropdown.startAnimation(anim);
			_headerText.setText("松开刷新...");
			// A top padding of the drag minus the full height shows only the dragged part; a 20 px
			// drag with a 60 px header gives -40.
			_header.setPadding(0, height - HeaderRefreshHeight, 0, 0);
			break;
		case REFRESH_PULL:
			_headerProgress.setVisibility(View.GONE);
			_headerDropdown.setVisibility(View.VISIBLE);
			_headerDropdown.clearAnimation();
			
			if (isBack) {
				isBack = false;
				_headerDropdown.startAnimation(animReverse);
			}
			
			_headerText.setText("下拉刷新...");
			_header.setPadding(0, height - HeaderRefreshHeight, 0, 0);
			break;
		case REFRESH_NOW:
			_headerText.setText("正在刷新...");
			_headerProgress.setVisibility(View.VISIBLE);
			_headerDropdown.clearAnimation();
			_headerDropdown.setVisibility(View.GONE);
			_header.setPadding(0, 0, 0, 0);
			break;
		case REFRESH_DONE:
			// A top padding of minus the full height hides the header completely. The arrow is
			// back in its pull position, so the next pull plays no reverse rotation.
			_header.setPadding(0, -HeaderRefreshHeight, 0, 0);
			_headerDropdown.clearAnimation();
			isBack = false;
			break;
		}
		_header.invalidate();
	}
	
	private void initAnim() {
		// The arrow turns half a circle about its centre; fillAfter keeps it turned after the
		// animation ends, and animReverse turns it back.
		anim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(animDuration);
		anim.setFillAfter(true);

		animReverse = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animReverse.setInterpolator(new LinearInterpolator());
		animReverse.setDuration(animDuration);
		animReverse.setFillAfter(true);
	}
}
