/*
 * A settings panel that shows the network name reported by the Twonky local server and offers a
 * button that opens the system Wi-Fi settings screen. OK returns to the menu. The name is filled
 * in only by updateView, so the text stays empty until that is called.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.pv.twonkysdk.TwonkySDK;
import com.pv.twonkysdk.server.LocalServer;

public class WiFiSettingsView extends LinearLayout {
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    private SettingsController mController;
    
    private TextView currentWifi;
    
    public WiFiSettingsView(SettingsController controller, Context context) {
        super(context);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mController = controller;
        
        initComponent();
    }
    
    private void initComponent() {
        
        // The layout is inflated with a null root; -1, -1 makes it fill this view in both
        // directions.
        addView(mInflater.inflate(R.layout.settings_wifi, null), -1, -1);
        
        Button wifiSysConfigBtn = (Button)findViewById(R.id.wifi_setting_sysconfig_btn);
        Button okBtn = (Button) findViewById(R.id.wifi_setting_ok_btn);
        
        currentWifi = (TextView)findViewById(R.id.current_network_suf);
        
        if(wifiSysConfigBtn != null ){
            wifiSysConfigBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new  Intent(); 
                    // This action string is the platform's Wi-Fi settings action.
                    intent.setAction("android.settings.WIFI_SETTINGS");
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when mContext is not an
                    // Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }
        
        if (okBtn != null) {
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mController.toMenuView();
                }
            });
        }
        
        
    }
    
    /**
     * The name is read fresh from the local server on each call. With no local server it falls
     * back to the no_available_wifi string.
     */
    private String getCurrentWifi(){
        String wifiName;
        
        if(TwonkySDK.localServer == null){
            //默认显示无网络
            wifiName = mContext.getResources().getString(R.string.no_available_wifi);
            return wifiName;
        }
        LocalServer.NetworkInfo networkInfo = TwonkySDK.localServer.getNetworkInfo();
        wifiName =  networkInfo.getNetworkName();
        return wifiName;
    }
    

    public void updateView() {
        // The label only changes when this is called, so a network change made in system settings
        // appears only after the next updateView.
        currentWifi.setText(getCurrentWifi());
    }
}
