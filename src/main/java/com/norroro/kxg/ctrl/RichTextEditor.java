/*
 * Wraps an inflated layout as a compound editor: a text field with a live remaining-character
 * counter, an emoticon grid, an optional attached picture, optional Sina and QQ share boxes, and
 * an optional prefix/value/postfix template row. The constructor finds every child view, wires all
 * listeners and hides each optional area, so callers opt in through enableShare, enableTemplate
 * and setPictureListener. Opening the emoticon panel closes the soft keyboard and, on short
 * screens, pushes the editor down. Tapping either text field, moving focus or using the close
 * button hides the panel again.
 */
package com.norroro.kxg.ctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.TextHelper;

/**
 * 加强型的EditText，添加了选择图片功能
 * 
 */
public class RichTextEditor extends ViewGroup implements View.OnClickListener
{
	private Context _context;
	private View _view;

	protected RelativeLayout _picArea;
	protected ImageView _picture;

	protected EditText _content;
	protected TextView _number;
	protected ImageView _btnCamera;

	protected LinearLayout _shareArea;
	protected CheckBox _checkSina;
	protected CheckBox _checkQQ;

	protected RelativeLayout _emotionArea;
	protected GridView _emotionGrid;

	protected RelativeLayout _templateArea;
	protected TextView _templateLeftText;
	protected TextView _templateRightText;
	protected EditText _templateValue;

	/**
	 * The inflated layout becomes the only child, and onMeasure and onLayout hand it the whole
	 * area of this view group.
	 */
	public RichTextEditor(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_context = context;

		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_rich_text_editor, null);
		addView(_view);

		_picArea = (RelativeLayout) _view.findViewById(R.id.richtext_pic_area);
		_picture = (ImageView) _view.findViewById(R.id.richtext_picture);

		_content = (EditText) _view.findViewById(R.id.richtext_content);
		_number = (TextView) _view.findViewById(R.id.richtext_number);
		_btnCamera = (ImageView) _view.findViewById(R.id.richtext_btn_camera);

		_shareArea = (LinearLayout) _view.findViewById(R.id.richtext_share_area);
		_checkSina = (CheckBox) _view.findViewById(R.id.richtext_check_sina);
		_checkQQ = (CheckBox) _view.findViewById(R.id.richtext_check_qq);
		_checkSina.setOnClickListener(this);
		_checkQQ.setOnClickListener(this);

		_emotionArea = (RelativeLayout) _view.findViewById(R.id.richtext_frame_emotion);
		_emotionGrid = (GridView) _view.findViewById(R.id.richtext_emotion_grid);
		_view.findViewById(R.id.richtext_close_emotion).setOnClickListener(this);

		_picture.setOnClickListener(this);
		_btnCamera.setOnClickListener(this);
		_view.findViewById(R.id.richtext_btn_emotion).setOnClickListener(this);
		_content.setOnClickListener(this);
		_content.setOnFocusChangeListener(focusChanging);
		_content.addTextChangedListener(watcher);

		_emotionGrid.setAdapter(new TextHelper.FaceAdapter());
		_emotionGrid.setOnItemClickListener(smileListener);

		_templateArea = (RelativeLayout) _view.findViewById(R.id.richtext_special_area);
		_templateLeftText = (TextView) _view.findViewById(R.id.richtext_template_left);
		_templateRightText = (TextView) _view.findViewById(R.id.richtext_template_right);
		_templateValue = (EditText) _view.findViewById(R.id.richtext_template_value);
		_templateValue.setOnClickListener(this);
		_templateValue.setOnFocusChangeListener(focusChanging);

