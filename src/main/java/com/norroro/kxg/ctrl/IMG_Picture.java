/*
 * Picture control that sizes itself from a width and a height-to-width ratio, with a placeholder
 * image as its default.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norroro.kxg.R;

public class IMG_Picture extends IMG_Base {
			
	public IMG_Picture(Context context, AttributeSet attrs) {
        super(context, attrs);
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_picture, null);
		addView(_view);		
		_image = (ImageView)_view.findViewById(R.id.picture_content);
	}
	
	public void setHWRatio(float width, float ratio) {
		// The height is capped at 4/3 of the width: width 300 with ratio 2 gives 600, which is cut
		// to 400.
		float height = width * ratio;
		float heightLimit = 4 * width / 3;
		if(height > heightLimit) {
			height = heightLimit;
		}
		
		// Requires existing RelativeLayout params, that is, a RelativeLayout parent.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)this.getLayoutParams();
		param.width = (int)width;
		param.height = (int)height;
		
		this.setLayoutParams(param);
	}
	
	@Override
	protected int getDefaultImageResourceID() {
		return R.drawable.image_placeholder;
	}
	
}
