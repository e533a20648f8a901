/*
 * A row for a selection dialog showing an icon, a name and a checkbox. Tapping anywhere on the row
 * flips the checkbox, setData fills the icon and title from a DataListItem, and isCheck reads the
 * current choice.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.twonky.pojo.DataListItem;

public class ChoiceRenderDialogItem extends RelativeLayout{

	private ImageView imageView;
	private TextView textView;
	private CheckBox checkBox;
	
	private Context context;
	public ChoiceRenderDialogItem(Context context) {
		super(context);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.choise_render_item, this);
		
		imageView = (ImageView)findViewById(R.id.choise_render_item_icon);
		textView = (TextView)findViewById(R.id.choise_render_item_name);
		checkBox = (CheckBox)findViewById(R.id.choise_render_item_checkbox);
		
		// The whole row handles clicks, not just the small checkbox, and each tap inverts the
		// current state.
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		});
		
	}
	
	/**
	 * Only the icon and title are copied in, and the checked state is left as it is.
	 */
	public void setData(DataListItem item){
		imageView.setImageDrawable(item.getListItem().getIconDrawable());
		textView.setText(item.getTitle());
	}
	
	public boolean isCheck(){
		return checkBox.isChecked();
	}

}
