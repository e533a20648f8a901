/*
 * A checkbox row view that inflates a title-and-checkbox layout into itself. It also holds per-row
 * data that it never reads itself: an index, an icon style and a Wi-Fi scan result. Callers set
 * the title and data, then drive the state through setChecked, which also recolors the title.
 * isChecked reads straight from the checkbox.
 */
package com.philips.speakers.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.airstudio.R;

public class ItemSelector extends RelativeLayout {
	private TextView mTitle;
	private CheckBox mCheckBox;
	private int mIconStyle;
	private int mIndex;
	private Context mContext;

	private ScanResult info;

	public ItemSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setupView();
	}

	public ItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.ItemSelector);
		// Reads the first attribute of the ItemSelector styleable as an integer, defaulting to 0.
		// The value is only stored and handed back by getIconStyle.
		mIconStyle = ta.getInt(0, 0);
		mContext = context;
		setupView();
	}

	public ItemSelector(Context context) {
		super(context);
		mContext = context;
		setupView();
	}

	/**
	 * Checked rows take the hifi_list_text color and unchecked rows black. The checkbox listener
	 * is cleared first, so no listener runs for this change and none stays attached afterwards.
	 */
	public void setChecked(boolean enable) {
		mTitle.setTextColor(enable ? mContext.getResources().getColor(
				R.color.hifi_list_text) : Color.BLACK);
		mCheckBox.setOnCheckedChangeListener(null);
		mCheckBox.setChecked(enable);
	}

	private void setupView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ret = inflater.inflate(R.layout.item_selector, this);

		mTitle = (TextView) ret.findViewById(R.id.item_title);
		mCheckBox = (CheckBox) ret.findViewById(R.id.item_checkbox);
	}

	private void initLayout() {
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public void setItemTitle(String text) {
		mTitle.setText(text);
	}

	public String getItemTitle() {
		return (String) mTitle.getText().toString();
	}

	public void setIconStyle(int iconStyleId) {
		mIconStyle = iconStyleId;
	}

	public int getIconStyle() {
		return mIconStyle;
	}

	public void setWifiInfo(ScanResult info) {
		this.info = info;
	}

	public ScanResult getWifiInfo() {
		return info;
	}
}
