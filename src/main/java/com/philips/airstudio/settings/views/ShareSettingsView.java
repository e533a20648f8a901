/*
 * A settings panel for local media sharing: a radio group switches the local source on or off, and
 * three checkboxes choose photo, music and video sharing. updateView loads the stored values from
 * SettingsProxy into the widgets. OK writes them back and saves the config, then restarts the
 * activity, applies the choices to the running local server, or stops that server, depending on
 * the switch and a FileDB flag under "isSetting.db". The isSharingSettingsSavedSuccess field links
 * the OK path to the public mTwonkyServerReceiver, which this class does not register.
 */
package com.philips.airstudio.settings.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.SettingsProxy;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.simplyshare.db.FileDB;
import com.philips.twonky.TwonkyManager;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.server.LocalShareSettings;

public class ShareSettingsView extends LinearLayout {
    
	private static final String TAG = "ShareSettingsView";
	
    private Context mContext;
    private LayoutInflater inflater;
    
    private SettingsController mController;
    
    private SettingsProxy settingsProxy;
    
    /**
     * True once share choices have reached the local server. The receiver applies stored choices
     * on a scan-completed broadcast only while this is false.
     */
    private boolean isSharingSettingsSavedSuccess = false;
    
    private RadioGroup localSourceSwitch;
    private CheckBox photoCheckBox;
    private CheckBox musicCheckBox;
    private CheckBox videoCheckBox;
    
    public ShareSettingsView(SettingsController controller, Context context) {
        super(context);
        this.mController = controller;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.settingsProxy = SettingsProxy.getInstance(mContext);
        
        initComponent();
    }
    
