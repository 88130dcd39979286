/*
 * A popup dialog that floats a content panel beside a chosen view, with an arrow pointing at it.
 * setProperty records that view's screen position and size, together with the listener. show then
 * calls setWindow, which picks a side with room and places the window in absolute pixels from the
 * top-left. It also shows one of four arrows and aims it at the view's centre. Subclasses add
 * their panel with addContent in onCreate and give its height in dp through getCloudHeight, so
 * setProperty must be called before show.
 */
package com.norroro.kxg.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norroro.kxg.R;
import com.norroro.kxg.util.MiscHelper;

public class Cloud_Base extends Dialog
{
	private LinearLayout				_content;

	private ImageView						_arrowTop;
	private ImageView						_arrowRight;
	private ImageView						_arrowLeft;
	private ImageView						_arrowBottom;

	protected MiscHelper.SomethingListener	_listener;

	/**
	 * Filled by setProperty: the view's screen x and y, then its width and height in pixels.
	 */
	private int[]								_relatedLocation	= new int[2];
	private int[]								_relatedRect			= new int[2];

	public Cloud_Base(Context context)
	{
		super(context, R.style.dialog_cloud);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ctrl_cloud_base);

		_content = (LinearLayout) findViewById(R.id.cloud_base_content_placeholder);

		_arrowTop = (ImageView) findViewById(R.id.cloud_base_arrow_top);
		_arrowRight = (ImageView) findViewById(R.id.cloud_base_arrow_right);
		_arrowLeft = (ImageView) findViewById(R.id.cloud_base_arrow_left);
		_arrowBottom = (ImageView) findViewById(R.id.cloud_base_arrow_bottom);

		// A tap outside the cloud or the back key dismisses it.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Inflates into the placeholder, so this must be called after onCreate has found _content.
	 */
	public void addContent(int resid)
	{
		getLayoutInflater().inflate(resid, _content);
	}
	
	public void addContent(View v)
	{
		_content.addView(v);
	}

	public void setProperty(View relatedView, MiscHelper.SomethingListener listener)
	{
		// The position is read once, so the view must already be laid out, and later moves of the
		// view are not followed.
		relatedView.getLocationOnScreen(_relatedLocation);

		_relatedRect[0] = relatedView.getWidth();
		_relatedRect[1] = relatedView.getHeight();

		_listener = listener;
	}

	/**
	 * The window is placed once super.show() has created the dialog, so a new dialog can be shown
	 * directly.
	 */
	@Override
	public void show()
	{
		super.show();

		setWindow(getCloudHeight());
	}

	protected int getCloudHeight()
	{
		return 0;
	}

