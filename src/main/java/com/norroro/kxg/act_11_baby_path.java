/*
 * Shows one baby's timeline of posts as a pull-to-refresh list, with a button for new content and
 * dialogs for baby settings, sharing and background changes. GoThere packs the Baby into the
 * intent, and onCreate unpacks it before any view is set up. Refreshes run on AsyncRefresh, which
 * fetches into a copy of the adapter's list and swaps it in on success, while the inherited
 * loading flag stops two refreshes from overlapping. The list's item buttons record the tapped
 * post in _tempPost, which the share dialog and the emotion-comment task then read, so that field
 * must be set before either runs.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.norroro.kxg.ctrl.BabyPathList;
import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.PathButton;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Comment;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Guidance;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.ImageHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_11_baby_path extends act_00_base implements MoreItemList.OnRefreshListener {
	/**
	 * Dialog ids handled here; any other id is left to the base class through
	 * super.onCreateDialog.
	 */
	protected static final int DIALOG_BABY_CONFIG=110;
	protected static final int DIALOG_SHARE_POST=111;
	protected static final int DIALOG_BACKGROUND=112;
	
	protected BabyPathList _list;
	protected PathButton _button;
	
	private Baby _baby=null;
	/**
	 * True for owners and editors; it decides which unread-message map is cleared, whether cached
	 * posts are shown at start, and is passed on to Post.GetPostList.
	 */
	private boolean _isCacheLocal=false;
    private Post.PostListAdapter _adapter=null;
    private SyncState _state=null;
    
    /**
     * Local file name of a picked background waiting for confirmation; empty when none is pending.
     */
    private String _tempBackground="";
    /**
     * Post last tapped through favorListener or addListener; the share dialog, shareListener and
     * AsyncNewEmotion all read it.
     */
    private Post _tempPost=null;
	
	/**
	 * Requires the launching intent to carry a Baby under "baby", as GoThere puts it; without it,
	 * reading MyPermission fails.
	 */
	private void initialParameters(){
		Bundle data=this.getIntent().getExtras();
		_baby=data.getParcelable("baby");
		_isCacheLocal=_baby.MyPermission==Constants.Permission.OWNER||_baby.MyPermission==Constants.Permission.EDITOR;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_11_baby_path);
		
		initialParameters();
		
		if(_isCacheLocal)_Runtime.MSG.MyBabyMessage.remove(_baby.BabyID);
		else _Runtime.MSG.FollowBabyMessage.remove(_baby.BabyID);
		
		_navigator=(NavigationBar)this.findViewById(R.id.act_11_navigator);
		setSystemMenuOnNavigator();
		setFriendsMenuOnNavigator(_baby);
		
		_list=(BabyPathList)this.findViewById(R.id.act_11_list);
		_list.setOnConfigListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_BABY_CONFIG);
			}});
		setBasicBabyInformation();
		
		_button=(PathButton)this.findViewById(R.id.act_11_path_button);
		_button.setPermission(_baby.MyPermission);
		_button.setOnPathButtonClickListener(pathButtonClick);
		
		// The sync state is keyed by the "babypath_" prefix plus the baby id, so each baby keeps
		// its own state, and it is loaded before the first refresh passes it to GetPostList.
		_state=new SyncState("babypath_");
		_state.setBabyID(_baby.BabyID);
		_state.getSyncState();
		
		_adapter=new Post.PostListAdapter(favorListener,addListener);
		if(_isCacheLocal)Post.ReadDataFromLocalCacheByBaby(_adapter.Data, _baby.BabyID);
		_list.setAdapter(_adapter);
		_list.setOnRefreshListener(this);
		_list.setOnItemClickListener(shortClickListener);
		// With cached posts, the first refresh fetches newer ones at the top (true); with an empty
		// list it loads from the bottom (false).
		OnRefresh(!_adapter.Data.isEmpty());
	
		Guidance.CheckGuidance(this, Guidance.GuidanceID_BALL);
	}
	
	public static void GoThere(Activity from,Baby b){
		Intent i=new Intent(_Runtime.getAppContext(),act_11_baby_path.class);
		Bundle d=new Bundle();
		d.putParcelable("baby", b);
		from.startActivity(i.putExtras(d));
	}
	
	@Override
	public void OnRefresh(boolean isUpSide) {
		// A refresh already running only ends this gesture's spinner, so one fetch at a time
		// writes to the adapter.
		if(this.isLoading()){
			_list.setRefreshComplete(isUpSide);return;
		}
		new AsyncRefresh(isUpSide).startAsync();
		_list.assertRefreshBegin(isUpSide);
	}
	
	private void setBasicBabyInformation(){
		_navigator.setTitleText(_baby.BabyNick);
		_Runtime.ImageLoader.setImage(_list.getBabyPortrait(), _baby.BabyPortrait);
		_list.getBabyPortrait().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				act_12_baby_profile.GoThere(act_11_baby_path.this, _baby);
			}});
		// A non-empty remote path wins; otherwise the built-in picture chosen by BgLocalID is
		// shown.
		if(_baby.BgImagePath!=null&&_baby.BgImagePath.length()>0)
			_Runtime.ImageLoader.setImage(_list.getBabyBackground(), _baby.BgImagePath);
		else _list.getBabyBackground().setPictureResource(Baby.getBackgroundResourceID(_baby.BgLocalID));
	}
	
	/**
	 * The row order matches setSettingDialog: for the owner 0 changes the background and 1 edits
	 * the baby; for anyone else 0 unfollows, and the page closes once that succeeds.
	 */
	private DialogInterface.OnClickListener settingListener=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(_baby.MyPermission==Constants.Permission.OWNER){
				switch(which){
				case 0:
					showDialog(DIALOG_IMAGE);break;
				case 1:
					act_04_create_baby.GoThere(act_11_baby_path.this,_baby.BabyID);
				}
			}else {
				switch(which){
				case 0:
					new AsyncCancelFollow().startAsync();break;
				}
			}
		}
	};
	
	private DialogInterface.OnClickListener shareListener=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==0){
				String c=_tempPost.getContent();
				// Builds the text passed to the comment screen: empty or null content gives just
				// the plain label, otherwise the content is quoted after it.
				if(c==null||c.length()==0)c="评论帖子";else c="评论帖子：“"+c+"”";
				act_10_new_comment.GoThere(act_11_baby_path.this, _tempPost.PostID, null, c);
				return;
			}else if(which==1){
				// Row 1 depends on who wrote the post: another user's post opens their profile,
				// while the viewer's own post is shared to Sina Weibo, matching the rows set in
				// setShareDialog.
				if(!_tempPost.UserID.equals(_Runtime.User.UserID)){
					Friend f=new Friend();
					f.UserID=_tempPost.UserID;
					f.UserNick=_tempPost.UserNick;
					f.UserPortrait=_tempPost.UserPortrait;
					act_17_user_profile.GoThere(act_11_baby_path.this, f); 
				}else{
					String c=_tempPost.getContent();
					// Only null content with no local picture stops the share; empty content still
					// goes ahead.
					if(c==null&&!_tempPost.isHaveLocalMediumPicture()) return;
					showDialog(DIALOG_PROGRESS);
					SinaWeibo.addPost(act_11_baby_path.this, new MiscHelper.SomethingListener(){
						@Override
						public boolean doSomething(Object parameter) {
							dismissDialog(DIALOG_PROGRESS);
							// The callback value is turned into a string before parsing, so only a
							// value that prints as "true" in any case counts as success.
							if(Boolean.valueOf(String.valueOf(parameter))) MiscHelper.showNews("成功分享至新浪微博");
							else MiscHelper.showNews("分享至新浪微博失败");
							return false;
						}}, 
						c,_tempPost.isHaveLocalMediumPicture()?_tempPost.ImagePath_M:null);
				}
			}else if(which==2){
				String c=_tempPost.getContent();
				if(c==null&&!_tempPost.isHaveLocalMediumPicture()) return;
				showDialog(DIALOG_PROGRESS);
				TencentQQ.getInstance().addPost(act_11_baby_path.this, new MiscHelper.SomethingListener(){
					@Override
					public boolean doSomething(Object parameter) {
						dismissDialog(DIALOG_PROGRESS);
						if(Boolean.valueOf(String.valueOf(parameter))) MiscHelper.showNews("成功分享至腾讯微博与QQ空间");
						else MiscHelper.showNews("分享至腾讯微博与QQ空间失败");
						return false;
					}},
					c,_tempPost.isHaveLocalMediumPicture()?_tempPost.ImagePath_M:null,true);
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int DialogID) {
		Dialog retval=super.onCreateDialog(DialogID);
		// Own dialogs are built only when the base class returned none for this id.
		if(retval==null){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			switch(DialogID){
			case DIALOG_BABY_CONFIG:
			{
				builder.setTitle("请选择")
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.setItems(new String[]{"hahaha"},this.settingListener);
				retval=builder.create();
				setSettingDialog(retval);
				break;
			}
			case DIALOG_SHARE_POST:
			{
				builder.setTitle("请选择")
				.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}})
				.setItems(new String[]{"hahaha"},this.shareListener);
				retval=builder.create();
				setShareDialog(retval);
				break;
			}
			case DIALOG_BACKGROUND:
			{
				// Not cancelable, so the picked file is either uploaded or deleted, and never left
				// pending.
				builder.setMessage("确定使用这张背景图片吗？")
					.setCancelable(false)
					.setPositiveButton("是", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new BaseAsyncTask().setIsEnableControl(true)
								.setIsReportFailure(true)
								.setSuccessNote("背景图片更新成功")
								.setAsyncProcess(new SimpleAsyncListener(){
								@Override
								public NetworkHelper.ReceiveData SimpleAsyncProcess() {
									return _baby.UploadBackground(_tempBackground);
								}}).startAsync();
						}})
				    .setNegativeButton("否", new DialogInterface.OnClickListener(){
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    		// Declining removes the temp file and redraws the saved background
				    		// over the preview shown in onActivityResult.
				    		FileHelper.deleteFile(_tempBackground,"background");
				    		_tempBackground="";
				    		setBasicBabyInformation();
				    	}});
				retval=builder.create();
				break;
			}
			}
		}
		return retval;
	}
	
	@Override
	protected void onPrepareDialog(int DialogID,Dialog dialog){
		super.onPrepareDialog(DialogID, dialog);
		switch(DialogID){
		case DIALOG_BABY_CONFIG:
			setSettingDialog(dialog);break;
		case DIALOG_SHARE_POST:
			setShareDialog(dialog);break;
		}
	}
	
	@Override
	protected void clickEmotionComment(String emotion){
		new AsyncNewEmotion(emotion).startAsync();
	}
	
	private void setSettingDialog(Dialog d){
		AlertDialog dialog=(AlertDialog)d;
		if(_baby.MyPermission==Constants.Permission.OWNER){
			dialog.getListView()
			.setAdapter(new ArrayAdapter<CharSequence>(
					this,
					R.layout.item_dialog_menu,
					new String[]{"更换背景图片","编辑宝宝资料"}));
		}
		else{ 
			dialog.getListView()
			.setAdapter(new ArrayAdapter<CharSequence>(
					this,
					R.layout.item_dialog_menu,
					new String[]{"取消关注"}));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(resultCode == Activity.RESULT_OK){
			// 222 and 111 carry a picked background picture
			if(requestCode == 222 
					|| requestCode == 111){
				_tempBackground="temp_background.jpg";
				// On success the picture is previewed from its saved local file before the user
				// confirms it; on failure the pending name is cleared.
				if(ImageHelper.processPictureSelectResult(
						this.getContentResolver(), requestCode, data, _tempBackground, true)){
					_list.getBabyBackground().setPicture(
							new BitmapDrawable(
									_Runtime.getAppContext().getResources(),
									BitmapFactory.decodeFile(FileHelper.getLocalPath(_tempBackground))));
					showDialog(DIALOG_BACKGROUND);
				}else _tempBackground="";
			}else if(requestCode==RESULT_EDIT_BABY){
				// The edit screen saves to the local cache, so the baby is reread from there and
				// the header redrawn.
				_baby.ReadDataFromLocalCache();setBasicBabyInformation();
			}
			else if(requestCode==RESULT_CONTENT){
				// Same direction rule as in onCreate: fetch newer posts when the list has items,
				// otherwise load from the bottom.
				OnRefresh(_adapter.Data.isEmpty()?false:true);
			}
		}
	}
	
	private void setShareDialog(Dialog d){
		AlertDialog dialog=(AlertDialog)d;
		// The viewer's own posts get both share targets; others get a profile entry named after
		// the author.
		if(_tempPost.UserID.equals(_Runtime.User.UserID)){
			dialog.getListView()
			.setAdapter(new ArrayAdapter<CharSequence>(
					this,
					R.layout.item_dialog_menu,
					new String[]{"发表评论","分享到新浪微博","分享到腾讯微博与QQ空间"}));
		}
		else{ 
			dialog.getListView()
			.setAdapter(new ArrayAdapter<CharSequence>(
					this,
					R.layout.item_dialog_menu,
					new String[]{"发表评论","查看"+_tempPost.UserNick}));
		}
	}
	
	private class AsyncRefresh extends BaseAsyncTask{
		private boolean _isup;
		private ArrayList<Post> temp=null;
		
		public AsyncRefresh(boolean isUpside){
			_isup=isUpside;
		}
		
		@Override protected void onPreExecute(){
			_isLoading=true;
		}
		@SuppressWarnings("unchecked")
		@Override protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// The background work fills a clone, so the adapter's live list is not changed while
			// the list may be drawing it; the clone replaces it only on success.
			temp=(ArrayList<Post>)_adapter.Data.clone();
			return Post.GetPostList(temp, _baby.BabyID, _isup,_isCacheLocal,_state );
		}
		@Override protected void onCancelled(){
			_isLoading=false;
			_list.setRefreshComplete(_isup);
		}
		@Override protected void onPostExecute(NetworkHelper.ReceiveData result){
			_isLoading=false;
			if(result.isSuccess){
				_adapter.Data=null;
				_adapter.Data=temp;
				_adapter.notifyDataSetChanged();
				// Pulling at the top reports how many posts are new; loading at the bottom keeps
				// the footer only when intParams is exactly 15.
				if(_isup)MiscHelper.showNews("有"+String.valueOf(result.intParams)+"条新帖子");
				else _list.setShowFooter(result.intParams==15);
			}else{
				MiscHelper.showNews(result.ReceiveNote);
			}
			// Runs after success or failure, so the spinner always stops.
			_list.setRefreshComplete(_isup);
		}
	}
	
	private class AsyncNewEmotion extends BaseAsyncTask{
		private Comment c=new Comment();
		
		/**
		 * Copies the post ids now, so the comment targets the post tapped before the emotion
		 * dialog, even if _tempPost changes later.
		 */
		public AsyncNewEmotion(String content){
			c.PostID=_tempPost.PostID;
			c.BabyID=_tempPost.BabyID;
			c.Content=content;
			c.PublishDate=DateTimeHelper.Now();
		}
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return c.CreateComment(null);
		}
		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result){
			Friend f=new Friend();
			f.UserID=_Runtime.User.UserID;
			f.ReadDataFromLocalCache();
			c.UserID=f.UserID;
			c.UserNick=f.UserNick;
			c.UserPortrait=f.UserPortrait;
			
			Relation r=new Relation();
			r.UserID=_Runtime.User.UserID;
			r.BabyID=_baby.BabyID;
			r.ReadDataFromLocalCache();
			c.UserRelation=r.UserRelation;
			
			_tempPost.CommentCount++;
			// The newest comment goes first and, once there are four, the one at index 2 is
			// dropped: [a,b,c] becomes [n,a,b,c] and then [n,a,c].
			_tempPost.Comments.add(0,c);
			if(_tempPost.Comments.size()==4)_tempPost.Comments.remove(2);
			_adapter.notifyDataSetChanged();
		}
	}
	
	private class AsyncCancelFollow extends BaseAsyncTask{
		private AsyncCancelFollow(){
			super();
		}
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return Relation.CancelFollowBaby(_baby.BabyID);
		}
		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result){
			finish();
		}
	}
	
	private View.OnClickListener favorListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Each row button's tag holds its post's index in Data; a tag that does not parse
			// picks index 0.
			_tempPost=_adapter.Data.get(MiscHelper.parseInt(String.valueOf(v.getTag()), 0));
			// The tapped view is kept for the emotion dialog; clickEmotionComment then posts the
			// chosen emotion for _tempPost.
			_tempViewInList=v;
			showDialog(DIALOG_EMOTION);
		}};
	private View.OnClickListener addListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			_tempPost=_adapter.Data.get(MiscHelper.parseInt(String.valueOf(v.getTag()), 0));
			showDialog(DIALOG_SHARE_POST);
		}};
		
	private AdapterView.OnItemClickListener shortClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
			Post p=(Post) parent.getItemAtPosition(position);
			// Opens the post with this baby's permission so the detail screen can apply the same
			// rights.
			if(p!=null) act_15_view_post.GoThere(act_11_baby_path.this,p,_baby.MyPermission);
		}};
	
	private MiscHelper.SomethingListener pathButtonClick=new MiscHelper.SomethingListener(){
		@Override
		public boolean doSomething(Object parameter) {
			// The parameter is a content type; any value outside the four cases, including an
			// unparsable one read as 0, opens nothing.
			switch(MiscHelper.parseInt(String.valueOf(parameter), 0)){
			case Constants.ContentType.Post:
				act_10_new_post.GoThere(act_11_baby_path.this, _baby.BabyID, Constants.ContentType.Post,0);break;
			case Constants.ContentType.Milestone:
				act_13_choose_milestone.GoThere(act_11_baby_path.this, _baby.BabyID);break;
			case Constants.ContentType.Gift:
				act_10_new_gift.GoThere(act_11_baby_path.this, _baby.BabyID,_baby.BabyNick,false);break;
			case Constants.ContentType.Moment:
				act_14_choose_moment.GoThere(act_11_baby_path.this,_baby.BabyID);break;
			}
			return false;
		}};
}
