/*
 * A single-button bar that stays hidden until text is given, then slides its button down into view
 * once; later text changes only relabel it. _isMoveOut records whether the slide has happened,
 * setHidden clears it so the next text animates again, and button clicks are forwarded to the
 * listener as doSomething(null).
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.norroro.kxg.R;
import com.norroro.kxg.util.MiscHelper;

public class MoveItem extends ViewGroup {

	private Context _context;
	private MiscHelper.SomethingListener _listener = null;
	private View _view;
	private Button _button;
	private boolean _isMoveOut;
	
	public MoveItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_move_item, null);
		addView(_view);
		_button = (Button) _view.findViewById(R.id.move_item_button);
		_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(_listener != null)
					_listener.doSomething(null);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0, 0, r - l, b - t);
	}
	
	/**
	 * Takes the full size from both specs whatever their mode and passes the same specs to the
	 * inflated child, which onLayout then stretches over the whole area.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Takes a MiscHelper.SomethingListener, so it overloads rather than replaces View's
	 * setOnClickListener and only receives button clicks.
	 */
	public void setOnClickListener(MiscHelper.SomethingListener listener){
		this._listener = listener;
	}
	
	public void setHidden(){
		this._isMoveOut = false;
		setVisibility(View.GONE);
	}
	
	/**
	 * After setHidden, the next call shows and animates the button; with the bar already out, only
	 * the label changes.
	 */
	public void setText(String text){
		_button.setText(text);
		if(!_isMoveOut){
			showButton();
		}
	}
	
	private void showButton(){
		this._isMoveOut = true;
		setVisibility(View.VISIBLE);
		invalidate();
		// slide the button down from above its own position
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(400);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(false);
		_button.startAnimation(anim);
	}
}
