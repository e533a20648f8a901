/*
 * A row inflated from XML that shows an index label and a text. Both come from two string
 * attributes of the ItemSpeakerNotFoundScenario styleable, read once in the constructor and
 * written into two TextViews.
 */
package com.philips.speakers.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;

public class ItemSpeakerNotFoundScenario extends LinearLayout {

	private String mIndex;
	private String mText;
	private Context mContext;
	private LayoutInflater mInflater;

	public ItemSpeakerNotFoundScenario(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.ItemSpeakerNotFoundScenario);
		mIndex = arr.getString(0);
		mText = arr.getString(1);

		// mContext and both strings must be set first, because initComponent uses them. A missing
		// index attribute ends up shown as the text "null" through String.valueOf.
		initComponent();
	}

	private void initComponent() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.hifi_speaker_not_found_scenario_item, this);

		TextView textIndex = (TextView) findViewById(R.id.scenario_index);
		TextView textText = (TextView) findViewById(R.id.scenario_text);

		textIndex.setText(String.valueOf(mIndex));
		textText.setText(mText);
	}

}
