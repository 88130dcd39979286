/*
 * Portrait control for a partner friend's row. It inflates its own layout into itself, points the
 * base class's _image at the inner ImageView, and names the account head drawable as the default
 * picture.
 */
package com.norroro.kxg.partner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_Base;

/**
 * Head of a partner friend (Sina Weibo, Tencent Weibo, address book). Its size comes from the XML.
 */
public class IMG_PartnerPortrait extends IMG_Base {
	
	public IMG_PartnerPortrait(Context context, AttributeSet attrs) {
		super(context, attrs);
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_partner_portrait, null);
		addView(_view);
		_image = (ImageView)_view.findViewById(R.id.partner_portrait_image);
	}
	
	@Override
	protected int getDefaultImageResourceID() {
		return R.drawable.head_account;
	}
	
}
