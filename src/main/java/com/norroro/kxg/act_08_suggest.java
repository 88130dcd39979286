/*
 * A feedback screen: the navigator's right button sends the text in the suggest box to the server
 * once it passes the empty and maximum-length checks. AsyncSuggest builds a request with send code
 * "sugges" and the text under "suggest_text", then on success shows a thank-you message and closes
 * the screen.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_08_suggest extends act_00_base implements View.OnClickListener
{
	protected EditText _suggest;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_08_suggest);
		
		_navigator = (NavigationBar)findViewById(R.id.act_08_navigator_2);
		_navigator.setTitleText(R.string.more_option_suggest);
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("发  送", this);
		
		_suggest = (EditText)findViewById(R.id.act_08_suggest_text);
	}

	public void onClick(View v)
	{
		String content = _suggest.getText().toString();
		// Because && short-circuits, the length check and its warning run only after the empty
		// check passes.
		if (TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(content)) 
			&& TextHelper.showValidationWarning(TextHelper.inputMaxWordValidate(content)))
		{
			new AsyncSuggest(content).startAsync();
			// The keyboard closes once the task has started.
			MiscHelper.closeSoftKeyboard(_suggest.getWindowToken());
		}
	}
		
    private class AsyncSuggest extends BaseAsyncTask
    {
    	private String content;
    	
    	public AsyncSuggest(String c)
    	{
    		content = c;
    	}
    	
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) 
		{		
			// SendData is an inner class of NetworkHelper, so it has to be created through the
			// _Runtime.NET instance.
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode = "sugges";
			send.OtherParams.put("suggest_text", content);
			return _Runtime.NET.SendRequest(send, null);
		}
		
	    @Override
	    protected void onSuccess(NetworkHelper.ReceiveData result)
	    {
			// Within this class, finish() is called only here on success.
			MiscHelper.showNews("感谢您对开心果的支持与关爱，您的建议是我们成长的动力！");
			act_08_suggest.this.finish();
	    }	
    }
}
