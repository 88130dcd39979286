/*
 * A list whose header holds a background image, a portrait, a config icon and a refresh icon, with
 * a pull-to-refresh gesture worked out from raw touch events. onTouch passes single-finger events
 * to SinglePointProcess. It moves currentRefreshState between DONE, PULL, RELEASE and NOW
 * according to how far the finger has moved down since tracking began. setHeaderContent then
 * redraws the header for the new state, and the background grows with the pull. Releasing past the
 * threshold, or tapping the refresh icon, reaches NOW and calls _refreshListener.OnRefresh(true).
 * The owner ends the refresh with setRefreshComplete(true), and footer refresh calls go to the
 * base class.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.util.MiscHelper;

public class BabyPathList extends MoreItemList implements View.OnTouchListener
{
	private final static int		REFRESH_RELEASE		= 0;

	private final static int		REFRESH_PULL			= 1;

	protected View							_header;

	protected IMG_BabyBackground	_headerBackground;

	protected IMG_BabyPortrait		_headerBabyPortrait;

	protected ImageView					_headerConfig;

	protected ImageView					_headerRefresh;

	protected TextView					_headerRefreshText;

	/**
	 * Once NOW, only setRefreshComplete(true) moves it back to DONE; touches and taps leave NOW
	 * alone.
	 */
	private int									currentRefreshState	= REFRESH_DONE;

	/**
	 * True while a gesture that began with the header at the top is being measured; startYPosition
	 * holds that gesture's first y.
	 */
	private boolean							isTracking					= false;

	private int									startYPosition			= 0;

	/**
	 * Base background height and pull cap, in pixels. At density 2 these are 320 and 100, so a 130
	 * px pull clamps to 100 and the background becomes 420.
	 */
	private int									HeaderRefreshHeight	= 0;

	private int									MaxPaddingTop				= 0;

	private RotateAnimation			anim								= null;

	public BabyPathList(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initAnim();

		addHeader();

		setHeaderContent(0);
		setOnTouchListener(this);
	}

	@Override
	public boolean isEmpty()
	{
		// The list reports empty when the adapter holds exactly two entries, not zero.
		return getAdapter().getCount() == 2;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Multi-touch events skip the refresh logic but are still passed to the view.
		if (event.getPointerCount() == 1)
		{
			SinglePointProcess(event);
		}

		// Every event also reaches the view's own onTouchEvent, so normal scrolling keeps working.
		return v.onTouchEvent(event);
	}

	public void setOnConfigListener(View.OnClickListener l)
	{
		_headerConfig.setOnClickListener(l);
	}

	public IMG_BabyBackground getBabyBackground()
	{
		return _headerBackground;
	}

	public IMG_BabyPortrait getBabyPortrait()
	{
		return _headerBabyPortrait;
	}

	/**
	 * Lets the owner show the refreshing state without a gesture. The check against NOW avoids
	 * restarting the spin animation when a refresh is already shown.
	 */
	public void assertRefreshBegin(boolean isUpSide)
	{
		if (isUpSide)
		{
			if (currentRefreshState != REFRESH_NOW)
			{
				currentRefreshState = REFRESH_NOW;
				setHeaderContent(0);
			}
		}
		else
		{
			assertFooterRefreshBegin();
		}
	}

	public void setRefreshComplete(boolean isUpSide)
	{
		if (isUpSide)
		{
			currentRefreshState = REFRESH_DONE;
			isTracking = false;
			setHeaderContent(0);
		}
		else
		{
			setFooterRefreshComplete();
		}
	}

	private void SinglePointProcess(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Tracking begins only when the header's top edge is at 0, that is, with the list
				// scrolled fully up.
				if (_header.getTop() == 0 && !isTracking)
				{
					startYPosition = (int) event.getY();
					isTracking = true;
				}
			break;

			case MotionEvent.ACTION_UP:
				// If the finger lifts short of the threshold (PULL), the header resets. If it
				// lifts past it (RELEASE), the refresh fires, and isTracking stays true until
				// setRefreshComplete.
				if (currentRefreshState != REFRESH_NOW && isTracking)
				{
					if (currentRefreshState == REFRESH_PULL)
					{
						currentRefreshState = REFRESH_DONE;
						setHeaderContent(0);
						isTracking = false;
					}
					else if (currentRefreshState == REFRESH_RELEASE)
					{
						currentRefreshState = REFRESH_NOW;
						setHeaderContent(0);

						if (_refreshListener != null)
						{
							_refreshListener.OnRefresh(true);
						}
					}
					else if (currentRefreshState == REFRESH_DONE)
					{
						isTracking = false;
					}
				}
			break;

			case MotionEvent.ACTION_CANCEL:
				// A gesture taken over by a parent ends as a short pull does, without a refresh.
				if (currentRefreshState != REFRESH_NOW)
				{
					currentRefreshState = REFRESH_DONE;
					setHeaderContent(0);
					isTracking = false;
				}
			break;

			case MotionEvent.ACTION_MOVE:
				int tempYPosition = (int) event.getY();

				// A drag that reaches the top partway through starts tracking here, measuring from
				// the current y instead of the down point.
				if (_header.getTop() == 0 && !isTracking)
				{
					startYPosition = tempYPosition;
					isTracking = true;
				}

				if (currentRefreshState != REFRESH_NOW && isTracking)
				{
					if (currentRefreshState == REFRESH_PULL)
					{
						// With MaxPaddingTop 100, a distance of 120 goes to RELEASE, 60 stays in
						// PULL and grows the background by 60, and -5 drops back to DONE.
						if (tempYPosition - startYPosition >= MaxPaddingTop)
						{
							currentRefreshState = REFRESH_RELEASE;
							setHeaderContent(tempYPosition - startYPosition);
						}
						else if (tempYPosition - startYPosition <= 0)
						{
							currentRefreshState = REFRESH_DONE;
							setHeaderContent(0);
						}
						else
						{
							setBackgroundHeight(tempYPosition - startYPosition);
						}
					}
					else if (currentRefreshState == REFRESH_RELEASE)
					{
						if (tempYPosition - startYPosition < MaxPaddingTop && tempYPosition - startYPosition > 0)
						{
							currentRefreshState = REFRESH_PULL;
							setHeaderContent(tempYPosition - startYPosition);
						}
						else if (tempYPosition - startYPosition <= 0)
						{
							currentRefreshState = REFRESH_DONE;
							setHeaderContent(0);
						}
						else
						{
							setBackgroundHeight(tempYPosition - startYPosition);
						}
					}
					else if (currentRefreshState == REFRESH_DONE)
					{
						// More than 10 px of downward movement is needed to leave DONE, so small
						// jitter does not show the pull text.
						if (tempYPosition - startYPosition > 10)
						{
							currentRefreshState = REFRESH_PULL;
							setHeaderContent(tempYPosition - startYPosition);
						}
					}
				}
			break;

			default:
			break;
		}
	}

	private void addHeader()
	{
		_header = LayoutInflater.from(_context).inflate(R.layout.ctrl_baby_path_header, this, false);

		_headerBackground = (IMG_BabyBackground) _header.findViewById(R.id.baby_path_header_bg);
		_headerConfig = (ImageView) _header.findViewById(R.id.baby_path_header_config);
		_headerRefresh = (ImageView) _header.findViewById(R.id.baby_path_header_refresh);
		_headerRefreshText = (TextView) _header.findViewById(R.id.baby_path_header_refresh_text);
		_headerBabyPortrait = (IMG_BabyPortrait) _header.findViewById(R.id.baby_path_header_portrait);

		HeaderRefreshHeight = (int) (160 * MiscHelper.CurrentDensity);
		MaxPaddingTop = (int) (50 * MiscHelper.CurrentDensity);

		addHeaderView(_header);

		_headerRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap works only from DONE, so a tap during a pull or a running refresh does
				// nothing.
				if (currentRefreshState == REFRESH_DONE)
				{
					currentRefreshState = REFRESH_NOW;
					setHeaderContent(0);

					if (_refreshListener != null)
					{
						_refreshListener.OnRefresh(true);
					}
				}
			}
		});
	}

	/**
	 * height is used only in PULL and RELEASE; NOW and DONE put the background back to its base
	 * height.
	 */
	private void setHeaderContent(int height)
	{
		switch (currentRefreshState)
		{
			case REFRESH_RELEASE:
				setBackgroundHeight(height);

				_headerRefreshText.setText("松开刷新...");
			break;

			case REFRESH_PULL:
				setBackgroundHeight(height);

				_headerRefreshText.setText("下拉刷新...");
			break;

			case REFRESH_NOW:
				setBackgroundHeight(0);

				_headerRefreshText.setText("正在刷新...");
				_headerRefresh.startAnimation(anim);
			break;

			case REFRESH_DONE:
				setBackgroundHeight(0);

				_headerRefreshText.setText("");
				_headerRefresh.clearAnimation();
			break;

			default:
			break;
		}

		_header.invalidate();
	}

	private void setBackgroundHeight(int pullDistance)
	{
		// The clamp keeps the background at no more than HeaderRefreshHeight + MaxPaddingTop,
		// however far the finger travels.
		pullDistance = (pullDistance > MaxPaddingTop ? MaxPaddingTop : pullDistance);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _headerBackground.getLayoutParams();
		lp.height = HeaderRefreshHeight + pullDistance;

		_headerBackground.setLayoutParams(lp);
	}

	private void initAnim()
	{
		// One turn every 800 ms about the icon's centre, repeated until the DONE state calls
		// clearAnimation.
		anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(800);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
	}
}
