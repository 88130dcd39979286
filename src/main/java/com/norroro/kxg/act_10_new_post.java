/*
 * Composes a new baby record of one of three content types (plain post, milestone or moment), made
 * of text, an optional template field and one picture, with optional sharing to Sina Weibo and
 * Tencent. GoThere packs the baby id, type and subtype into the intent. onCreate reads them back,
 * loads the baby from local cache and sets the title, icon, hint and template for that type.
 * Saving checks the input for the type and the word limits, then starts the upload in the
 * background and the shares alongside it. A picked picture comes back through onActivityResult
 * into the editor's TEMP_PICTURE, and the date dialog writes the timeline label.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.RichTextEditor;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Milestone;
import com.norroro.kxg.ds.Moment;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.ImageHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.Date;

public class act_10_new_post extends act_00_base {

	protected IMG_BabyPortrait _portrait;
	protected LinearLayout _timelineButton;
	protected TextView _timelineText;
	protected RichTextEditor _editor;
	protected ImageView _milestone;

	/**
	 * Set only when the user picks a date in the dialog; while false the post is sent with an
	 * empty timeline date, even though the label shows today.
	 */
	private boolean _isSetTimelineDate = false;
	private Baby _baby = null;
	private int _type = 0;
	/**
	 * Replaced by the intent extra in initialParameters; it indexes the milestone kind or the
	 * moment item and is sent as-is for plain posts.
	 */
	private int _subtype = -1;
	/**
	 * Set only in the Moment branch of onCreate, and read only in the Moment branches of
	 * onSaveClick.
	 */
	private Moment _moment = null;

	public static void GoThere(Activity from, String babyid, int type,
			int subtype) {
		Intent i = new Intent(_Runtime.getAppContext(), act_10_new_post.class);
		Bundle d = new Bundle();
		d.putString("babyid", babyid);
		d.putInt("type", type);
		d.putInt("subtype", subtype);

		// A chooser started for this result hands it on to the screen that started the chooser.
		if (from.getCallingActivity() != null)
			from.startActivity(i.putExtras(d).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		else
			from.startActivityForResult(i.putExtras(d), RESULT_CONTENT);
	}

	/**
	 * Must run before the view setup in onCreate, whose switch reads _type; a missing int extra
	 * reads back as 0.
	 */
	private void initialParameters() {
		_baby = new Baby();
		_baby.BabyID = this.getIntent().getExtras().getString("babyid");
		_baby.ReadDataFromLocalCache();
		_type = this.getIntent().getExtras().getInt("type");
		_subtype = this.getIntent().getExtras().getInt("subtype");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_10_new_post);

		initialParameters();

		_navigator = (NavigationBar) findViewById(R.id.act_10_navigator);
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClick();
			}
		});
		_portrait = (IMG_BabyPortrait) findViewById(R.id.act_10_baby_portrait);
		_timelineButton = (LinearLayout) findViewById(R.id.act_10_timeline_setting_button);
		_timelineText = (TextView) findViewById(R.id.act_10_timeline_text);
		_editor = (RichTextEditor) findViewById(R.id.act_10_editor);
		_milestone = (ImageView) findViewById(R.id.act_10_milestone);

		_Runtime.ImageLoader.setImage(_portrait, _baby.BabyPortrait);
		_timelineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_DATE);
			}
		});
		// The date dialog parses this label back through getDateForDialog.
		_timelineText
				.setText(DateTimeHelper.getDateFormat(DateTimeHelper.Now()));
		_editor.enableShare();
		_editor.setPictureListener(new MiscHelper.SomethingListener() {

			@Override
			public boolean doSomething(Object s) {
				showDialog(DIALOG_IMAGE);
				return false;
			}
		});
		
		switch (_type) {
		case Constants.ContentType.Post:
			_navigator.setTitleText("成长记录");
			_milestone.setImageResource(R.drawable.milestone_none);
			_editor.setHint("说点儿什么吧");
			break;
		case Constants.ContentType.Milestone:
			_navigator.setTitleText(Milestone.getText(_subtype));
			_milestone.setImageResource(Milestone.getResourceID(_subtype));
			_editor.setHint("记录宝宝成长的里程碑");
			break;
		case Constants.ContentType.Moment:
			_moment = Moment.getMomentItem(_subtype);
			_navigator.setTitleText(_moment.Text);
			_milestone.setImageResource(_moment.ResourceID);
			_editor.setHint(_moment.ContentHint);
			// The editor then shows prefix, input field and postfix; the input is read later
			// through getTemplateValue.
			if (_moment.HasTemplate) {
				_editor.enableTemplate();
				_editor.setTemplatePrefix(_moment.TemplatePrefix);
				_editor.setTemplateHint(_moment.TemplateHint);
				_editor.setTemplatePostfix(_moment.TemplatePostfix);
			}
			// A moment that needs a picture opens the image dialog at once.
			if (_moment.NeedPicture)
				showDialog(DIALOG_IMAGE);
			break;
		}
	}

	/**
	 * Counts any text, any template value or a picture as unsaved input.
	 */
	@Override
	protected boolean promptUnsave() {
		return _editor.getContent().length() > 0
				|| _editor.getTemplateValue().length() > 0
				|| _editor.isHavePicture();
	}

	/**
	 * Checks the input for the type first, then the word limits on content and template value, and
	 * only then starts the upload and the shares.
	 */
	private void onSaveClick() {
		switch (_type) {
		case Constants.ContentType.Post:
		case Constants.ContentType.Milestone:
			if (_editor.getContent().length() == 0 && !_editor.isHavePicture()) {
				MiscHelper.showNews("什么都没填哦");
				return;
			}
			break;
		case Constants.ContentType.Moment:
			if (_moment.HasTemplate
					&& (_editor.getTemplateValue().length() == 0)) {
				MiscHelper.showNews(_moment.TemplateHint + "没有填写哦");
				return;
			}
			if (_moment.NeedPicture && (!_editor.isHavePicture())) {
				MiscHelper.showNews("没有添加图片哦");
				return;
			}
			break;
		// Types other than the three handled above save nothing.
		default:
			return;
		}
		// The && short-circuits, so the template value is checked only once the content passes its
		// check.
		if (TextHelper.showValidationWarning(TextHelper
				.inputMaxWordValidate(_editor.getContent()))
				&& TextHelper.showValidationWarning(TextHelper
						.inputMaxWordValidate(_editor.getTemplateValue()))) {
			new AsyncCreatePost().startAsync();
			// The shares start right after the upload is started and don't wait for it, so a share
			// can succeed while the upload fails.
			if (_editor.isShareToSina() || _editor.isShareToQQ()) {
				String shareContent = "";
				switch (this._type) {
				case Constants.ContentType.Post:
				case Constants.ContentType.Milestone:
					shareContent = _editor.getContent();
					break;
				case Constants.ContentType.Moment:
					if (_moment.HasTemplate) {
						shareContent = _moment.TemplatePrefix
								+ _editor.getTemplateValue()
								+ _moment.TemplatePostfix + "。"
								+ _editor.getContent();
						// For example, a 5-character prefix, 3-character value, 2-character
						// postfix, the full stop and 140 characters of content make 151, which is
						// cut to the first 138; content shared without a template is never cut.
						if (shareContent.length() > 140) {
							shareContent = shareContent.substring(0, 138);
						}
					} else {
						shareContent = _editor.getContent();
					}
					break;
				}
				// Nothing is shared when there is neither text nor a picture.
				if (shareContent.length() != 0 || _editor.isHavePicture()) {

					if (_editor.isShareToSina()) {
						SinaWeibo.addPost(this, new MiscHelper.SomethingListener() {

							@Override
							public boolean doSomething(Object s) {
								// Only a result whose text is "true" in any case counts as
								// success; a null result becomes "null" and reads as failure.
								if (Boolean.valueOf(String.valueOf(s))) {
									MiscHelper.showNews("成功分享至新浪微博");
								} else {
									MiscHelper.showNews("分享至新浪微博失败");
								}
								return false;
							}
						}, shareContent, _editor.TEMP_PICTURE);
					}
					if (_editor.isShareToQQ()) {
						TencentQQ.getInstance().addPost(this,
								new MiscHelper.SomethingListener() {

									@Override
									public boolean doSomething(Object s) {
										if (Boolean.valueOf(String.valueOf(s))) {
											MiscHelper.showNews("成功分享至腾讯微博与QQ空间");
										} else {
											MiscHelper.showNews("分享至腾讯微博与QQ空间失败");
										}
										return false;
									}
								}, shareContent, _editor.TEMP_PICTURE, true);
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A fixed file name, so each pick overwrites the one before.
			_editor.TEMP_PICTURE = "temp_picture.jpg";
			if (ImageHelper.processPictureSelectResult(getContentResolver(),
					requestCode, data, _editor.TEMP_PICTURE, false)) {
				_editor.setPictureDrawable(new BitmapDrawable(_Runtime
						.getAppContext().getResources(), BitmapFactory
						.decodeFile(FileHelper
								.getLocalPath(_editor.TEMP_PICTURE))));
			} else {
				// A failed pick clears the name, including one left by an earlier successful pick.
				_editor.TEMP_PICTURE = "";
			}
		}
	}

	@Override
	protected Date getDateForDialog() {
		return DateTimeHelper.parseDate(_timelineText.getText().toString());
	}

	@Override
	protected void setDateForDialog(String date) {
		Date selectedDate = DateTimeHelper.parseDate(date);
		// A future date leaves both the label and _isSetTimelineDate unchanged.
		if (selectedDate.after(DateTimeHelper.Now())) {
			MiscHelper.showNews("不能选择未来时间哦!");
		} else {
			_timelineText.setText(date);
			_isSetTimelineDate = true;
		}
	}

	private class AsyncCreatePost extends BaseAsyncTask {

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... arg0) {
			// Stays empty unless a date was picked; a picked date is reparsed from the label and
			// sent in date-time format.
			String timelineDate = "";
			if (_isSetTimelineDate) {
				timelineDate = DateTimeHelper
						.getDateTimeFormat(DateTimeHelper
								.parseDate(_timelineText.getText().toString()));
			}
			return Post.CreatePost(_baby.BabyID, String.valueOf(_type),
					String.valueOf(_subtype), timelineDate,
					_editor.getContent(), _editor.TEMP_PICTURE,
					_editor.getTemplateValue());
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			MiscHelper.showNews("发送成功");
			// Returns the result to the caller; with the forward flag from GoThere it reaches the
			// screen that started the chooser.
			setResultAndReturnBack();
		}
	}
}