    private void initComponent() {
        
        addView(inflater.inflate(R.layout.settings_share, null), -1, -1);
        
        Button okBtn = (Button) findViewById(R.id.ok);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        localSourceSwitch = (RadioGroup) this.findViewById(R.id.dlna_ratioGroup);
		
		photoCheckBox = (CheckBox) findViewById(R.id.setting_photo);
		musicCheckBox = (CheckBox) findViewById(R.id.setting_music);
		videoCheckBox = (CheckBox) findViewById(R.id.setting_video);
        
        if (okBtn != null) {
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
    				boolean isOpenLocalSource, isSharePhoto,isShareMusic, isShareVideo;
    				
                	int openSwitchId = localSourceSwitch.getCheckedRadioButtonId();
    				
                	// Any other id counts as off, including -1 when no button is checked.
                	if (openSwitchId == R.id.on_radioButton) {
    					isOpenLocalSource = true;
    				} else {
    					isOpenLocalSource = false;
    				}
    				
    				isSharePhoto = photoCheckBox.isChecked();
    				isShareMusic = musicCheckBox.isChecked();
    				isShareVideo = videoCheckBox.isChecked();
    				
    				// These defaults match the fallbacks in updateView. For example, with no
    				// stored switch the panel shows On, so pressing OK with On gives old true and
    				// new true, and that key does not count as changed.
    				boolean isOpenLocalSourceOld = (Boolean) settingsProxy.getProperty("LocalSourceSwitch", true);
    				boolean isSharePhotoOld = (Boolean) settingsProxy.getProperty("LocalSourcePhoto", TwonkyManager.DEFAULT_isSharePhoto);
    				boolean isShareMusicOld = (Boolean) settingsProxy.getProperty("LocalSourceMusic", TwonkyManager.DEFAULT_isShareMusic);
    				boolean isShareVideoOld = (Boolean) settingsProxy.getProperty("LocalSourceVideo", TwonkyManager.DEFAULT_isShareVideo);
    				
    				settingsProxy.addProperty("LocalSourceSwitch", isOpenLocalSource);
    				settingsProxy.addProperty("LocalSourcePhoto", isSharePhoto);
    				settingsProxy.addProperty("LocalSourceMusic", isShareMusic);
    				settingsProxy.addProperty("LocalSourceVideo", isShareVideo);
    				
    				// Saving happens before any branch, so the restart path and the receiver read
    				// the new values from the config.
    				settingsProxy.saveConfig();
				
					if (isOpenLocalSource) {  
						Log.e(TAG,"DLNA okBtn onClick ..");
						FileDB.init(mContext);
				    	// This reads the same key that saveFlagPass writes further down, so which
				    	// on-branch runs depends on what an earlier OK stored there.
				    	boolean isStarted = FileDB.getInstance().isFlagPassed("isSetting.db",true);
						if ( !isStarted ) {
							
							mController.closeDialog();
							if (isLocalSourceAvalid()) {
								// Clearing the flag lets the next scan-completed broadcast the
								// receiver gets apply the stored photo, music and video choices.
								isSharingSettingsSavedSuccess = false;
								mController.restartActivity();
							}
						} else {
							setLocalSourceProperties(isShareMusic, isSharePhoto, isShareVideo);
							mController.toMenuView();
							
						}
					} else {
						// isLocalSourceAvalid runs first and short-circuits, so isRunning is only
						// called once localServer is known to be non-null.
						if (isLocalSourceAvalid() && TwonkySDK.localServer.isRunning()) {
							TwonkySDK.localServer.stopServer();
						}

						mController.toMenuView();
					}
					// This runs on every OK, after the branch above, so it records the switch
					// state chosen this time.
					FileDB.getInstance().saveFlagPass("isSetting.db",isOpenLocalSource);
					// The toast appears only when at least one of the four values differs from
					// what was stored before this click.
					if (isOpenLocalSource !=isOpenLocalSourceOld
						|| isShareMusic != isShareMusicOld
						|| isSharePhoto != isSharePhotoOld
						|| isShareVideo != isShareVideoOld) {
						
						Toast.makeText(mContext, R.string.setting_saved_successful,Toast.LENGTH_SHORT).show();
					} 
                }
            });
        }
        
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mController.toMenuView();
                }
            });
        }
    }
    
	/**
	 * 判断本地资源是否可用
	 * */
	private boolean isLocalSourceAvalid() {
		// Requires both a loaded SDK and a non-null local server. Callers rely on this before
		// touching TwonkySDK.localServer.
		return TwonkySDK.isLoaded() && TwonkySDK.localServer != null;
	}
    
    public void updateView() {
    	settingsProxy.loadConfig();
    	
    	// Unlike getProperty, get can return null for an unset key. The null checks below then
    	// fall back to On for the switch and to the TwonkyManager defaults for the media types.
    	Boolean isOpenShare = (Boolean) settingsProxy.get("LocalSourceSwitch");
    	
    	int checkId = R.id.on_radioButton;
    	if (isOpenShare != null && !isOpenShare.booleanValue()) {
    		checkId = R.id.off_radioButton;
    	}
    	
		localSourceSwitch.check(checkId);
		
		
		Boolean photoFlag = (Boolean) settingsProxy.get("LocalSourcePhoto");
		Boolean musicFlag = (Boolean) settingsProxy.get("LocalSourceMusic");
		Boolean videoFlag = (Boolean) settingsProxy.get("LocalSourceVideo");
		
		photoCheckBox.setChecked(photoFlag != null ? photoFlag.booleanValue() : TwonkyManager.DEFAULT_isSharePhoto );
		musicCheckBox.setChecked(musicFlag != null ? musicFlag.booleanValue() : TwonkyManager.DEFAULT_isShareMusic );
		videoCheckBox.setChecked(videoFlag != null ? videoFlag.booleanValue() : TwonkyManager.DEFAULT_isShareVideo );
    }
    
    /**
     * The parameter order is music, photo, video, unlike the photo-first order of the fields. If
     * the server is available, this sets the flag to true, pushes the choices and reads back the
     * server's current settings for logging; otherwise it clears the flag.
     */
    private final void setLocalSourceProperties(boolean isShareMusic, boolean isSharePhoto, boolean isShareVideo) {
		Log.d(TAG,"onSetLocalSourceProperties M,P,V >> " + isShareMusic + " , " + isSharePhoto + " , " + isShareVideo);
		
		if (isLocalSourceAvalid()) {
			Log.d(TAG,"isLocalSourceAvalid ..");
	    	isSharingSettingsSavedSuccess = true;
			TwonkyManager.getInstance().setLocalSourceProperties(isShareMusic, isSharePhoto, isShareVideo);
			LocalShareSettings localShareSettings = TwonkySDK.localServer.getCurrentShareSettings();

			int shareCount = localShareSettings.getShareCount();
			
			// Only the first share is logged, and only when one exists, so getShare(0) is never
			// called on an empty set.
			if (shareCount > 0) {
				LocalShareSettings.LocalShare localShare = localShareSettings.getShare(0);
				Log.e(TAG, "TwonkySettings M,P,V >> " + localShare.isMusicShared() + " , " + localShare.arePicturesShared() + " , " + localShare.areVideosShared());
			}

		} else {
			Log.d(TAG,"setLocalSourceProperties>>>no");
			isSharingSettingsSavedSuccess = false;
		}

	}

    public final BroadcastReceiver mTwonkyServerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {           
		    Log.d(TAG,"onReceive >> " + intent.getAction());
		    if (intent.getAction().equals("com_philips_twonky_scan_completed")) {
		    	Log.d(TAG,"onReceive >>isSharingSettingsSavedSuccess=" + isSharingSettingsSavedSuccess);
		    	if(!isSharingSettingsSavedSuccess)
		    	{
		    		// The flag is set before the choices are applied, so later scan broadcasts
		    		// skip this block until the OK path clears the flag again.
		    		isSharingSettingsSavedSuccess = true;
		    	
			    	// The choices come from the stored config rather than the checkboxes, using
			    	// the same defaults as the OK handler.
			    	boolean isSharePhoto = (Boolean) settingsProxy.getProperty("LocalSourcePhoto",TwonkyManager.DEFAULT_isSharePhoto);
					boolean isShareMusic = (Boolean) settingsProxy.getProperty("LocalSourceMusic",TwonkyManager.DEFAULT_isShareMusic);
					boolean isShareVideo = (Boolean) settingsProxy.getProperty("LocalSourceVideo",TwonkyManager.DEFAULT_isShareVideo);
				     
					setLocalSourceProperties(isShareMusic, isSharePhoto, isShareVideo);
		    	}

		    } else if (intent.getAction().equals("BROADCAST_LOCAL_SERVER_FAIL")) {
                Log.e(TAG,"onReceive >> local server fail!");
                // The controller is checked here even though the constructor assigns it, so a
                // server-failure broadcast restarts the activity only when a controller is
                // present.
                if (mController != null) {
                    mController.restartActivity();
                }
            }
		}
    };
    
}
