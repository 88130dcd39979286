/*
 * Baby portrait control whose square size comes from its tag: "big", "normal" or "small" picks the
 * matching dimension, and the image is centred in its parent. It falls back to the baby head
 * drawable.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norroro.kxg.R;
import com.norroro.kxg.util._Runtime;

public class IMG_BabyPortrait extends IMG_Base {
	
	public IMG_BabyPortrait(Context context, AttributeSet attrs) {
        super(context, attrs);
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_baby_portrait, null);
		addView(_view);
		_image = (ImageView)_view.findViewById(R.id.baby_head);
		
		// The View constructor has already read the tag from the layout attributes. Any other tag,
		// including none, leaves imageDimen at 0, which gives a zero-sized image.
		String tag = String.valueOf(getTag());
		int imageDimen = 0;
		
		if(tag.equals("big")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.baby_portrait_big_dimen);
		else if(tag.equals("normal")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.baby_portrait_normal_dimen);
		else if(tag.equals("small")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.baby_portrait_small_dimen);
		
		RelativeLayout.LayoutParams RL = new RelativeLayout.LayoutParams(imageDimen, imageDimen);
		// These params work only while the image's parent is a RelativeLayout.
		RL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		_image.setLayoutParams(RL);
		
	}
	
	@Override
	protected int getDefaultImageResourceID() {
		return R.drawable.head_baby;
	}
}
