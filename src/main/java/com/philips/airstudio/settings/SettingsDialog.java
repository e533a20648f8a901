package com.philips.airstudio.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.airstudio.settings.views.ContentFolderView;
import com.philips.airstudio.settings.views.RenameSettingsView;
import com.philips.airstudio.settings.views.SelectionSettingsView;
import com.philips.airstudio.settings.views.ShareSettingsView;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.speakers.activity.ActivitySetupPage2;
import com.philips.speakers.activity.ActivitySetupPage3;

/**
 * Settings panel hosted inside the tab activity. On a tablet the menu and the chosen sub-settings
 * view show side by side, and on a phone the sub-settings view takes the place of the menu in the
 * content area.
 */
public class SettingsDialog extends LinearLayout implements AdapterView.OnItemClickListener, SettingsController {
	
	/**
	 * the log tag.
	 */
	private static final String TAG = "SettingsDialog";
	
	/**
	 * the device is tablet or not.
	 */
	private static boolean isPad = false;
	
	/**
	 * the menu value of "Wireless setup(HiFi)".
	 */
	private final int SETTINGS_WIRELESS_HIFI_SETUP = 0;
	
	/**
	 * the menu value of "Share".
	 */
	private final int SETTINGS_SHARE =  1;
	
	/**
	 * the menu value of "Player source selection".
	 */
	private final int SETTINGS_PLAYER_SOURCE_SELECTION =  2;
	
	/**
	 * the menu value of "Content folder".
	 */
	private final int SETTINGS_ADD_CONTENT_FOLDER =  3;
	
	/**
	 * boolean flag if it is inside sub-settings.
	 */
	private boolean isInsideSubSettings = false;
	
	/**
	 * the context.
	 */
	private Context mContext;
	
	/**
	 * the layout inflater, use for inflate views.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * settings dialog bottom close button.
	 */
	private Button closeDialogBtn;
	
	/**
	 * the settings menu list.
	 */
	private ListView settingsMenu;
	
	/**
	 * the settings content layout.
	 */
	private ViewGroup settingsContent;
	
	/**
	 * the menu label shows the version.
	 */
	private TextView mVersionLabel;
	
	/**
	 * the switch source settings view.
	 */
	private SelectionSettingsView selectionView;
	
	/**
	 * the rename device settings view.
	 */
	private RenameSettingsView renameDeviceView;
	
	/**
	 * the share settings view.
	 */
	private ShareSettingsView shareView;
	
	/**
	 * the folders manage tool.
	 */
	private ContentFolderView contentFolderView;
	
	/**
	 * the menu list adapter.
	 */
	private ArrayAdapter<String> menuListAdapter;
	
	/**
	 * the activity for this dialog.
	 */
	private TabActivity tabActivity;
	
	/**
	 * setTabActivity must be called before any touch, click, show or dismiss, because those calls
	 * go through tabActivity without a null check.
	 */
	public SettingsDialog(Context context) {
		super(context);
		mContext = context;
		initComponent();
	}
	
