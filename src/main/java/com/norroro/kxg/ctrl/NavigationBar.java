/*
 * A top bar built from an inflated layout: a title, left and right buttons that can each show an
 * image, a text or both, and a notification badge exposed as the public NotificationIcon field.
 * The setters only ever switch parts to VISIBLE and attach listeners; nothing here hides them
 * again. Measuring and layout give the inflated layout the whole area of this view.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroro.kxg.R;

public class NavigationBar extends ViewGroup {

	private Context _context;
	private View _view;
	private RelativeLayout _btnLeft;
	private RelativeLayout _btnRight;
	private ImageView _imgLeft;
	private TextView _textLeft;
	private TextView _textRight;
	private ImageView _imgRight;
	private TextView _title;
	/**
	 * Public so callers can drive the badge directly, for example NotificationIcon.setNumber(3).
	 */
	public Noti NotificationIcon;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;		
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_navigation_bar, null);
		addView(_view);
		
		_btnLeft = (RelativeLayout) _view.findViewById(R.id.navigator_button_left);
		_btnRight = (RelativeLayout) _view.findViewById(R.id.navigator_button_right);
		_textLeft = (TextView) _view.findViewById(R.id.navigator_text_left);
		_imgLeft = (ImageView) _view.findViewById(R.id.navigator_img_left);
		_textRight = (TextView) _view.findViewById(R.id.navigator_text_right);
		_imgRight = (ImageView) _view.findViewById(R.id.navigator_img_right);
		_title = (TextView) _view.findViewById(R.id.navigator_title);
		NotificationIcon = (Noti) _view.findViewById(R.id.navigator_noti);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0, 0, r - l, b - t);
	}
	
	/**
	 * Reports the spec sizes whatever their mode, so under wrap_content the bar takes all the room
	 * the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}


	public void setTitleText(String text){
		_title.setText(text);
	}
	
	public void setTitleText(int resid){
		_title.setText(resid);
	}
	
	/**
	 * Shows the left button and its image; a later setLeftButtonText also reveals the text beside
	 * it, and the newest listener replaces the earlier one.
	 */
	public void setLeftButtonImage(int resid, OnClickListener listener){
		_btnLeft.setVisibility(View.VISIBLE);
		_btnLeft.setOnClickListener(listener);
		_imgLeft.setVisibility(View.VISIBLE);
		_imgLeft.setImageResource(resid);
	}
	
	public void setLeftButtonText(String text, OnClickListener listener){
		_btnLeft.setVisibility(View.VISIBLE);
		_btnLeft.setOnClickListener(listener);
		_textLeft.setVisibility(View.VISIBLE);
		_textLeft.setText(text);
	}
	
	/**
	 * Same pattern as the left side: each call replaces the right button's listener and makes only
	 * the image visible.
	 */
	public void setRightButtonImage(int resid, OnClickListener listener){
		_btnRight.setVisibility(View.VISIBLE);
		_btnRight.setOnClickListener(listener);
		_imgRight.setVisibility(View.VISIBLE);
		_imgRight.setImageResource(resid);
	}
	
	public void setRightButtonText(String text, OnClickListener listener){
		_btnRight.setVisibility(View.VISIBLE);
		_btnRight.setOnClickListener(listener);
		_textRight.setVisibility(View.VISIBLE);
		_textRight.setText(text);
	}
}