		// The counter starts at the full limit because the field is empty.
		_btnCamera.setVisibility(GONE);
		_picArea.setVisibility(GONE);
		_number.setText(String.valueOf(Constants.MAX_WORDS));
		_emotionArea.setVisibility(GONE);
		_shareArea.setVisibility(GONE);
		_templateArea.setVisibility(GONE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		_view.layout(0, 0, right - left, bottom - top);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Passes the child the same specs this view was given.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)); // 重要语句，要不然控件显示不会出来
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}

	public void enableShare()
	{
		_shareArea.setVisibility(VISIBLE);
	}

	public boolean isShareToSina()
	{
		return _checkSina.isChecked();
	}

	public boolean isShareToQQ()
	{
		return _checkQQ.isChecked();
	}

	/**
	 * A CheckBox has already toggled its state when this runs, so isChecked() being true means the
	 * user has just ticked it.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.richtext_picture:
				deletePicture();
				break;

			case R.id.richtext_btn_emotion:
				_emotionArea.setVisibility(VISIBLE);
				MiscHelper.closeSoftKeyboard(_content.getWindowToken());
				resetTopMargin(true);
				break;

			case R.id.richtext_close_emotion:
				_emotionArea.setVisibility(GONE);
				resetTopMargin(false);
				break;

			case R.id.richtext_content:
			case R.id.richtext_template_value:
				_emotionArea.setVisibility(GONE);
				resetTopMargin(false);
				break;

			case R.id.richtext_btn_camera:
				if (_picListener != null)
					_picListener.doSomething(null);
				break;

			case R.id.richtext_check_sina:
				// A freshly ticked share box is unticked at once and ticked again only from the
				// authentication callback, so it shows as checked only after authentication
				// reports back. Unticking needs no authentication.
				if (_checkSina.isChecked())
				{
					_checkSina.setChecked(false);
					SinaWeibo.authenticate((Activity) _context, new MiscHelper.SomethingListener()
					{
						@Override
						public boolean doSomething(Object param)
						{
							_checkSina.setChecked(true);
							
							MiscHelper.showNews("同步分享到新浪微博");
							return false;
						}
					});
				}
				break;

			case R.id.richtext_check_qq:
				if (_checkQQ.isChecked())
				{
					_checkQQ.setChecked(false);
					TencentQQ.getInstance().authenticate((Activity) _context, new MiscHelper.SomethingListener()
					{
						@Override
						public boolean doSomething(Object param)
						{
							_checkQQ.setChecked(true);
							
							MiscHelper.showNews("同步分享到腾讯微博与QQ空间");
							return false;
						}
					});
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Applies only when MiscHelper.CurrentHeightInPixel is 480 or less. The top margin becomes 45
	 * density units while the emoticon panel is open and 1 unit otherwise; at a density of 1.5
	 * that is 67 pixels (67.5 truncated) or 1 pixel. The parent must give this view
	 * RelativeLayout.LayoutParams.
	 */
	private void resetTopMargin(boolean is45)
	{
		if (MiscHelper.CurrentHeightInPixel <= 480)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.topMargin = is45 ? (int) (45 * MiscHelper.CurrentDensity) : (int) MiscHelper.CurrentDensity;
			setLayoutParams(params);
		}
	}

	/**
	 * Stays null until setPictureListener gets a non-null listener; the camera button stays hidden
	 * until then.
	 */
	private MiscHelper.SomethingListener _picListener = null;

	public void setPictureListener(MiscHelper.SomethingListener l)
	{
		if (l != null)
		{
			_picListener = l;
			_btnCamera.setVisibility(VISIBLE);
		}
	}

	/**
	 * Path of the attached picture file, set from outside. An empty string means there is no
	 * picture.
	 */
	public String TEMP_PICTURE = "";

	public void setPictureDrawable(Drawable d)
	{
		_picture.setImageDrawable(d);
		_picArea.setVisibility(VISIBLE);
	}

	/**
	 * True only when a picture listener is set, the path is non-empty and FileHelper reports that
	 * the file exists.
	 */
	public boolean isHavePicture()
	{
		return _picListener != null && TEMP_PICTURE != null && TEMP_PICTURE.length() != 0 ? FileHelper
				.existFile(TEMP_PICTURE) : false;
	}

	/**
	 * Called when the preview image is tapped: it hides the preview, deletes the file and clears
	 * the path so isHavePicture turns false.
	 */
	private void deletePicture()
	{
		_picArea.setVisibility(GONE);
		if (TEMP_PICTURE != null && TEMP_PICTURE.length() > 0)
		{
			FileHelper.deleteFile(TEMP_PICTURE, "by user");
			TEMP_PICTURE = "";
		}
	}

	/**
	 * Where InsertContent leaves the cursor: after the inserted text, before it, or with the
	 * inserted text selected.
	 */
	public static final int SELECTION_END = 0;
	public static final int SELECTION_BEGIN = 1;
	public static final int SELECTION_SPAN = 2;

	public void InsertContent(String c)
	{
		InsertContent(c, SELECTION_END);
	}

	/**
	 * Replaces the current selection with c, or inserts at the cursor when nothing is selected,
	 * then reformats the whole text through TextHelper.FormatRichText. The cursor offsets are
	 * worked out from the plain strings. For example, "abcd" with 1..3 selected and c = "XY" gives
	 * "aXYd": SELECTION_END puts the cursor at 3, SELECTION_BEGIN at 1, and SELECTION_SPAN selects
	 * 1..3. Any other selection value leaves the cursor where setText put it.
	 */
	public void InsertContent(String c, int selection)
	{
		String text = _content.getText().toString();
		int start = _content.getSelectionStart();
		int end = _content.getSelectionEnd();
		String pre = text.substring(0, start);
		String post = text.substring(end, text.length());

		_content.setText(TextHelper.FormatRichText(pre + c + post));

		switch (selection)
		{
			case SELECTION_END:
				_content.setSelection(pre.length() + c.length());
				break;

			case SELECTION_BEGIN:
				_content.setSelection(pre.length());
				break;

			case SELECTION_SPAN:
				_content.setSelection(pre.length(), pre.length() + c.length());
				break;
		}
	}

	public void setHint(String str)
	{
		_content.setHint(str);
	}

	public String getContent()
	{
		return _content.getText().toString().trim();
	}

	public void enableTemplate()
	{
		_templateArea.setVisibility(VISIBLE);
	}

	public void setTemplatePrefix(String pre)
	{
		_templateLeftText.setText(pre);
	}

	public void setTemplatePostfix(String post)
	{
		_templateRightText.setText(post);
	}

	public void setTemplateHint(String hint)
	{
		_templateValue.setHint(hint);
	}

	public String getTemplateValue()
	{
		return _templateValue.getText().toString().trim();
	}

	/**
	 * Inserts the text of the tapped icon, which relies on the grid positions of the FaceAdapter
	 * matching the indexes of SmileIcons.
	 */
	private AdapterView.OnItemClickListener smileListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			InsertContent(TextHelper.SmileIcons[position].Text);
		}
	};

	/**
	 * Runs on both gaining and losing focus, for the content field and the template field alike.
	 */
	private OnFocusChangeListener focusChanging = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			_emotionArea.setVisibility(GONE);
			resetTopMargin(false);
		}
	};

	/**
	 * Makes sure the over-limit warning is shown once for each time the text goes over the limit,
	 * not on every keystroke.
	 */
	private boolean isPromptExceedMaxWords = false;

	private TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		// Within the limit, the counter shows the characters left; 10 characters under the limit
		// shows 10. Past the limit the counter keeps its last value and the warning fires once.
		// The flag resets when the length falls back to the limit or below, so crossing the limit
		// again warns again.
		@Override
		public void afterTextChanged(Editable s)
		{
			int length = _content.getText().length();

			if (length <= Constants.MAX_WORDS)
			{
				_number.setText(String.valueOf(Constants.MAX_WORDS - length));
				isPromptExceedMaxWords = false;
			}
			else
			{
				if (!isPromptExceedMaxWords)
				{
					TextHelper.showValidationWarning(TextHelper.INPUT_OVER_MAX_WORDS);
					isPromptExceedMaxWords = true;
				}
			}
		}
	};
}