	public SettingsDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initComponent();
	}
	
	/**
	 * set the settings activity for this dialog.
	 * 
	 * @param activity
	 */
	public void setTabActivity(TabActivity activity) {
		this.tabActivity = activity;
	}
	
	/**
	 * initialize the views in component.
	 */
	private void initComponent() {	
		// The sub-settings views are built once here and reused on every menu click. Each click
		// only refreshes them through updateView.
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		renameDeviceView = new RenameSettingsView(this, mContext);
		shareView =  new ShareSettingsView(this, mContext);
		selectionView = new SelectionSettingsView(this, mContext);
		contentFolderView =  new ContentFolderView(this, mContext);
		// isPad is static, so the last dialog to be built sets the tablet flag for all instances.
		isPad = ComputeTool.isPad(mContext);
		mInflater.inflate(R.layout.settings_dialog, this);
		closeDialogBtn = (Button) this.findViewById(R.id.close_dialog_btn);
		settingsContent = (ViewGroup) this.findViewById(R.id.settings_content);
		settingsMenu = (ListView) this.findViewById(R.id.settings_list);
		mVersionLabel = (TextView) this.findViewById(R.id.settings_version);
		mVersionLabel.setText(mContext.getString(R.string.settings_about_version) + ComputeTool.getAppVersion(mContext));
		menuListAdapter = new ArrayAdapter<String>(mContext, R.layout.settings_menu_item, mContext.getResources().getStringArray(R.array.settings_items));
		settingsMenu.setAdapter(menuListAdapter);
		closeDialogBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDialog.this.dismiss();
			}
		});
		settingsMenu.setOnItemClickListener(this);
	}

	/**
	 * Any touch on the panel hides the activity menu first, then follows normal touch handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		tabActivity.hideMenu();
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e(TAG, "onItemClick ..");
		tabActivity.hideMenu();
	    // On a tablet the clicked row is highlighted by walking the visible children. The index is
	    // the child index, which matches the adapter position only while the list is not scrolled.
	    // A position of -1, as sent by dismiss, clears every highlight.
	    if (isPad) {
	    	for (int i = 0, m = parent.getChildCount(); i < m; i++) {
				final View v = parent.getChildAt(i);
				if (position == i) {
					v.setBackgroundResource(R.drawable.left_row_pressed);
				} else {
					v.setBackgroundColor(Color.BLACK);
				}
			}
	    } else {
	    	// On a phone the flag stops setVisibility from swapping the menu back in while a
	    	// sub-settings view is shown.
	    	isInsideSubSettings = true;
	    }
	    final View v = getView(position);
		if (v != null) {
			settingsContent.removeAllViews();	
			if (isPad) {
				settingsContent.addView(v);
			} else {
				// On a phone the sub-settings view reuses the content container's own layout
				// params, so it fills the same area the menu held.
				settingsContent.addView(v, settingsContent.getLayoutParams());
			}
		} else {
			// On a tablet a position with no view, such as -1 or the setup item, clears the right
			// pane.
			if (isPad) {
				settingsContent.removeAllViews();
			}
			Log.e(TAG, "view is null <<< >>>");
		}
	}
	
	/**
	 * build the sub-settings by user's choice.
	 * 
	 * @param position
	 * @return
	 */
	private View getView(int position) {
		// The wireless setup item starts an activity and returns null, so the caller shows no view
		// for it.
		View v = null;
		switch (position) {
			case SETTINGS_WIRELESS_HIFI_SETUP:
				Intent intent = new Intent(tabActivity,ActivitySetupPage3.class);
				tabActivity.startActivity(intent);
				break;
			case SETTINGS_SHARE:
				shareView.updateView();
				v = shareView;
				break;
			case SETTINGS_PLAYER_SOURCE_SELECTION:
				selectionView.updateView();
				v = selectionView;
				break;
			case SETTINGS_ADD_CONTENT_FOLDER:
				contentFolderView.updateView();
				v = contentFolderView;
				break;
		}
		return v;
	}
	
	@Override
	public void toMenuView() {
		// Only the phone layout swaps the menu back in. On a tablet the menu stays in place all
		// the time.
		if (!isPad) {
			settingsContent.removeAllViews();
			settingsContent.addView(settingsMenu, settingsContent.getLayoutParams());
			settingsContent.addView(mVersionLabel);
			isInsideSubSettings = false;
		}
	}
	
	@Override
	public void closeDialog() {
		Log.e(TAG, "dismissDialog");
		SettingsDialog.this.dismiss();
	}

	@Override
	public void restartActivity() {
		// The cast fails when the current tab is not a MainActivity. That case is only logged.
		try {
			MainActivity activity = (MainActivity)tabActivity.getCurrentActivity();
			activity.reStartActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void setupHiFi() {
		Intent intent = new Intent(tabActivity, ActivitySetupPage2.class);
		tabActivity.startActivity(intent);
	}

	/**
	 * get the rename device settings view.
	 * 
	 * @return
	 */
	public RenameSettingsView getRenameSettingsView() {
		return renameDeviceView;
	}
	
	/**
	 * get the share settings view.
	 * 
	 * @return
	 */
	public ShareSettingsView getShareView() {
		return shareView;
	}
	
	/**
	 * get the switch player source settings view.
	 * 
	 * @return
	 */
	public SelectionSettingsView getSelectionSettingsView() {
		return selectionView;
	}
	
	/**
	 * show the settings dialog.
	 */
	public void show() {
		tabActivity.showSettingsDialog();
	}
	
	/**
	 * dismiss the settings dialog.
	 */
	public void dismiss() {
		Log.e(TAG, "onDismiss ..");
		// On a tablet, a click at position -1 clears the row highlights and the right pane before
		// the dialog hides.
		if (isPad) {
			if (settingsMenu != null) {
				Log.e(TAG, "onClearChoies ..");
				settingsMenu.performItemClick(settingsMenu, -1, -1);
			}
		}
		tabActivity.hideSettingsDialog();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Becoming visible resets to the menu unless a sub-settings view is open. Any other
		// change, including showing while inside a sub-settings view, clears the flag, so the next
		// show returns to the menu.
		if (visibility == View.VISIBLE && !isInsideSubSettings) {
			toMenuView();
		} else {
			isInsideSubSettings = false;
		}
		super.setVisibility(visibility);
	}
	
	/**
	 * whether a sub-settings view is shown.
	 * 
	 * @return
	 */
	public boolean isInsideSubSettings() {
		return this.isInsideSubSettings;
	}
}
