/*
 * An expandable action menu: tapping the container slides it up and fades it out while the
 * placeholder view slides down into view, and closing does the reverse. isOpen tracks which state
 * is showing and is flipped by MoveTo before any animation runs, so taps during an animation are
 * judged against the new state. The post, milestone, moment and gift buttons act only while open;
 * choosing one first closes the menu and reports the item to the outer listener only when the
 * closing animation ends. setPermission hides buttons by role.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.norroro.kxg.R;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;

public class PathButton extends ViewGroup implements View.OnClickListener {

	private Context _context;
	private View _view;
	/**
	 * Starts true only so the MoveTo(false, null) call in the constructor flips it to false,
	 * leaving the control closed with no animation.
	 */
	private boolean isOpen = true;
	private MiscHelper.SomethingListener _listener = null;

	protected View _container;
	protected View _close;
	
	protected View _placeholder;
	
	protected Button _btnPost;
	protected View _divMilestone;
	protected Button _btnMilestone;
	protected View _divMoment;
	protected Button _btnMoment;
	protected View _divGift;
	protected Button _btnGift;
	/**
	 * Length in milliseconds of every slide and fade in MoveTo.
	 */
	private static final int duration = 350;
	
	public PathButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_view = LayoutInflater.from(_context).inflate(
				R.layout.ctrl_path_button, null);
		addView(_view);
		
		_container = _view.findViewById(R.id.path_button_container);
		_close = _view.findViewById(R.id.path_button_close);
		
		_placeholder = _view.findViewById(R.id.path_button_placeholder);
		
		_btnPost =  (Button) _view.findViewById(R.id.path_button_post);
		_divMilestone = _view.findViewById(R.id.path_button_milestone_divider);
		_btnMilestone = (Button) _view.findViewById(R.id.path_button_milestone);
		_divMoment = _view.findViewById(R.id.path_button_moment_divider);
		_btnMoment = (Button) _view.findViewById(R.id.path_button_moment);
		_divGift = _view.findViewById(R.id.path_button_gift_divider);
		_btnGift = (Button) _view.findViewById(R.id.path_button_gift);
		
		_container.setOnClickListener(this);
		_close.setOnClickListener(this);
		
		_btnPost.setOnClickListener(this);
		_btnMilestone.setOnClickListener(this);
		_btnMoment.setOnClickListener(this);
		_btnGift.setOnClickListener(this);
		// Sets the initial closed state: placeholder gone, container visible.
		MoveTo(false, null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Only hides parts, so a later call cannot restore what an earlier one removed. OWNER drops
	 * the gift item, READER keeps only the gift button, VISITOR hides the whole inflated view; any
	 * other value changes nothing.
	 */
	public void setPermission(int permission){
		if(permission == Constants.Permission.OWNER){
			_divGift.setVisibility(View.GONE);
			_btnGift.setVisibility(View.GONE);
		}else if(permission == Constants.Permission.READER){
			_btnPost.setVisibility(View.GONE);
			_divMilestone.setVisibility(View.GONE);
			_btnMilestone.setVisibility(View.GONE);
			_divMoment.setVisibility(View.GONE);
			_btnMoment.setVisibility(View.GONE);
			_divGift.setVisibility(View.GONE);
		}else if(permission == Constants.Permission.VISITOR){
			_view.setVisibility(View.GONE);
		}
	}
	
	public void setOnPathButtonClickListener(MiscHelper.SomethingListener l){
		this._listener = l;
	}

	// the listener receives 0 (post), 1 (milestone), 2 (moment) or 3 (gift)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the closed container opens the menu with a vibration; while open, the same tap
		// does nothing.
		case R.id.path_button_container:{
			if (!isOpen) {
				MiscHelper.Vibrate();
				MoveTo(true, null);
			}
			break;
		}
		case R.id.path_button_close:{
			if (isOpen) {
				MoveTo(true, null);
			}
			break;
		}
		// The item callback is handed to MoveTo and runs only when the closing animation ends, so
		// the menu is gone before the outer listener acts.
		case R.id.path_button_post:{
			if (isOpen){
				MoveTo(true, new MiscHelper.SomethingListener() {
					
					@Override
					public boolean doSomething(Object o) {
						if(_listener != null)
							_listener.doSomething(Constants.ContentType.Post);
						return false;
					}
				});
			}
			break;
		}
		case R.id.path_button_milestone:{
			if (isOpen){
				MoveTo(true, new MiscHelper.SomethingListener() {
					
					@Override
					public boolean doSomething(Object o) {
						if(_listener != null)
							_listener.doSomething(Constants.ContentType.Milestone);
						return false;
					}
				});
			}
			break;
		}
		case R.id.path_button_moment:{
			if (isOpen){
				MoveTo(true, new MiscHelper.SomethingListener() {
					
					@Override
					public boolean doSomething(Object o) {
						if(_listener != null)
							_listener.doSomething(Constants.ContentType.Moment);
						return false;
					}
				});
			}
			break;
		}
		case R.id.path_button_gift:{
			if (isOpen){
				MoveTo(true, new MiscHelper.SomethingListener() {
					
					@Override
					public boolean doSomething(Object o) {
						if(_listener != null)
							_listener.doSomething(Constants.ContentType.Gift);
						return false;
					}
				});
			}
			break;
		}
		}
	}
	
	/**
	 * Toggles isOpen and animates both views toward the new state. isAnimated matters only when
	 * closing: with false the placeholder is hidden at once and the container just becomes
	 * visible. l is called only on an animated close.
	 */
	private void MoveTo(boolean isAnimated, final MiscHelper.SomethingListener l){
		// Slide distance in pixels: 88 scaled by MiscHelper.CurrentDensity, so a value of 2.0
		// gives 176.
		int distance =(int) (88 * MiscHelper.CurrentDensity);
		isOpen = !isOpen;
		if(!isOpen){
			if(isAnimated){
				AnimationSet as = new AnimationSet(true);
				// Moves the placeholder up by distance from its own position while fading it out;
				// fillAfter keeps it at that faded end.
				TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
	            		0, Animation.RELATIVE_TO_SELF, 0,
	            		Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -distance);
				as.addAnimation(ta);
				AlphaAnimation aa = new AlphaAnimation(1, 0);
				as.addAnimation(aa);
				as.setDuration(duration);
				as.setInterpolator(new AccelerateDecelerateInterpolator());
				as.setFillAfter(true);
				
				as.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if(animation.hasEnded()){	
							if(l != null)
								l.doSomething(null);
						}else{
							_placeholder.setVisibility(View.GONE);
							_placeholder.clearAnimation();
						}
					}
				});
				
				_placeholder.startAnimation(as);
			}else{
				_placeholder.setVisibility(View.GONE);
			}
			_container.setVisibility(View.VISIBLE);
			if(isAnimated){
				AnimationSet containerAS = new AnimationSet(true);
				// The container comes down from distance above and fades in, the reverse of its
				// move when opening.
				TranslateAnimation containerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
		        		0, Animation.RELATIVE_TO_SELF, 0,
		        		Animation.ABSOLUTE, -distance, Animation.RELATIVE_TO_SELF, 0);
				containerAS.addAnimation(containerAnim);
				AlphaAnimation aa = new AlphaAnimation(0, 1);
				containerAS.addAnimation(aa);
				containerAS.setDuration(duration);
				containerAS.setInterpolator(new AccelerateDecelerateInterpolator());
				containerAS.setFillAfter(false);
				_container.startAnimation(containerAS);
			}
		}else{
			// Opening: the placeholder drops in from distance above while the container slides up
			// and fades out.
			_placeholder.setVisibility(View.VISIBLE);

			AnimationSet as = new AnimationSet(true);
			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
            		0, Animation.RELATIVE_TO_SELF, 0,
            		Animation.ABSOLUTE, -distance, Animation.RELATIVE_TO_SELF, 0);
			as.addAnimation(ta);
			AlphaAnimation aa = new AlphaAnimation(0, 1);
			as.addAnimation(aa);
			as.setDuration(duration);
			as.setInterpolator(new AccelerateDecelerateInterpolator());
			as.setFillAfter(false);
			_placeholder.startAnimation(as);
			
			
			AnimationSet containerAS = new AnimationSet(true);
			TranslateAnimation containerAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
	        		0, Animation.RELATIVE_TO_SELF, 0,
	        		Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -distance);
			containerAS.addAnimation(containerAnim);
			AlphaAnimation containerAA = new AlphaAnimation(1, 0);
			containerAS.addAnimation(containerAA);
			containerAS.setDuration(duration);
			containerAS.setInterpolator(new AccelerateDecelerateInterpolator());
			// fillAfter holds the container faded until onAnimationEnd hides it.
			containerAS.setFillAfter(true);
			
			containerAS.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Setting GONE and then clearing the animation drops the faded, shifted end
					// state, so the container appears in its normal place the next time it is
					// shown.
					_container.setVisibility(View.GONE);
					_container.clearAnimation();
				}
			});
			
			_container.startAnimation(containerAS);
		}
	}
}
