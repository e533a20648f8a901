/*
 * Edits the local media server name held by TwonkyManager. updateView copies the saved name into
 * the text field, and OK saves the field back and returns to the settings menu. Cancel returns to
 * the menu without saving, and typed text stays in the field until updateView runs again.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.twonky.TwonkyManager;

public class RenameSettingsView extends LinearLayout {

	// the context.
	private Context mContext;
	
	// the settings controller.
	private SettingsController mController;
	private EditText sourceNameInput;
	
	private LayoutInflater inflater;
	
	public RenameSettingsView(SettingsController controller, Context context) {		
		super(context);
		mController = controller;
		mContext = context;	
		inflater = LayoutInflater.from(mContext);
		initComponent();
	}
	
	private void initComponent() {
        View v = inflater.inflate(R.layout.settings_rename,null); 
        
        // The inflated layout must be attached before the findViewById calls below, because they
        // search this view's children.
        this.addView(v, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
		sourceNameInput = (EditText) this.findViewById(R.id.renameEditText);	
		Button okBtn = (Button) this.findViewById(R.id.ok);
		Button cancelBtn = (Button) this.findViewById(R.id.cancel);
		
		if (okBtn != null) {
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String serverName = sourceNameInput.getText().toString();
					// Blank or whitespace-only input is rejected with a toast. Accepted input is
					// saved untrimmed, so " Living room " keeps its spaces.
					if (serverName != null && !"".equals(serverName.trim())) {
						TwonkyManager.getInstance().setSavedLocalServerName(serverName);
		        		mController.toMenuView();
		        	} else {
		        		// A duration of 0 is Toast.LENGTH_SHORT.
		        		Toast.makeText(mContext, R.string.server_name_can_not_be_null, 0).show();
		        	}
				}
			});
		}
		
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.toMenuView();
				}
			});
		}
	}
	
	public void updateView() {
		sourceNameInput.setText(TwonkyManager.getInstance().getSavedLocalServerName());
	}
}
