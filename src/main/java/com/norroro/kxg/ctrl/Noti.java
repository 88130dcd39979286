/*
 * A small badge around one TextView that starts invisible and shows either a count or a fixed
 * marker character. The view's tag picks the style once at construction: "rect" gives the noti2
 * background with the small font, anything else the noti background with the tiny font.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.util._Runtime;

public class Noti extends ViewGroup {

	private Context _context;
	private TextView _view;

	public Noti(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;		
		_view = (TextView)LayoutInflater.from(_context).inflate(R.layout.ctrl_noti, null);
		addView(_view);
		
		String tag = String.valueOf(getTag());
		if(tag==null)
			tag = "";
		
		if(tag.equals("rect")){
			_view.setBackgroundResource(R.drawable.noti2);
			// getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX
			// to avoid scaling it twice.
			_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.font_size_small));				
		}else{
			_view.setBackgroundResource(R.drawable.noti);
			_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.font_size_tiny));				
		}
		_view.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0, 0, r - l, b - t);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Zero or negative hides the badge, 1 to 9 show the digit, and larger counts collapse to "N",
	 * so 12 shows "N".
	 */
	public void setNumber(int n){
		if(n<=0){
			_view.setVisibility(View.INVISIBLE);
		}else if(n>9){
			_view.setText("N");
			_view.setVisibility(View.VISIBLE);
		}else{
			_view.setText(String.valueOf(n));
			_view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shares the TextView with setNumber, so whichever runs last decides the text; false uses
	 * GONE, unlike setNumber's INVISIBLE.
	 */
	public void setNewNotification(boolean isnew){
		if(isnew){
			_view.setText("新");
			_view.setVisibility(View.VISIBLE);
		}else{
			_view.setVisibility(View.GONE);
		}
	}
}
