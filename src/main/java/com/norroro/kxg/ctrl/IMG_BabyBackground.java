/*
 * Image control for a baby's background picture; it inflates its own layout and falls back to the
 * baby default background resource.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.norroro.kxg.R;
import com.norroro.kxg.ds.Baby;

public class IMG_BabyBackground extends IMG_Base {
	
	
	public IMG_BabyBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_baby_background, null);
		addView(_view);
		_image = (ImageView)_view.findViewById(R.id.ctrl_baby_background_img);
	}
	
	/**
	 * Sets a resource directly, without the NowDownloading reset that setPicture performs.
	 */
	public void setPictureResource(int resid) {
		_image.setImageResource(resid);
	}
	
	@Override
	protected int getDefaultImageResourceID() {
		return Baby.DefaultBackgroundResource;
	}
	
}
