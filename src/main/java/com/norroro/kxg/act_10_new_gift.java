/*
 * Sends a gift to a baby whose id and nick come in the extras. A birthday gift or the first
 * catalogue entry is preselected. The gift button opens act_10_new_gift_choose, and its "giftid"
 * result is looked up with getGiftEntityByIndex to replace the choice. Sending calls
 * Post.CreatePost in the background with the selected entity id and the message text. On success
 * it shows a confirmation and returns a result to the caller.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Gift;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_10_new_gift extends act_00_base
{
	/**
	 * Started for result RESULT_CONTENT. The gift chooser uses the same request code, which onActivityResult
	 * handles.
	 */
	public final static void GoThere(Activity from,String babyid,String babynick,boolean isForBirthday)
	{
		Intent i=new Intent(_Runtime.getAppContext(),act_10_new_gift.class);
		Bundle d=new Bundle();
		
		d.putString("id",babyid);
		d.putString("nick",babynick);
		d.putBoolean("birth",isForBirthday);
		
		from.startActivityForResult(i.putExtras(d),RESULT_CONTENT);
	}
	
	private void initialParameters()
	{
    	_babyID=this.getIntent().getExtras().getString("id");
    	_babyNick=this.getIntent().getExtras().getString("nick");
    	_forBirthday=this.getIntent().getExtras().getBoolean("birth");
	}
	
    /**
     * Defaults are overwritten by initialParameters; a missing string key yields null there, and a
     * missing boolean yields false.
     */
    private String _babyID="";
    private String _babyNick="";
    private boolean _forBirthday=false;
    /**
     * Must be non-null before onCreate reaches setImageResource; both branches below assign it.
     */
    private Gift.GiftEntity _selectedEntity=null;
    
    protected ImageView _giftImage;
    protected EditText _giftText;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_10_new_gift);	
				
		initialParameters();
		
		// nav bar
		_navigator=(NavigationBar)findViewById(R.id.act_10_navigator_3);
		_navigator.setTitleText(_babyNick);
		setBackButtonOnNavigator();

		_navigator.setRightButtonText("赠  送",
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// No text check is made; an empty box sends an empty string as the
						// message.
						new AsyncSendGift().startAsync();

						MiscHelper.closeSoftKeyboard(_giftText.getWindowToken());
					}
				});
		
		// select gift
		findViewById(R.id.act_10_gift_select).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						act_10_new_gift_choose.GoThere(act_10_new_gift.this);
					}
				});
		_giftImage=(ImageView)findViewById(R.id.act_10_gift_image);
		_giftText=(EditText)findViewById(R.id.act_10_gift_text);
		
		// make ready to use
		if(_forBirthday)
			_selectedEntity=Gift.getBirthdayEntity();
		else
			_selectedEntity=Gift.getGiftEntityByIndex(0);
		// The preview always shows the current selection; onActivityResult repeats this after each
		// choice.
		_giftImage.setImageResource(_selectedEntity.ResourceID);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if(resultCode==RESULT_OK)
		{
			// This screen only receives results of activities it started, so this code here means
			// the chooser.
			if(requestCode==RESULT_CONTENT)
			{
				// choose gift complete
				int id=data.getIntExtra("giftid", 0);
				_selectedEntity=Gift.getGiftEntityByIndex(id);
				_giftImage.setImageResource(_selectedEntity.ResourceID);
			}
		}
	}
	
    private class AsyncSendGift extends BaseAsyncTask
    {       
        @Override
        protected NetworkHelper.ReceiveData doInBackground(Void...params)
        {
        	// The selection and the message text are read on the background thread at send time,
        	// so the latest choice and text are used.
        	return Post.CreatePost(
        			_babyID
        			,String.valueOf(3)
        			,String.valueOf(_selectedEntity.EntityID)
        			,""
        			,_giftText.getText().toString()
        			,null
        			,"");
        }
        
        @Override
        protected void onSuccess(NetworkHelper.ReceiveData result)
        {
        	MiscHelper.showNews("礼物赠送成功");
			// The caller receives RESULT_OK for its RESULT_CONTENT request.
			setResultAndReturnBack();
        }
    }
}
