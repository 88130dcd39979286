/*
 * Base for the image controls: a group holding one inflated view that fills its bounds, with an
 * ImageView inside it. Subclasses must assign _view and _image in their constructors, because
 * layout, measuring and every picture call use them. They may also override
 * getDefaultImageResourceID.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norroro.kxg.util._Runtime;

public class IMG_Base extends ViewGroup {	
	
	protected Context _context;
	
	protected View _view;	
	protected ImageView _image;		
	
	/**
	 * Set back to null by every setPicture call.
	 */
	public String NowDownloading = null;
					

	public IMG_Base(Context context, AttributeSet attrs) {
        super(context, attrs);
		_context = context;
		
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
	
	
	public void setPicture(Drawable drawable) {
		setPicture(drawable, false);
	}
	
	
	public void setPicture(Drawable drawable, boolean isClone) {
		if(isClone) {
			_image.setImageDrawable(drawable.getConstantState().newDrawable(_Runtime.getAppContext().getResources())); // 新开一个，防止重复使用一个
		} else {
			_image.setImageDrawable(drawable);
		}
		NowDownloading = null;
	}
	
	public void setDefaultImage() {
		// -1 means there is no default, so the image is cleared instead of loading a resource.
		if(getDefaultImageResourceID() == -1) {
			_image.setImageDrawable(null);
		} else {
			_image.setImageResource(getDefaultImageResourceID());
		}
	}
	
	protected int getDefaultImageResourceID() {
		return -1;
	}
}
