/*
 * Gives a view a small hop: it rises 10 pixels over 50 ms while slowing, and its end action then
 * drops it back to rest over 250 ms with a bounce.
 */
package com.selnemex.infinitepads.utils;

import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimatorHelper
{

	public static void bounceEffect(View v)
	{
		Runnable endAction = new Runnable()
		{
			@Override
			public void run()
			{
				v.animate()
					.translationY(0f)
					.setDuration(250)
					.setInterpolator(new BounceInterpolator());
			}
		};
		v.animate()
			.translationY(-10f)
			.setDuration(50)
			.setInterpolator(new DecelerateInterpolator())
			.withEndAction(endAction);
	}

}
