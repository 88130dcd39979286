/*
 * User portrait control sized by its tag and centred in its parent, with the account head drawable
 * as its default.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norroro.kxg.R;
import com.norroro.kxg.util._Runtime;

public class IMG_UserPortrait extends IMG_Base {
	
	public IMG_UserPortrait(Context context, AttributeSet attrs) {
        super(context, attrs);
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_user_portrait, null);
		addView(_view);		
		_image = (ImageView)_view.findViewById(R.id.account_head);		
		
		// The tags "large", "big", "normal" and "small" each map to their own dimension resource;
		// the View constructor has already read the tag from the layout attributes. Any other
		// value, including no tag, leaves the size at 0.
		String tag = String.valueOf(getTag());
		int imageDimen = 0;
		
		if(tag.equals("large")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.user_portrait_large_dimen);
		else if(tag.equals("big")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.user_portrait_big_dimen);
		else if(tag.equals("normal")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.user_portrait_normal_dimen);
		else if(tag.equals("small")) imageDimen = _Runtime.getAppContext().getResources().getDimensionPixelSize(R.dimen.user_portrait_small_dimen);
		
		// Makes the image square, with imageDimen for both width and height.
		RelativeLayout.LayoutParams RL = new RelativeLayout.LayoutParams(imageDimen, imageDimen);
		// This requires the image's parent to be a RelativeLayout.
		RL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		_image.setLayoutParams(RL);
	}
	
	@Override
	protected int getDefaultImageResourceID() {
		return R.drawable.head_account;
	}
	
}
