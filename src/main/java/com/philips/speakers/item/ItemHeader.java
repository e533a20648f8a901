package com.philips.speakers.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;

/**
 * Compound header with left and right slots around a title, built from item_header inflated into
 * this layout itself.
 */
public class ItemHeader extends LinearLayout {

	private ViewGroup leftContainer;
	private ViewGroup rightContainer;
	private TextView titleView;

	public ItemHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public ItemHeader(Context context) {
		super(context);
		setUpViews();
	}

	/**
	 * Set up the view with appropriate layout files
	 */
	protected void setUpViews() {
		// inflate xml
		View ret = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_header, this);

		// Views are looked up once here, so the add and set methods must not be called before
		// setUpViews has run.
		leftContainer = (ViewGroup) ret
				.findViewById(R.id.ItemHeader_leftContainer);
		rightContainer = (ViewGroup) ret
				.findViewById(R.id.ItemHeader_rightContainer);
		titleView = (TextView) ret.findViewById(R.id.ItemHeader_titleView);
	}

	/**
	 * Add a view to the left container
	 * 
	 * @param view
	 */
	public void addLeftView(View view) {
		// Views keep the order they are added in; adding one that already has a parent throws.
		leftContainer.addView(view);
	}

	/**
	 * Add a view to the right container
	 * 
	 * @param view
	 */
	public void addRightView(View view) {
		rightContainer.addView(view);
	}

	/**
	 * Set the text in the header
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}
}
