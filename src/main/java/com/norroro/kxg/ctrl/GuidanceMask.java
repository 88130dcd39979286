/*
 * Shows one of three guidance pictures in a dimmed, cancelable dialog, chosen by the id given to
 * the constructor. onCreate sets the picture and then calls setWindow, which uses the same id to
 * place the window at the top-left, the centre or the bottom-left and gives it a fixed size.
 * Tapping the picture or outside it closes the dialog.
 */
package com.norroro.kxg.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norroro.kxg.R;
import com.norroro.kxg.ds.Guidance;
import com.norroro.kxg.util.MiscHelper;

public class GuidanceMask extends Dialog {
		
	private int _guidanceID;
	
	protected ImageView _guidancePic;
	
	public GuidanceMask(Context context, int guidanceId) {
		super(context, R.style.dialog_cloud);
		_guidanceID = guidanceId;
	}  
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  		
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.ctrl_guidance_mask);
        _guidancePic = (ImageView)findViewById(R.id.ctrl_guidance);
        _guidancePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuidanceMask.this.dismiss();
			}
		});
        
        // An id outside the three cases leaves the image empty, and in setWindow it keeps the
        // window's existing gravity.
        switch(_guidanceID) {
        case Guidance.GuidanceID_MENU:
        	_guidancePic.setImageResource(R.drawable.guidance_menu);
        	break;
        case Guidance.GuidanceID_IMAGE:
        	_guidancePic.setImageResource(R.drawable.guidance_pic);
        	break;
        case Guidance.GuidanceID_BALL:
        	_guidancePic.setImageResource(R.drawable.guidance_ball);
        	break;
        }
        
        setCancelable(true);  
        setCanceledOnTouchOutside(true); 
        
        setWindow();
        
	}  
	
	protected void setWindow() {
		// Dim the background and place the guidance picture according to its id
        WindowManager.LayoutParams params = getWindow().getAttributes();  
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        
        switch(_guidanceID) {
        case Guidance.GuidanceID_MENU:
        	params.gravity = Gravity.LEFT | Gravity.TOP;
        	break;
        case Guidance.GuidanceID_IMAGE:
        	params.gravity = Gravity.CENTER;
        	break;
        case Guidance.GuidanceID_BALL:
        	params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        	break;
        }
        
        // The size is 320 by 150 density-independent units, so at a density of 2.0 the window is
        // 640 by 300 pixels.
        params.width = (int)(320 * MiscHelper.CurrentDensity);
        params.height = (int)(150 * MiscHelper.CurrentDensity);
        
        getWindow().setAttributes(params);  
	}
    
}
