/*
 * Labelled number tile: it inflates a layout holding a number and a caption, fills its whole area
 * with that layout and lets callers set either text. A tag already set on the view when it is
 * created becomes the first caption.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norroro.kxg.R;

/**
 * 統計模塊
 * 
 */
public class StatisticItem extends ViewGroup
{
	private Context _context;
	private View _view;

	protected TextView _number;
	protected TextView _text;

	public StatisticItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_context = context;

		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_statistic_item, null);
		addView(_view);

		_number = (TextView) _view.findViewById(R.id.ctrl_statistic_item_number);
		_text = (TextView) _view.findViewById(R.id.ctrl_statistic_item_text);

		// Read right after the super constructor, which has already applied any tag from the
		// view's attributes; without a tag, the caption keeps its layout text.
		Object tag = getTag();

		if (tag != null)
			_text.setText(String.valueOf(tag));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		_view.layout(0, 0, right - left, bottom - top); // 布局的位置
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)); // 重要语句，要不然控件显示不会出来
		_view.measure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setNumber(int num)
	{
		_number.setText(String.valueOf(num));
	}

	public void setNumber(String text)
	{
		_number.setText(text);
	}

	public void setText(String text)
	{
		_text.setText(text);
	}
}
