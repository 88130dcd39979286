/*
 * Full-size cover that, while enabled, watches for a tap or a horizontal swipe starting in a strip
 * along one edge and then calls the listener. setCoverAlign picks the right or the left strip,
 * whose width is the leave_width_dimen dimension. setCoverEnable shows or hides the cover and also
 * gates touch handling. Touches go from the inflated view's touch listener through the
 * GestureDetector to gestureListener, where onDown accepts only touches inside the strip, so
 * gestures started elsewhere never reach onScroll or onSingleTapUp.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norroro.kxg.R;
import com.norroro.kxg.util.MiscHelper;

public class MenuCover extends ViewGroup implements View.OnTouchListener {
			
	private Context _context;
	private View _view;
	
	private boolean _isRight;
	private boolean _isEnable;
	
	private MiscHelper.SomethingListener _listener = null;
	
	private GestureDetector _gesture = null;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(_listener == null) return false;
			
			int leave = getResources().getDimensionPixelSize(R.dimen.leave_width_dimen);
			
			boolean retval = false;
			if(_isRight == true) {
				// With right alignment the strip is the last leave pixels of the screen width; for
				// example, with a width of 1080 and leave 60, x must be above 1020.
				if(e.getX() > MiscHelper.CurrentWidthInPixel - leave) {
					_listener.doSomething(null);
					retval = true;
				}
			} else {
				if(e.getX() < leave) {
					_listener.doSomething(null);
					retval = true;
				}
			}
			return retval;
		}
		
		@Override
		public void onShowPress(MotionEvent e) { }
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float x,float y) {
			boolean retval = false;
			// need horizontal scroll
			if(_listener != null) {
				if(_isRight) {
					// distanceX is the previous x minus the current x, so a positive value means
					// the finger moved left. It counts when it is over 20 pixels and more than
					// twice the vertical distance: 30 and 10 fires, but 30 and 20 does not. A y of
					// 0 is taken as purely horizontal.
					if(x > 20 && (y == 0 || Math.abs(x / y) > 2)) {
						_listener.doSomething(null);
						retval = true;
					}
				} else {
					// Mirror case for the left strip, where the finger must move right by more
					// than 20 pixels.
					if(x < -20 && (y == 0 || Math.abs(x / y) > 2)) {
						_listener.doSomething(null);
						retval = true;
					}
				}
			}
			return retval;
		}
		
		// onDown 必须要返回true，否则onScroll等不会发生
		@Override
		public boolean onDown(MotionEvent e) {
			
			int leave = getResources().getDimensionPixelSize(R.dimen.leave_width_dimen);
			boolean retval = false;
			if(_isRight) {
				if(e.getX() > MiscHelper.CurrentWidthInPixel - leave) retval = true;
			} else {
				if(e.getX() < leave) retval = true;
			}
			return retval;			
		}
		
		@Override
		public void onLongPress(MotionEvent e) { }
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
	};
	
	
	public MenuCover(Context context, AttributeSet attrs) {
        super(context, attrs);
		_context = context;
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_menu_cover, null);
		addView(_view);		
		
		_gesture = new GestureDetector(_context, gestureListener);
		_view.setOnTouchListener(this);
		// Starts disabled and hidden until setCoverEnable(true) is called.
		setCoverEnable(false);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0,  0, r-l, b-t);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);		
	}
		
	
	public void setCoverListener(MiscHelper.SomethingListener listener) {
		_listener = listener;		
	}
	
	public void setCoverAlign(boolean isRight) {
		_isRight = isRight;
	}
	
	public void setCoverEnable(boolean enable) {
		_isEnable = enable;
		
		if(_isEnable) setVisibility(VISIBLE); else setVisibility(GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!_isEnable) return false;
		
		return _gesture.onTouchEvent(event);
	}
	
}
