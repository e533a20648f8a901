/*
 * A step row with a title and an icon TextView that can carry both a number as text and a drawable
 * background. In the XML constructor the values come from styleable attributes, and setUpViews
 * applies only those that were given. The setters later overwrite both the field and the view.
 */
package com.philips.speakers.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;

public class ItemSpeakerSteps extends LinearLayout {

	private TextView steps_icon;
	private TextView steps_title;
	private String mIconNo;
	private int mResId;
	private String mTitle;

	public ItemSpeakerSteps(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.ItemSpeakerSteps);
		mIconNo = arr.getString(1);
		// Index 2 is a resource id, with -1 meaning absent; indices 1 and 0 are the icon-number
		// and title strings.
		mResId = arr.getResourceId(2, -1);
		mTitle = arr.getString(0);
		arr.recycle();

		setUpViews();
	}

	public ItemSpeakerSteps(Context context) {
		super(context);
		setUpViews();
	}

	/**
	 * Set up the view with appropriate layout files
	 */
	protected void setUpViews() {
		View ret = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_speaker_steps, this);

		steps_icon = (TextView) ret.findViewById(R.id.steps_icon);
		steps_title = (TextView) ret.findViewById(R.id.steps_title);

		if (mIconNo != null && !mIconNo.equals("")) {
			setStepIconNo(mIconNo);
		}
		// The one-argument constructor reads no attributes, so mResId stays 0. That passes this
		// check, and setBackgroundResource(0) leaves the icon with no background.
		if (mResId != -1) {
			setStepIcon(mResId);
		}
		if (mTitle != null && !mTitle.equals("")) {
			setStepTitle(mTitle);
		}

	}
	
	public void setStepIcon(int resId) {
		mResId = resId;
		steps_icon.setBackgroundResource(resId);
	}

	public void setStepTitle(String title) {
		mTitle = title;
		steps_title.setText(mTitle);
	}
	
	public void setStepIconNo(String iconNo) {
		mIconNo = iconNo;
		steps_icon.setText(mIconNo);
	}

}
