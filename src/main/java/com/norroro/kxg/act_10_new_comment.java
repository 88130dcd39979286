/*
 * Lets the user write a comment on a post, or a reply to a comment, with the post id, an optional
 * reply id and a header line taken from the extras. The current user's portrait is read from the
 * local cache, and the title depends on whether a reply id is present. The finish button checks
 * the editor content, first for empty input and then for the word limit. It then stores the
 * content in a Comment bound to the post and sends it in the background with the reply id. On
 * success a toast-style message is shown and the result goes back to the caller.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.RichTextEditor;
import com.norroro.kxg.ds.Comment;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_10_new_comment extends act_00_base
{
	/**
	 * The reply id is stored only when it is non-empty. A missing key makes getString return null,
	 * which marks a plain comment. The screen is started for result RESULT_CONTENT.
	 */
	public final static void GoThere(Activity from,String postid,String replyid,String text)
	{
		Intent i=new Intent(_Runtime.getAppContext(),act_10_new_comment.class);
		Bundle d=new Bundle();
		
		d.putString("postid",postid);
		if(replyid!=null&&replyid.length()>0)
			d.putString("replyid",replyid);
		d.putString("text",text);
		
		from.startActivityForResult(i.putExtras(d),RESULT_CONTENT);
	}
	
	private void initialParameters()
	{
    	_postID=this.getIntent().getExtras().getString("postid");
    	// Null when GoThere left the key out; null and empty are both treated as a plain comment
    	// below.
    	_replyCommentID=this.getIntent().getExtras().getString("replyid");
    	_lineText=this.getIntent().getExtras().getString("text");
	}
		
	private String _postID;
	private String _replyCommentID;
	private String _lineText;
	
	protected IMG_UserPortrait _portrait;
	protected TextView _line;
	protected RichTextEditor _editor;
	
	private Comment _comment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_10_new_comment);	
				
		initialParameters();
		
		// nav bar
		_navigator=(NavigationBar)findViewById(R.id.act_10_navigator_2);
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("完成",
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onSaveClick();
					}
				});
		
		// comment head
		_portrait=(IMG_UserPortrait)findViewById(R.id.act_10_user_portrait);
		_line=(TextView)findViewById(R.id.act_10_comment_line);
		
		// editor
		_editor=(RichTextEditor)findViewById(R.id.act_10_editor_2);
		
		// fill data
		Friend f=new Friend();
		// Only UserID is set; ReadDataFromLocalCache is expected to fill in the portrait used
		// next.
		f.UserID=_Runtime.User.UserID;
		f.ReadDataFromLocalCache();
		
		_Runtime.ImageLoader.setImage(_portrait,f.UserPortrait);
		_line.setText(_lineText);
		
		if(_replyCommentID!=null&&_replyCommentID.length()!=0)
			_navigator.setTitleText("回  复");
		else
			_navigator.setTitleText("评  论");
		_editor.setHint("说点儿什么吧");
		
		// One Comment per screen; each save overwrites Content on this same object.
		_comment=new Comment();
		_comment.PostID=_postID;
	}

	@Override
	protected boolean promptUnsave()
	{
		// The draft counts as unsaved whenever the editor holds any content.
		if(_editor.getContent().length()>0)
			return true;
		else
			return false;
	}

	private void onSaveClick()
	{
		// The checks run in order; the first one that fails shows its warning and stops the save,
		// so the word limit is only checked on non-empty text.
		if(!TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(
				_editor.getContent())))
			return;
		if(!TextHelper.showValidationWarning(TextHelper.inputMaxWordValidate(
				_editor.getContent())))
			return;
		
		_comment.Content=_editor.getContent();
		new AsyncCreateComment().startAsync();
	}
	
    private class AsyncCreateComment extends BaseAsyncTask
    {       
        @Override
        protected NetworkHelper.ReceiveData doInBackground(Void...params)
        {
    		// A null or empty reply id is passed through unchanged to CreateComment.
    		return _comment.CreateComment(_replyCommentID);
        }
        
        @Override
        protected void onSuccess(NetworkHelper.ReceiveData result)
        {
        	if(_replyCommentID!=null&&_replyCommentID.length()!=0)
        		MiscHelper.showNews("回复成功");
        	else
        		MiscHelper.showNews("评论成功");
        	
        	// Returns RESULT_OK to the caller, which started this screen with RESULT_CONTENT.
        	setResultAndReturnBack();
        }
    }
}
