/*
 * Shows one post with its comments and lets the user comment, share, open profiles or delete. The
 * post and a permission value arrive in the launching Intent. setPostValue renders the post into a
 * header view placed above the comment list, and AsyncRefresh loads comments in the background.
 * Taps on the header's add button or on a comment open menu dialogs. Their items depend on whether
 * the current user wrote the post or comment and whether the permission equals the owner value.
 * _tempComment carries the tapped comment from the item click to the dialog choice, and each
 * comment change calls the inherited setReturnResult.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_Picture;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Comment;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Gift;
import com.norroro.kxg.ds.Guidance;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_15_view_post extends act_00_base {

	/**
	 * onCreateDialog asks the base class first, so these IDs only reach the switch below when
	 * super returns null for them.
	 */
	private static final int DIALOG_COMMENT = 151;
	private static final int DIALOG_POST = 150;

	private Post _post;
	/**
	 * Compared with Constants.Permission.OWNER to decide whether another user's post or comment
	 * gets a delete item in the menus.
	 */
	private int _permission;

	protected MoreItemList _list;

	protected EditText _commentText;

	protected View _userArea;
	protected IMG_UserPortrait _portrait;
	protected TextView _nick;
	protected TextView _relation;

	protected ImageView _milestone;
	protected TextView _timelineDate;
	protected TextView _publishDate;
	protected TextView _content;
	protected IMG_Picture _picture;
	protected ImageView _gift;
	protected Button _btnFavor;
	protected Button _btnAdd;
	protected TextView _number;

	private Comment.CommentListAdapter _adapter;

	/**
	 * The keys "post" and "permission" must match the ones read back in initialParameters.
	 */
	public static void GoThere(Activity from, Post p, int permission) {
		Intent i = new Intent(_Runtime.getAppContext(),
				act_15_view_post.class);
		Bundle d = new Bundle();
		d.putParcelable("post", p);
		d.putInt("permission", permission);
		// The request code RESULT_CONTENT lets the caller tell this screen's result apart in its own
		// onActivityResult.
		from.startActivityForResult(i.putExtras(d), RESULT_CONTENT);
	}

	/**
	 * Must run before any view setup, because setPostValue and the listeners all dereference
	 * _post.
	 */
	private void initialParameters() {
		_post = getIntent().getExtras().getParcelable("post");
		_permission = getIntent().getExtras().getInt("permission");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_15_view_post);

		initialParameters();
		_navigator = (NavigationBar) findViewById(R.id.act_15_navigator);
		_navigator.setTitleText("查看帖子");
		setBackButtonOnNavigator();

		_list = (MoreItemList) findViewById(R.id.act_15_comment_list);
		_commentText = (EditText) findViewById(R.id.act_15_send_text);
		findViewById(R.id.act_15_send_button).setOnClickListener(sendCommentListener);

		// addHeader creates the header widgets that setPostValue fills, so it has to come first,
		// and the header is attached before the adapter is set.
		addHeader();
		setPostValue();
		_adapter = new Comment.CommentListAdapter();
		_list.setAdapter(_adapter);
		_list.setHeaderDividersEnabled(false);
		_list.setOnItemClickListener(shortClickListener);
		// Both pull directions call the same refresh; isUpSide is ignored.
		_list.setOnRefreshListener(new MoreItemList.OnRefreshListener() {

			@Override
			public void OnRefresh(boolean isUpSide) {
				refresh();
			}
		});

		// Initial load; the image guidance is checked only when the post has a non-empty raw image
		// path.
		refresh();
		if (_post.ImagePath_R != null && _post.ImagePath_R.length() > 0)
			Guidance.CheckGuidance(this, Guidance.GuidanceID_IMAGE);
	}

	/**
	 * While a load is running, no second task starts, and only the footer indicator is ended so it
	 * does not keep spinning. AsyncRefresh sets _isLoading in onPreExecute.
	 */
	private void refresh() {
		if (isLoading()) {
			_list.setFooterRefreshComplete();
		} else {
			new AsyncRefresh().startAsync();
			_list.assertFooterRefreshBegin();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles a child screen that returns RESULT_OK under RESULT_CONTENT. Clearing Data first
		// means AsyncRefresh clones an empty list, so comments reload from scratch. The count is
		// incremented locally rather than fetched again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_CONTENT:
				_adapter.Data.clear();
				_adapter.notifyDataSetChanged();
				refresh();
				_post.CommentCount++;
				setCommentNumber();
				setReturnResult();
				break;
			}
		}

	}

	private void addHeader() {
		// Inflated with no parent and handed to _list.addHeaderView, so it scrolls with the
		// comments.
		View v = getLayoutInflater().inflate(R.layout.act_15_view_post_header,
				null);

		_milestone = (ImageView) v.findViewById(R.id.act_15_milestone);
		_timelineDate = (TextView) v.findViewById(R.id.act_15_timeline_text);

		_userArea = v.findViewById(R.id.act_15_user_profile);
		_portrait = (IMG_UserPortrait) v
				.findViewById(R.id.act_15_user_portrait);
		_nick = (TextView) v.findViewById(R.id.act_15_user_nick);
		_relation = (TextView) v.findViewById(R.id.act_15_user_relation);

		_content = (TextView) v.findViewById(R.id.act_15_content);
		_picture = (IMG_Picture) v.findViewById(R.id.act_15_picture);
		_gift = (ImageView) v.findViewById(R.id.act_15_gift);
		_publishDate = (TextView) v.findViewById(R.id.act_15_publish_date);
		_btnFavor = (Button) v.findViewById(R.id.act_15_favor_button);
		_btnAdd = (Button) v.findViewById(R.id.act_15_add_button);
		_number = (TextView) v.findViewById(R.id.act_15_comment_number);

		_list.addHeaderView(v);
	}

	private void setPostValue() {
		_milestone.setImageResource(_post.getMilestoneResourceID());
		_Runtime.ImageLoader.setImage(_portrait, _post.UserPortrait);
		_nick.setText(_post.UserNick);
		_relation.setText(_post.UserRelation);
		_timelineDate.setText(DateTimeHelper
				.getDateFormat(_post.TimelineDate));

		_userArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Friend f = new Friend();
				f.UserID = _post.UserID;
				f.UserNick = _post.UserNick;
				f.UserPortrait = _post.UserPortrait;

				act_17_user_profile.GoThere(act_15_view_post.this, f);
			}
		});

		// A null formatted content hides the text view entirely; a picture-only post shows no
		// empty text area.
		SpannableString content = _post.getFormattedContent();
		if (content == null)
			_content.setVisibility(View.GONE);
		else {
			_content.setVisibility(View.VISIBLE);
			_content.setText(content);
		}

		// type 3 is a gift post
		if (_post.Type == Constants.ContentType.Gift) {
			_gift.setVisibility(View.VISIBLE);
			_gift.setImageResource(Gift
					.getGiftEntityByIndex(_post.SubType).ResourceID);
			_picture.setVisibility(View.GONE);
		} else {
			_gift.setVisibility(View.GONE);
			// Display width is the screen width minus 36 dp converted to pixels. For example, 480
			// px at density 1.5 gives 480 - 54 = 426 px, which setHWRatio pairs with the post's
			// HWRatio. The view shows ImagePath_M, while a tap opens ImagePath_R.
			if (_post.ImagePath_M != null && _post.ImagePath_M.length() > 0) {
				_picture.setVisibility(View.VISIBLE);
				float width = MiscHelper.CurrentWidthInPixel
						- (36 * MiscHelper.CurrentDensity);
				_picture.setHWRatio(width, _post.HWRatio);
				_Runtime.ImageLoader.setImage(_picture, _post.ImagePath_M);

				_picture.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						act_15_view_picture.GoThere(
								act_15_view_post.this,
								_post.ImagePath_R);
					}
				});
			} else
				_picture.setVisibility(View.GONE);
		}
		_publishDate.setText("发布时间：" + DateTimeHelper.getTimeDescription(_post.PublishDate));
		_btnFavor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the tapped button for the base class's emotion dialog; a chosen emotion
				// comes back through clickEmotionComment, overridden below.
				_tempViewInList = v;
				showDialog(DIALOG_EMOTION);
			}
		});
		_btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_POST);
			}
		});
		setCommentNumber();
	}

	/**
	 * Shows the count as, for example, "评论 (3)"; it is called again after every local change to
	 * CommentCount.
	 */
	private void setCommentNumber() {
		_number.setText("评论 (" + String.valueOf(_post.CommentCount)
				+ ")");
	}

	// click this button will send a text message directly without open dialog
	private View.OnClickListener sendCommentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// showValidationWarning returns true when a check passes. Because of &&, the max-word
			// check runs only for non-empty input. The field is cleared only when AsyncNewComment
			// succeeds.
			String content = _commentText.getText().toString();
			if ((TextHelper.showValidationWarning(TextHelper
					.inputEmptyValidate(content)))
					&& TextHelper.showValidationWarning(TextHelper
							.inputMaxWordValidate(content))) {
				new AsyncNewComment(content).startAsync();
				MiscHelper.closeSoftKeyboard(_commentText
						.getWindowToken());
			}
		};
	};

	/**
	 * The which index refers to the item arrays built for DIALOG_POST in onCreateDialog. For the
	 * author, 1 and 2 are the share items and 3 deletes. For others, 1 views the author and 2
	 * exists only with owner permission, where it deletes.
	 */
	private DialogInterface.OnClickListener postListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String xpath = null;
			switch (which) {
			case 0: // comment
				// Quotes the post text in the prefill when there is any, otherwise uses the plain
				// label.
				String msg = _post.getContent();
				if (msg == null || msg.length() == 0)
					msg = "评论帖子";
				else
					msg = "评论帖子：“" + msg + "”";
				
				act_10_new_comment.GoThere(act_15_view_post.this,
						_post.PostID, null, msg);

				break;
			case 1: // view or share on sina weibo
				if (_post.UserID.equals(_Runtime.User.UserID)) {
					msg = _post.getContent();
					// Sharing needs text or a local medium picture; without either, nothing
					// happens and no message is shown. The callback counts as success only when
					// its object's string form parses as true.
					if (msg != null
							|| _post.isHaveLocalMediumPicture()) {
						showDialog(DIALOG_PROGRESS);
						SinaWeibo.addPost(
								act_15_view_post.this,
								new MiscHelper.SomethingListener() {

									@Override
									public boolean doSomething(
											Object something) {
										dismissDialog(DIALOG_PROGRESS);
										if (Boolean
												.valueOf(String
														.valueOf(something)))
											MiscHelper
													.showNews("成功分享至新浪微博");
										else
											MiscHelper
													.showNews("分享至新浪微博失败");
										return false;
									}
								}, msg,
								_post.isHaveLocalMediumPicture() ? _post.ImagePath_M
										: null);
					}
				} else {
					Friend f = new Friend();
					f.UserID = _post.UserID;
					f.UserNick = _post.UserNick;
					f.UserPortrait = _post.UserPortrait;

					act_17_user_profile.GoThere(
							act_15_view_post.this, f);
				}
				break;
			// xpath is still null here, so Tencent gets a null image path when no local medium
			// picture exists.
			case 2: // share on tencent weibo or delete
				if (_post.UserID.equals(_Runtime.User.UserID)) {
					msg = _post.getContent();
					if (msg != null
							|| _post.isHaveLocalMediumPicture()) {
						showDialog(DIALOG_PROGRESS);
						TencentQQ.getInstance().addPost(
								act_15_view_post.this,
								new MiscHelper.SomethingListener() {

									@Override
									public boolean doSomething(
											Object something) {
										dismissDialog(DIALOG_PROGRESS);
										if (Boolean
												.valueOf(String
														.valueOf(something)))
											MiscHelper
													.showNews("成功分享至腾讯微博与QQ空间");
										else
											MiscHelper
													.showNews("分享至腾讯微博与QQ空间失败");
										return false;
									}
								}, msg,
								_post.isHaveLocalMediumPicture() ? _post.ImagePath_M
										: xpath, true);
					}
				} else
					new AsyncDeletePost().startAsync();
				break;
			case 3:
				new AsyncDeletePost().startAsync();
				break;
			}
		}
	};

	/**
	 * Set on each list tap and read by both setCommentDialog and commentListener; it is cleared
	 * after a successful delete.
	 */
	private Comment _tempComment = null;

	private AdapterView.OnItemClickListener shortClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// When the tapped position yields null, no dialog opens.
			_tempComment = (Comment) parent.getItemAtPosition(position);
			if (_tempComment != null)
				showDialog(DIALOG_COMMENT);
		}
	};

	private DialogInterface.OnClickListener commentListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (_tempComment == null)
				return;

			// Indexes follow the arrays in setCommentDialog. For your own comment, 1 deletes. For
			// others, 1 views the writer and 2 appears only with owner permission.
			switch (which) {
			case 0: // comment
				String msg = "回复评论：“" + _tempComment.Content + "”";
				act_10_new_comment.GoThere(act_15_view_post.this,
						_post.PostID, _tempComment.CommentID, msg);
				break;
			case 1: // delete own comment or view user
				if (_tempComment.UserID.equals(_Runtime.User.UserID))
					new AsyncDeleteComment().startAsync();
				else {
					Friend f = new Friend();
					f.UserID = _tempComment.UserID;
					f.UserNick = _tempComment.UserNick;
					f.UserPortrait = _tempComment.UserPortrait;

					act_17_user_profile.GoThere(
							act_15_view_post.this, f);
				}
				break;
			case 2: // delete
				new AsyncDeleteComment().startAsync();
				break;
			}
		}
	};

	@Override
	protected void clickEmotionComment(String emotion) {
		new AsyncNewComment(emotion).startAsync();
	}

	@Override
	protected Dialog onCreateDialog(int DialogID) {
		// onCreateDialog runs once per ID, so the DIALOG_POST items are fixed on first show;
		// comment items vary per tap and are reset in onPrepareDialog.
		Dialog retval = super.onCreateDialog(DialogID);
		if (retval == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] menuitem = null;
			switch (DialogID) {
			case DIALOG_POST:
				builder.setTitle("请选择")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

				if (_post.UserID.equals(_Runtime.User.UserID))
					menuitem = new String[] { "发表评论", "分享到新浪微博", "分享到腾讯微博与QQ空间", "删除帖子" };
				else if (_permission == Constants.Permission.OWNER)
					menuitem = new String[] { "发表评论", "查看" + _post.UserNick,
							"删除帖子" };
				else
					menuitem = new String[] { "发表评论", "查看" + _post.UserNick };

				builder.setItems(menuitem, postListener);

				retval = builder.create();
				break;
			case DIALOG_COMMENT:
				// the items are replaced in setCommentDialog
				builder.setTitle("请选择")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setItems(new String[] { "hahaha" },
								commentListener);

				retval = builder.create();
				setCommentDialog(retval);
				break;
			}
		}
		return retval;
	}

	@Override
	protected void onPrepareDialog(int DialogID, Dialog dialog) {
		super.onPrepareDialog(DialogID, dialog);
		switch (DialogID) {
		case DIALOG_COMMENT:
			setCommentDialog(dialog);
			break;
		}
	}

	/**
	 * Swaps only the list adapter. The click listener from setItems stays on the list, so the
	 * chosen index still reaches commentListener's switch.
	 */
	private void setCommentDialog(Dialog d) {
		if (_tempComment == null)
			return;

		AlertDialog dialog = (AlertDialog) d;
		if (_tempComment.UserID.equals(_Runtime.User.UserID))
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(act_15_view_post.this,
							R.layout.item_dialog_menu, new String[] { "回复评论",
									"删除评论" }));
		else if (_permission == Constants.Permission.OWNER)
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(act_15_view_post.this,
							R.layout.item_dialog_menu, new String[] { "回复评论",
									"查看" + _tempComment.UserNick, "删除评论" }));
		else
			dialog.getListView().setAdapter(
					new ArrayAdapter<String>(act_15_view_post.this,
							R.layout.item_dialog_menu, new String[] { "回复评论",
									"查看" + _tempComment.UserNick }));
	}

	/**
	 * Deletes one comment on the server, then removes it from the list and lowers the shown count.
	 */
	private class AsyncDeleteComment extends BaseAsyncTask {
		// The comment selected when the task starts; a comment tapped meanwhile does not take its
		// place.
		private Comment _comment = _tempComment;

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// Clears the selection on success, so a later dialog click does nothing until another
			// comment is tapped.
			return _comment.DeleteComment();
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			// Removes by the captured reference, not by the current selection.
			_adapter.Data.remove(_comment);
			_adapter.notifyDataSetChanged();
			_tempComment = null;
			_post.CommentCount--;
			setCommentNumber();
			setReturnResult();
		}
	}

	/**
	 * On success, the post is removed from the local cache before the screen closes through
	 * setResultAndReturnBack.
	 */
	private class AsyncDeletePost extends BaseAsyncTask {

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return _post.DeletePost();
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			_post.DeleteFromLocalCache();

			setResultAndReturnBack();
		}
	}

	/**
	 * Fetches into a clone of the current list, so the adapter's list is not changed off the UI
	 * thread. The clone replaces Data only on success, in onPostExecute.
	 */
	private class AsyncRefresh extends BaseAsyncTask {

		private ArrayList<Comment> _temp = null;

		@Override
		protected void onPreExecute() {
			_isLoading = true;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			_temp = (ArrayList<Comment>) _adapter.Data.clone();
			return Comment.GetCommentList(_temp, _post.PostID,
					_post.BabyID);
		}

		@Override
		protected void onCancelled() {
			_isLoading = false;
			_list.setFooterRefreshComplete();
		}

		/**
		 * Overrides onPostExecute directly rather than onSuccess, so a failure shows ReceiveNote
		 * and the footer is always completed.
		 */
		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result) {
			_isLoading = false;
			if (result.isSuccess) {
				_adapter.Data = null;
				_adapter.Data = _temp;
				_adapter.notifyDataSetChanged();
				// a full page of 15 means more comments may follow
				_list.setShowFooter(result.intParams == 15 ? true
						: false);
			} else
				MiscHelper.showNews(result.ReceiveNote);

			_list.setFooterRefreshComplete();
		}
	}

	/**
	 * Used both by the send button and by emotion comments. The comment is built on the UI thread
	 * with the current time when the task is created.
	 */
	private class AsyncNewComment extends BaseAsyncTask {

		private Comment c = new Comment();

		public AsyncNewComment(String content) {
			c.PostID = _post.PostID;
			c.BabyID = _post.BabyID;
			c.Content = content;
			c.PublishDate = DateTimeHelper.Now();
		}

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return c.CreateComment(null);
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			// Writer details come from the local cache for the current user and their relation to
			// this post's baby. The new comment goes to the top, index 0, without a refetch.
			_commentText.setText("");
			setReturnResult();

			Friend f = new Friend();
			f.UserID = _Runtime.User.UserID;
			f.ReadDataFromLocalCache();
			c.UserID = f.UserID;
			c.UserNick = f.UserNick;
			c.UserPortrait = f.UserPortrait;

			Relation r = new Relation();
			r.UserID = _Runtime.User.UserID;
			r.BabyID = _post.BabyID;
			r.ReadDataFromLocalCache();
			c.UserRelation = r.UserRelation;

			_post.CommentCount++;
			setCommentNumber();
			_adapter.Data.add(0, c);
			_adapter.notifyDataSetChanged();
		}
	}
}