	private void setWindow(int cloudHeight)
	{
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// NO_LIMITS lets the window take any coordinate; clearing DIM_BEHIND leaves the screen
		// behind undimmed.
		layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		layout.flags = layout.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layout.gravity = Gravity.TOP | Gravity.LEFT;

		// Width is fixed at 260 dp. Height is getCloudHeight in dp, so 95 at density 2 gives 190
		// px.
		int fixWidth = (int) (260 * MiscHelper.CurrentDensity);
		int fixHeight = (int) (cloudHeight * MiscHelper.CurrentDensity);

		layout.width = fixWidth;
		layout.height = fixHeight;

		// Free pixels on each side of the view, used to pick where the cloud goes.
		int leftSpace = _relatedLocation[0] - 0;
		int rightSpace = MiscHelper.CurrentWidthInPixel - _relatedLocation[0] - _relatedRect[0];
		int topSpace = _relatedLocation[1];
		int bottomSpace = MiscHelper.CurrentHeightInPixel - _relatedLocation[1] - _relatedRect[1];

		RelativeLayout.LayoutParams rlContent = (RelativeLayout.LayoutParams) _content.getLayoutParams();

		ImageView arrow = null;
		int arrowMargin = (int) (10 * MiscHelper.CurrentDensity);
		int arrowWidth = (int) (40 * MiscHelper.CurrentDensity);
		RelativeLayout.LayoutParams arrowLayout;

		// Neither side is wide enough: the window is centred horizontally and placed above the
		// view if it fits, otherwise below it.
		if (leftSpace <= fixWidth && rightSpace <= fixWidth)
		{
			if (topSpace > fixHeight)
			{
				rlContent.rightMargin = 0;
				rlContent.leftMargin = 0;
				rlContent.topMargin = 0;
				rlContent.bottomMargin = arrowMargin;

				_arrowTop.setVisibility(View.GONE);
				_arrowBottom.setVisibility(View.VISIBLE);
				_arrowLeft.setVisibility(View.GONE);
				_arrowRight.setVisibility(View.GONE);

				arrow = _arrowBottom;

				layout.y = topSpace - fixHeight;
			}
			else
			{
				rlContent.rightMargin = 0;
				rlContent.leftMargin = 0;
				rlContent.topMargin = arrowMargin;
				rlContent.bottomMargin = 0;

				_arrowTop.setVisibility(View.VISIBLE);
				_arrowBottom.setVisibility(View.GONE);
				_arrowLeft.setVisibility(View.GONE);
				_arrowRight.setVisibility(View.GONE);

				arrow = _arrowTop;

				layout.y = _relatedRect[1] + topSpace - arrowMargin;
			}

			arrowLayout = (android.widget.RelativeLayout.LayoutParams) arrow.getLayoutParams();

			layout.x = (MiscHelper.CurrentWidthInPixel - fixWidth) / 2;
			// The window grows by arrowMargin to fit the arrow in the strip that the content
			// margin leaves free.
			layout.height += arrowMargin;
			// Centres the arrow under the view. On a 720 px screen at density 2 with the view at x
			// 300 and width 120, layout.x is 100 and the margin is 300 - 100 + 60 - 40 = 220.
			arrowLayout.leftMargin = _relatedLocation[0] - layout.x + _relatedRect[0] / 2 - arrowWidth / 2;
		}
		else
		{
			// At least one side fits, so left is preferred over right; the arrow points sideways
			// and the vertical place is chosen below.
			if (leftSpace > fixWidth)
			{
				rlContent.rightMargin = arrowMargin;
				rlContent.leftMargin = 0;
				rlContent.topMargin = 0;
				rlContent.bottomMargin = 0;

				_arrowTop.setVisibility(View.GONE);
				_arrowBottom.setVisibility(View.GONE);
				_arrowLeft.setVisibility(View.GONE);
				_arrowRight.setVisibility(View.VISIBLE);

				arrow = _arrowRight;

				layout.x = _relatedLocation[0] - fixWidth + arrowMargin;
			}
			else if(rightSpace > fixWidth)
			{
				rlContent.rightMargin = 0;
				rlContent.leftMargin = arrowMargin;
				rlContent.topMargin = 0;
				rlContent.bottomMargin = 0;

				_arrowTop.setVisibility(View.GONE);
				_arrowBottom.setVisibility(View.GONE);
				_arrowLeft.setVisibility(View.VISIBLE);
				_arrowRight.setVisibility(View.GONE);

				arrow = _arrowLeft;

				layout.x = _relatedLocation[0] + _relatedRect[0] - arrowMargin;
			}
			
			arrowLayout = (android.widget.RelativeLayout.LayoutParams) arrow.getLayoutParams();
			
			if(topSpace > fixHeight)
			{
				// Puts the window's bottom arrowMargin + arrowWidth/2 below the view's centre.
				// Pinned to the bottom with that margin, the arrow's centre then lines up with the
				// view's centre.
				layout.y = topSpace - fixHeight + arrowMargin + arrowWidth / 2 + _relatedRect[1] / 2;
				// The arrow's params persist across shows, so the opposite rule is cleared with 0
				// before the new one is set.
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				arrowLayout.bottomMargin = arrowMargin;
			}
			else if(bottomSpace > fixHeight)
			{
				// Mirrors the case above: the window's top sits arrowMargin + arrowWidth/2 above
				// the view's centre, with the arrow pinned to the top.
				layout.y = topSpace - arrowMargin - arrowWidth/2 + _relatedRect[1] / 2;
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				arrowLayout.topMargin = arrowMargin;
			}
			else
			{
				// Neither above nor below fits, so the window is centred vertically. The arrow's
				// top margin then moves it to the view's centre line.
				layout.y = (MiscHelper.CurrentHeightInPixel - fixHeight) / 2;
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				arrowLayout.topMargin = topSpace - layout.y + _relatedRect[1] / 2 - arrowWidth/2;
			}
		}

		arrow.setLayoutParams(arrowLayout);
		_content.setLayoutParams(rlContent);
		// CurrentStatusBarHeight is multiplied by density here, so it is held in dp, not pixels.
		layout.y -= MiscHelper.CurrentStatusBarHeight * MiscHelper.CurrentDensity;// 整体平移，状态栏的高度
		getWindow().setAttributes(layout);
	}
}
