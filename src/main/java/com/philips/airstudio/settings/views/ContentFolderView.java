/*
 * Lets the user tick which top-level folders of external storage are shared, and saves those ticks
 * as booleans in the "ContentFolder2" preferences. The adapter lists the storage root's
 * directories once, at construction, and its Recorder holds the in-memory tick state, keyed by
 * lower-cased full path. updateView must run before the list is shown so the Recorder is reloaded
 * from preferences. Checkbox changes then update the Recorder, and OK writes every record back and
 * asks TwonkyManager to update its shared directories; if a local source is available, it closes
 * the dialog and restarts the activity after a two-second spinner.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.myremote.LoadingView;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.twonky.TwonkyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentFolderView extends FrameLayout implements View.OnClickListener {

	private static final File SDCARD_ROOT = Environment.getExternalStorageDirectory();
	
	/**
	 * Keys are lower-cased whole, as Recorder.get and TwonkyManager's first-run keys are.
	 */
	private static final String SDCARD_PATH = (SDCARD_ROOT.getAbsolutePath()+"/").toLowerCase();
	
	/**
	 * application context.
	 */
	private Context mContext;
	
	private SettingsController mController;
	
	private LayoutInflater mInflater;
	
	private ListView mFolderList;
	
	private Button mOKButton;
	
	private Button mCancelButton;
	
	private LoadingView mLoadingView;
	
	private ContentFolderAdapter adapter;
	
	private SharedPreferences mSharedPreferences;
	
	public ContentFolderView(SettingsController controller, Context context) {
		super(context);
		mController = controller;
		mContext = context;
		initComponent();
	}
	
	/**
	 * initialize the components.
	 */
	private void initComponent() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSharedPreferences = mContext.getSharedPreferences("ContentFolder2", Context.MODE_PRIVATE);
		mInflater.inflate(R.layout.settings_content_folder, this);
		mFolderList = (ListView) findViewById(R.id.settings_content_folder_list);
		mOKButton = (Button) findViewById(R.id.ok);
		mCancelButton = (Button) findViewById(R.id.cancel);
		adapter = new ContentFolderAdapter();
		mLoadingView = new LoadingView(mContext);
		mLoadingView.setIndeterminateDrawable(R.drawable.loading_progress);
		// It is added after the inflated layout, so inside the FrameLayout the loading view draws
		// on top of the list.
		this.addView(mLoadingView);
		mFolderList.setAdapter(adapter);
		if (null != mOKButton) {
			mOKButton.setOnClickListener(this);
		}
		if (null != mCancelButton) {
			mCancelButton.setOnClickListener(this);
			if(ComputeTool.isPad(mContext)) {
				mCancelButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void updateView() {
		// With no SD card, only a toast is shown, and the Recorder and rows keep their previous
		// state.
		if (!ComputeTool.isExistSDCard(mContext)) {
			Toast.makeText(mContext, "Can not found SD card in your device.", Toast.LENGTH_LONG).show();
		} else {
			// Reloads the ticks from preferences, which drops any unsaved ticks, then redraws the
			// rows with them.
			adapter.getRecorder().init();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok:
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				final Map<String, Boolean> records = adapter.getRecorder().records;
				// Every record is written, including explicit false entries, so an unticked folder
				// is stored as false rather than removed.
				for (String key : records.keySet()) {
					editor.putBoolean(key, records.get(key));
				}
				editor.commit();
				TwonkyManager.getInstance().updateShareDirectories();
				Toast.makeText(mContext, R.string.settings_content_folder_saved_successful, Toast.LENGTH_SHORT).show();
				boolean isPlayerSource = TwonkyManager.getInstance().isLocalSourceAvalid();
				if (isPlayerSource) {
					mLoadingView.show();
					// It is created inside a click handler, so the Handler is bound to the UI
					// thread's looper and the delayed task runs there, where touching views is
					// allowed.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mLoadingView.dismiss();
							mController.closeDialog();
							mController.restartActivity();
						}
					}, 2000L);
				}
				break;
			case R.id.cancel:
				// Discards the in-memory ticks; the next updateView rebuilds them from
				// preferences.
				adapter.getRecorder().records.clear();
				mSharedPreferences.edit().clear();
				mController.toMenuView();
				break;
		}
	}
	
	/**
	 * the folder list adapter.
	 */
	private class ContentFolderAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		private final List<File> folders = new ArrayList<File>();
		
		private final Recorder recorder = new Recorder();

		public ContentFolderAdapter() {
			// listFiles returns null when the root cannot be read, which leaves the list empty.
			// Plain files at the root are skipped, and the list is not rebuilt after construction.
			final File[] allFiles = SDCARD_ROOT.listFiles();
			if (allFiles != null) {
				for (File file : allFiles) {
					if (file.isDirectory()) {
						folders.add(file);
					}
				}
			}
		}
		
		public Recorder getRecorder() {
			return this.recorder;
		}

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public File getFolder(int position) {
			return folders.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.settings_content_folder_list_item, null);
				holder.folderName = (TextView) convertView.findViewById(R.id.settings_content_folder_item_name);
				holder.folderChecked = (CheckBox) convertView.findViewById(R.id.settings_content_folder_item_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final File folder = getFolder(position);
			// Example: with root /storage/emulated/0 and folder Music, the key becomes
			// /storage/emulated/0/music once Recorder.get lower-cases it, which matches the key
			// onCheckedChanged writes.
			final boolean checked = recorder.get(SDCARD_PATH+folder.getName());
			holder.folderName.setText(folder.getName());
			holder.folderChecked.setTag(position);
			// The tag is set and the listener attached before setChecked. If setChecked fires on a
			// recycled row, the callback writes back this row's own recorded value under its own
			// key, and a folder with no record gains an explicit false entry.
			holder.folderChecked.setOnCheckedChangeListener(this);
			holder.folderChecked.setChecked(checked);
			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position comes from the tag set in getView, so a recycled checkbox reports the
			// folder it currently shows.
			final int position = (Integer) buttonView.getTag();
			final String folderName = adapter.getFolder(position).getName().toLowerCase();
			recorder.put(SDCARD_PATH+folderName, isChecked);
		}
		
		private final class ViewHolder {
			public TextView folderName;
			public CheckBox folderChecked;
		}
		
	}
	
	private final class Recorder {
		
		private final Map<String, Boolean> records = new HashMap<String, Boolean>();
		
		public void init() {
			records.clear();
			final Map<String, ?> rawData = mSharedPreferences.getAll();
			for (String key : rawData.keySet()) {
				// Values are cast to Boolean; this file only writes booleans into this preference
				// file.
				records.put(key, (Boolean) rawData.get(key));
			}
		}
		
		public void put(String key, boolean value) {
			records.put(key, value);
		}
		
		/**
		 * A missing key or a null key reads as false, so folders start unticked until a tick is
		 * saved.
		 */
		public boolean get(String key) {
			boolean value = false;
			if (key != null) {
				key = key.toLowerCase();
				final Boolean v = records.get(key);
				if (v != null) {
					value = v.booleanValue();
				}
			}
			return value;
		}
		
	}
}
