/*
 * A cloud popup with five emotion buttons, 95 dp tall. A tap plays a 200 ms grow-and-fade on the
 * tapped button. When that ends, the button's tag goes as a string to the listener from
 * setProperty, and the popup is dismissed.
 */
package com.norroro.kxg.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.norroro.kxg.R;

public class Cloud_EmotionComment extends Cloud_Base implements View.OnClickListener
{
	/**
	 * Set while an animation runs, so taps on any button are ignored until it ends.
	 */
	private boolean	_isClicking	= false;

	public Cloud_EmotionComment(Context context)
	{
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addContent(R.layout.ctrl_cloud_emotion_comment);

		findViewById(R.id.cloud_emotion_button_1).setOnClickListener(this);
		findViewById(R.id.cloud_emotion_button_2).setOnClickListener(this);
		findViewById(R.id.cloud_emotion_button_3).setOnClickListener(this);
		findViewById(R.id.cloud_emotion_button_4).setOnClickListener(this);
		findViewById(R.id.cloud_emotion_button_5).setOnClickListener(this);
	}

	@Override
	protected int getCloudHeight()
	{
		return 95;
	}

	@Override
	public void onClick(final View v)
	{
		if (_isClicking == false)
		{
			_isClicking = true;

			AnimationSet as = new AnimationSet(true);
			// The button scales to four times its size about its centre while fading out;
			// setFillAfter(false) restores its look afterwards.
			as.addAnimation(new ScaleAnimation(1f, 4f, 1f, 4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			as.addAnimation(new AlphaAnimation(1f, 0f));
			as.setDuration(200);
			as.setInterpolator(new AccelerateDecelerateInterpolator());
			as.setFillAfter(false);

			as.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The choice is reported only if hasEnded is true. Otherwise the view's
					// animation is cleared and _isClicking stays set.
					if (animation.hasEnded())
					{
						// String.valueOf turns a missing tag into the text "null" instead of
						// throwing.
						String emotion = String.valueOf(v.getTag());

						if (_listener != null)
						{
							_listener.doSomething(emotion);
						}

						_isClicking = false;
						dismiss();
					}
					else
					{
						v.clearAnimation();
					}
				}
			});

			v.startAnimation(as);
		}
	}
}
