/*
 * A tutorial tip view whose heading, body, count, button label and pointer side are set only from
 * XML attributes when it is built. No setters exist beyond the listener. The heading and the
 * "count of max" line are hidden when their values are missing. The pointer position shows at most
 * one of three pointer images and picks a matching background for the info box. A tap on the
 * button is passed to the listener with this bubble.
 */
package com.selnemex.infinitepads.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnemex.infinitepads.R;

/*
TutorialBubble contains the text and UI stuff for a tutorial tip:
a heading, the body text, an optional count, a button the user can press, & a triangle pointer
that lets the tip appear near the UI element the tip is for.
 */
public class TutorialBubble extends LinearLayout
{

	public enum PointerPosition
	{
		NONE,
		TOP_LEFT,
		TOP_RIGHT,
		LEFT_TOP,
    ;
		/**
		 * Turns the integer XML attribute into a position: 1, 2 and 3 give TOP_LEFT, TOP_RIGHT and
		 * LEFT_TOP, and 0 or any other value, such as 7, gives NONE.
		 */
		public static PointerPosition fromInt(int value)
		{
			switch (value) {
				case 1:
					return TOP_LEFT;
				case 2:
					return TOP_RIGHT;
				case 3:
					return LEFT_TOP;
				case 0:
				default:
					return NONE;
			}
		}
	}

	// views:
	private TextView mTvHeading;
	private TextView mTvContent;
	private TextView mTvCount;
	private TextView mTvButton;
	private ImageView mIvPointerTopLeft;
	private ImageView mIvPointerTopRight;
	private ImageView mIvPointerLeftTop;
	private View mInfoContainer;

	private String mHeadingText;
	private String mBodyText;
	/**
	 * mCount and mMaxCount are kept as strings, because they are only formatted for display.
	 */
	private String mCount;
	private String mMaxCount;
	private String mButtonText;
	private PointerPosition mPointerPosition;

	/**
	 * Listener that notifies us when the user clicks the action button of this TutorialBubble
	 */
	private TutorialBubbleListener mListener;

	public void setListener(TutorialBubbleListener listener)
	{
		mListener = listener;
	}


	/**
	 * All attributes are read and the TypedArray is recycled before inflating, so every view below
	 * is set up from values that are already known.
	 */
	public TutorialBubble(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		// get stuff that gets set using XML:
		TypedArray ta = context
				.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.TutorialBubble, 0, 0);
		try {
			mHeadingText = ta.getString(R.styleable.TutorialBubble_bubbleHeading);
			mBodyText = ta.getString(R.styleable.TutorialBubble_bubbleBody);
			mCount = ta.getString(R.styleable.TutorialBubble_bubbleCount);
			mMaxCount = ta.getString(R.styleable.TutorialBubble_bubbleMaxCount);
			mButtonText = ta.getString(R.styleable.TutorialBubble_bubbleButton);
			// If the pointer attribute is missing, the default 0 gives NONE.
			mPointerPosition = PointerPosition.fromInt(ta.getInt(R.styleable.TutorialBubble_bubblePointerPosition, 0));
		} finally {
			ta.recycle();
		}

		// inflate view layout:
		View root = LayoutInflater.from(context).inflate(R.layout.view_tutorial_bubble, this);

		// initialize views:
		mTvHeading = root.findViewById(R.id.view_tutorial_bubble_tv_heading);
		mTvContent = root.findViewById(R.id.view_tutorial_bubble_tv_content);
		mTvCount = root.findViewById(R.id.view_tutorial_bubble_tv_count);
		mTvButton = root.findViewById(R.id.view_tutorial_bubble_tv_button);
		mIvPointerTopLeft = root.findViewById(R.id.view_tutorial_bubble_iv_pointer_top_left);
		mIvPointerTopRight = root.findViewById(R.id.view_tutorial_bubble_iv_pointer_top_right);
		mIvPointerLeftTop = root.findViewById(R.id.view_tutorial_bubble_iv_pointer_left_top);
		mInfoContainer = root.findViewById(R.id.view_tutorial_bubble_layout_info_container);

		// set initial values:
		mTvButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a listener, button taps do nothing.
				if (mListener != null) {
					mListener.onActionButtonClick(TutorialBubble.this);
				}
			}
		});
		// A null or empty heading removes the heading view from the layout instead of showing
		// blank text.
		if (mHeadingText == null || mHeadingText.isEmpty()) {
			mTvHeading.setVisibility(GONE);
		} else {
			mTvHeading.setText(mHeadingText);
		}
		mTvContent.setText(mBodyText);
		// The count line is shown only when both the count and the max are present. For example,
		// "2" and "5" are formatted through the tutorial_bubble_count resource.
		if (mCount == null || mCount.isEmpty()
				|| mMaxCount == null || mMaxCount.isEmpty()) {
			mTvCount.setVisibility(GONE);
		} else {
			mTvCount.setText(getResources().getString(R.string.tutorial_bubble_count, mCount, mMaxCount));
		}
		mTvButton.setText(mButtonText);
		// Each case sets the visibility of all three pointer images, so nothing shown earlier by
		// the layout stays on screen.
		switch (mPointerPosition) {
			case NONE: {
				mIvPointerTopLeft.setVisibility(GONE);
				mIvPointerTopRight.setVisibility(GONE);
				mIvPointerLeftTop.setVisibility(GONE);
				mInfoContainer.setBackgroundResource(R.drawable.tutorial_bubble_bg_pointer_none);
				break;
			}
			case TOP_LEFT: {
				mIvPointerTopLeft.setVisibility(VISIBLE);
				mIvPointerTopRight.setVisibility(GONE);
				mIvPointerLeftTop.setVisibility(GONE);
				mInfoContainer.setBackgroundResource(R.drawable.tutorial_bubble_bg_pointer_top_left);
				break;
			}
			case TOP_RIGHT: {
				mIvPointerTopLeft.setVisibility(GONE);
				mIvPointerTopRight.setVisibility(VISIBLE);
				mIvPointerLeftTop.setVisibility(GONE);
				mInfoContainer.setBackgroundResource(R.drawable.tutorial_bubble_bg_pointer_top_right);
				break;
			}
			case LEFT_TOP: {
				mIvPointerTopLeft.setVisibility(GONE);
				mIvPointerTopRight.setVisibility(GONE);
				mIvPointerLeftTop.setVisibility(VISIBLE);
				mInfoContainer.setBackgroundResource(R.drawable.tutorial_bubble_bg_pointer_top_left);
				break;
			}
		}
	}


	/**
	 * Implementors of this interface will be called via onActionButtonClick() exactly when
	 * the user clicks the action button of this TutorialBubble.
	 */
	public interface TutorialBubbleListener
	{

		/**
		 * Called with the bubble whose button was tapped, so one listener can serve several
		 * bubbles.
		 */
		void onActionButtonClick(TutorialBubble view);

	}

}
